package com.dranelix.LaguNoahMP3Offline;

/**
 * The status of the playlist manager's one operation at a time. The names are stored in shared
 * preferences, so renaming one breaks stored values.
 */
public enum PlaylistStatus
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
