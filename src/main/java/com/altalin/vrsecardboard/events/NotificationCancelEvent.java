package com.altalin.vrsecardboard.events;

/**
 * Event used to cancel any system notification for a given content id.
 */
public class NotificationCancelEvent {
    /**
     * Id of the content whose notification should be cancelled.
     */
    public int contentId;

    public NotificationCancelEvent(int contentId) {
        this.contentId = contentId;
    }
}
