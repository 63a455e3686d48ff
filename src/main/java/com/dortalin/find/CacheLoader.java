package com.dortalin.find;

/**
 * The role of the service that owns the audio cache; screens keep a reference of this type.
 */
public interface CacheLoader {
}
