/*
 * Carries one DisplayContent; ReleaseManager.computeTimerState posts it on EventBus when a
 * countdown finishes.
 */
package com.altalin.vrsecardboard.events;

import com.altalin.contentdownloadplugin.models.within.DisplayContent;

public class ContentReleasedEvent {
	public DisplayContent contentLink;

    public ContentReleasedEvent(DisplayContent contentLink) {
        this.contentLink = contentLink;
    }
}
