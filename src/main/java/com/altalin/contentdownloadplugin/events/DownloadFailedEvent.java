package com.altalin.contentdownloadplugin.events;

public class DownloadFailedEvent {
    public enum Failure {
        DOWNLOAD,
        INSUFFICIENT_SPACE
    };
    public int contentId;
    public Failure failure = Failure.DOWNLOAD;

    /**
     * This form leaves failure as DOWNLOAD, so a space shortage needs the two-argument
     * constructor.
     */
    public DownloadFailedEvent(int contentId ) {
        this.contentId = contentId;
    }

    public DownloadFailedEvent(int contentId, Failure failure) {
        this.contentId = contentId;
        this.failure = failure;
    }
}
