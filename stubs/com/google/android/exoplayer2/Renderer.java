/* Stand-in for ExoPlayer 2's renderer: what the stand-in player asks of one (see ExoPlayerFactory). */
package com.google.android.exoplayer2;

public interface Renderer extends PlayerMessage.Target {

    /** One of C.TRACK_TYPE_*. */
    int getTrackType();

    /** Starts rendering the given format from the position; a null format means nothing to render. */
    void enable(Format format, long positionUs) throws ExoPlaybackException;

    /** Continues from a new position, after a seek. */
    void resetPosition(long positionUs) throws ExoPlaybackException;

    /** Renders what is due at the playback position. */
    void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException;
}
