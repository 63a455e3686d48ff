/*
 * A single-constant enum; STREAM is its only value.
 */
package com.dortalin.find;

/**
 * How the screens play their tracks: a radio screen streams.
 */
public enum PlayerType {
	STREAM
}
