package com.PelreTo.bestsongsi;

/**
 * What Audio540415_PlaylistManager last did; kept in its preferences by name.
 */
enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
