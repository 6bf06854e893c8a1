package com.altalin.contentdownloadplugin.events;

/**
 * Outcome of downloading a file or an item's urls.
 */
public class DownloadResult {
    public boolean success;
    public ResultState reason;

    public DownloadResult(boolean success, ResultState reason) {
        this.success = success;
        this.reason = reason;
    }
}
