package com.altalin.contentdownloadplugin.models.within;

/**
 * Posted when a thumbnail download ends; resultCode 1 means success.
 */
public class ThumbnailDownloadEvent {
    public int resultCode;

    public ThumbnailDownloadEvent(int resultCode) {
        this.resultCode = resultCode;
    }
}
