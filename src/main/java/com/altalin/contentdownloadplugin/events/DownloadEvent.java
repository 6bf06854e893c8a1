/*
 * Pairs a content id with a downloading flag; note the constructor takes the flag first, then the
 * id.
 */
package com.altalin.contentdownloadplugin.events;

public class DownloadEvent {
    public int contentId;
    public boolean isDownloading;

    public DownloadEvent(boolean isDownloading, int contentId) {
        this.contentId = contentId;
        this.isDownloading = isDownloading;
    }
}
