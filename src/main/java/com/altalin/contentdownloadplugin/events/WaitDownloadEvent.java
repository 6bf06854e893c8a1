/*
 * Carries a single content id in a public field that the constructor sets.
 */
package com.altalin.contentdownloadplugin.events;

public class WaitDownloadEvent {
    public int contentId;

    public WaitDownloadEvent(int contentId ) {
        this.contentId = contentId;
    }
}
