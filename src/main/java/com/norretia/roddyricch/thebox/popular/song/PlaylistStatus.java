/*
 * Progress and outcome states for loading, expanding and saving a playlist, with error and
 * cancelled forms of each step.
 */
package com.norretia.roddyricch.thebox.popular.song;

/**
 * The playlist managers' progress, kept in their preferences and sent with their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    EXPANDED,
    SAVED,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
