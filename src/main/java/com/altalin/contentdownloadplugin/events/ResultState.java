package com.altalin.contentdownloadplugin.events;

/**
 * Why a download attempt ended; carried by {@link DownloadResult}.
 */
public enum ResultState {
    UNKNOWN,
    SUCCESS,
    TIMED_OUT,
    INSUFFICIENT_STORAGE,
    SERVER_ERROR,
    NO_INTERNET,
    WAIT,
    CANCELED
}
