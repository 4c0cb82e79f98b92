/*
 * The states a playlist's load, expand and save steps can report. name() is stored and parsed
 * back, so renaming a constant breaks values already stored.
 */
package com.fentera.newdidikempot2019;

/**
 * Status of a playlist manager's last request. The managers store name() in their shared
 * preferences and send it in the STATUS extra; readers turn it back with valueOf.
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
