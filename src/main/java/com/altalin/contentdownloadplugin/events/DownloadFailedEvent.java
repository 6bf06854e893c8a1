/*
 * Records which content failed and why, with each constructor fixing the reason: id alone keeps
 * DOWNLOAD, a message forces CUSTOM, and a Failure argument is stored as given.
 */
package com.altalin.contentdownloadplugin.events;

public class DownloadFailedEvent {
    public enum Failure {
        DOWNLOAD,
        INSUFFICIENT_SPACE,
        CUSTOM
    };
    public int contentId;
    public Failure failure = Failure.DOWNLOAD;
    /**
     * Set only by the message constructor, so it stays null otherwise.
     */
    public String customMessage;

    /**
     * This form leaves failure as DOWNLOAD, so a space shortage needs the two-argument
     * constructor.
     */
    public DownloadFailedEvent(int contentId ) {
        this.contentId = contentId;
    }

    public DownloadFailedEvent(int contentId, String customMessage) {
        this.contentId = contentId;
        this.failure = Failure.CUSTOM;
        this.customMessage = customMessage;
    }

    public DownloadFailedEvent(int contentId, Failure failure) {
        this.contentId = contentId;
        // A null argument here overwrites the DOWNLOAD default with null.
        this.failure = failure;
    }
}
