/*
 * Carries one content id in a public, mutable field that the constructor sets.
 */
package com.altalin.contentdownloadplugin.events;

public class CancelDownloadEvent {
    public int contentId;

    public CancelDownloadEvent(int contentId ) {
        this.contentId = contentId;
    }
}
