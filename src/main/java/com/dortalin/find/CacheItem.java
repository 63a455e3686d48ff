/*
 * A plain mutable record of one track's cache entry: empty gives the untracked default, and copy
 * gives a separate record with the same four values, so a caller can change one without touching
 * the other.
 */
package com.dortalin.find;

/**
 * What the audio cache knows of one track: whether its file is cached, where, its download or
 * playing state, and the progress kept for it.
 */
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

	public boolean cached;
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	public int progress;

	/**
	 * An untracked track: not cached, no file, no state.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.cached = cached;
		item.fileName = fileName;
		item.state = state;
		item.progress = progress;
		return item;
	}
}
