/*
 * The states one load, expand or save passes through: a running value such as LOADING, then a
 * result such as FRESH or ERROR_SAVING.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * The step a playlist manager is at, or how its last step ended. Stored by name and read back with
 * valueOf, so the names stay as they are.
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
