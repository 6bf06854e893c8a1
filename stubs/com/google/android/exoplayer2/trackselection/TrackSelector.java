/* Stand-in for ExoPlayer 2's track selector: it picks the format that each renderer plays. */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;

public abstract class TrackSelector {

    public interface InvalidationListener {
        /** The selection must be made again, as its parameters changed. */
        void onTrackSelectionsInvalidated();
    }

    private InvalidationListener listener;

    public final void init(InvalidationListener listener) {
        this.listener = listener;
    }

    protected final void invalidate() {
        if (listener != null) listener.onTrackSelectionsInvalidated();
    }

    /**
     * Picks, for each renderer, the format to play from the media's video track groups, or null
     * for none.
     */
    public abstract Format[] selectTracks(Renderer[] renderers, TrackGroupArray videoTrackGroups);
}
