package com.altalin.vrsecardboard.events;

/**
 * Event for VR activities to close down.
 */
public class SelfDestructEvent {
    /**
     * Id of the content the close request applies to.
     */
    public int contentId;

    public SelfDestructEvent(int contentId) {
        this.contentId = contentId;
    }
}
