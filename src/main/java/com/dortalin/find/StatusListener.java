/*
 * Callback keyed by the entry's cache key string, receiving the new CacheItem.CacheState.
 */
package com.dortalin.find;

/**
 * Told of each change of a cache entry's state.
 */
public interface StatusListener {
	void onStatusChanged( String cacheKey, CacheItem.CacheState status );
}
