/*
 * One value per phase: UNKNOWN, then groups for loading, expanding and saving, each with its
 * outcomes.
 */
package com.zendero.btsnonet;

/**
 * What PlaylistManager is doing or last did; it persists the value for readStatus().
 */
enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
