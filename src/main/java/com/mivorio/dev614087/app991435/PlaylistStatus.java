/*
 * Lists the states a page's PlaylistManager can be in; a renamed constant no longer matches a
 * stored name, and valueOf throws IllegalArgumentException for it.
 */
package com.mivorio.dev614087.app991435;

/**
 * State of a page's PlaylistManager. Stored and sent by name(), read back with valueOf, so the
 * constants keep their spelling.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
