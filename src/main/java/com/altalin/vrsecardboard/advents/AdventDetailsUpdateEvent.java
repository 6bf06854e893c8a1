/*
 * Posted on the default `EventBus` by `AdventManager.setAdventDetails`, carrying the id and the
 * details just stored.
 */
package com.altalin.vrsecardboard.advents;

public class AdventDetailsUpdateEvent {
    public final int contentId;
    public final AdventDetails adventDetails;

    public AdventDetailsUpdateEvent(int contentId, AdventDetails adventDetails) {
        this.contentId = contentId;
        this.adventDetails = adventDetails;
    }
}
