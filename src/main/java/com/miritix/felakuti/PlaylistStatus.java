/*
 * Names the phases of loading, expanding and saving a playlist: each has an in-progress constant,
 * outcome constants and an error constant, and UNKNOWN stands apart.
 */
package com.miritix.felakuti;

/**
 * What a playlist manager is doing or last did. The managers store it by name in shared
 * preferences, so renaming a constant makes older stored values fail in valueOf.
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
