package com.altalin.contentdownloadplugin.events;

/**
 * Posted when downloaded content has been removed from the device.
 */
public class ContentDeletedEvent {
    public int contentId;

    public ContentDeletedEvent(int contentId) {
        this.contentId = contentId;
    }
}
