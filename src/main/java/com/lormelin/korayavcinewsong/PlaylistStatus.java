/*
 * Groups states for three jobs, loading, expanding and saving: each running state and its possible
 * outcomes, with UNKNOWN first.
 */
package com.lormelin.korayavcinewsong;

/**
 * Status of a playlist manager's last request, stored by name in its preferences. The names must
 * not change: they are read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
