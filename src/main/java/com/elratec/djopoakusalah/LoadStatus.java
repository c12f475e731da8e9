package com.elratec.djopoakusalah;

/*
 The playlist manager's status, kept in its preferences.
 */
public enum LoadStatus {
    UNKNOWN,
    /**
     * Each line holds one phase of the manager's states: loading, expanding, saving.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
