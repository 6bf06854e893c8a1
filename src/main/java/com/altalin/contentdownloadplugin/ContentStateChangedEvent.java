package com.altalin.contentdownloadplugin;

/**
 * Posted when a queued item's state changes; state is a DownloadItem.STATE value.
 */
public class ContentStateChangedEvent {
    public int contentId;
    public int state;

    public ContentStateChangedEvent(int contentId, int state) {
        this.contentId = contentId;
        this.state = state;
    }
}
