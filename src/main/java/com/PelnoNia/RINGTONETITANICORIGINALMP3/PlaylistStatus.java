package com.PelnoNia.RINGTONETITANICORIGINALMP3;

/**
 * Status of a playlist manager's last load, expand or save; persisted by name() and read back
 * with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Stored values are read back with valueOf, so renaming a constant breaks them. Adding or
     * reordering constants does not.
     */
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
