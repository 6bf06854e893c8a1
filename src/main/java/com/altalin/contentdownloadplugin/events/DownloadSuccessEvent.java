package com.altalin.contentdownloadplugin.events;

/**
 * Holds only the content id, so no result data travels with success.
 */
public class DownloadSuccessEvent {
    public int contentId;

    public DownloadSuccessEvent(int contentId) {
        this.contentId = contentId;
    }
}
