/* Stand-in for ExoPlayer 1's renderer of a track that a builder leaves empty (see ExoPlayer): it renders nothing. */
package com.google.android.exoplayer;

public final class DummyTrackRenderer extends TrackRenderer {

    public DummyTrackRenderer() {
        super(null);
    }
}
