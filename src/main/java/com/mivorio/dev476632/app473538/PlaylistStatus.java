package com.mivorio.dev476632.app473538;

/**
 * What Podcast12302_PlaylistManager is doing, or last did.
 */
public enum PlaylistStatus {
    NONE,
    LOADING,
    LOADED,
    NOT_LOADED,
    SAVING,
    SAVED,
    EXPANDING,
    EXPANDED,
    ERROR_SAVING,
    ERROR_EXPANDING
}
