/* Stand-in for ExoPlayer 1's renderer of one track type (see ExoPlayer). */
package com.google.android.exoplayer;

import com.google.android.exoplayer2.Renderer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    final SampleSource source;

    protected TrackRenderer(SampleSource source) {
        this.source = source;
    }

    /** The ExoPlayer 2 stand-in's renderer that does this one's work, or null for none. */
    Renderer renderer() {
        return null;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
