package com.altalin.contentdownloadplugin.events;

/**
 * Holds the content id, and whether only the streaming audio was fetched.
 */
public class DownloadSuccessEvent {
    public int contentId;
    public boolean isStreaming;

    public DownloadSuccessEvent(int contentId) {
        this.contentId = contentId;
    }

    public DownloadSuccessEvent(int contentId, boolean isStreaming) {
        this(contentId);
        this.isStreaming = isStreaming;
    }
}
