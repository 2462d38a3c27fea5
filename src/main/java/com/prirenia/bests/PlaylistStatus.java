/*
 * Groups the manager's three stages, loading, expanding and saving, each as an in-progress
 * constant with its outcomes, beside UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.prirenia.bests;

/** The playlist manager's status. Stored by name, so renaming a constant breaks stored values. */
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
