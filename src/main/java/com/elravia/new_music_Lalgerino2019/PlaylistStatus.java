/*
 * States of a playlist manager's jobs; loading, expanding and saving each have a running state and
 * ending states.
 */
package com.elravia.new_music_Lalgerino2019;

/**
 * What a playlist manager is doing, or how its last job ended.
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
