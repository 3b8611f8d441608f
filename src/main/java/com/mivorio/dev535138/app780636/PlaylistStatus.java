package com.mivorio.dev535138.app780636;

/**
 * What a playlist manager is doing or last did; stored by name in its preferences.
 */
public enum PlaylistStatus {
	/**
	 * Renaming a constant makes a status already stored under the old name unreadable.
	 */
	UNKNOWN,
	LOADING,
	NOT_FOUND,
	STALE,
	FRESH,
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
