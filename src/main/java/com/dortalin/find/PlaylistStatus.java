/*
 * Lists every state a playlist manager can record: UNKNOWN, plus an in-progress, success and error
 * state for each of load, expand and save, and a cancelled state for load and expand.
 */
package com.dortalin.find;

/**
 * The state of a playlist manager's last load, expand or save. It is kept by name in the manager's
 * shared preferences and sent by name in its broadcasts, so the constant names are part of that contract.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
