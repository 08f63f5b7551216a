/*
 * The tests read it back through each manager's getStatus after a job, and the not-loaded
 * broadcast carries its name as text.
 */
package com.galvavio.capaldi.aslam;

/**
 * The step a playlist manager is at, or how its last step ended. The managers persist its name.
 */
enum PlaylistStatus
{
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
