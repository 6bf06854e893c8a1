/*
 * Pairs a playback-disabled flag with a content id; the int argument is boxed into the Integer
 * field, so it is non-null after construction.
 */
package com.altalin.vrsecardboard.events;

/**
 * Playback state has changed.
 */
public class PlaybackStateEvent {
    public boolean playbackDisabled;
    public Integer contentId;

    public PlaybackStateEvent(boolean playbackDisabled, int contentId) {
        this.playbackDisabled = playbackDisabled;
        this.contentId = contentId;
    }
}
