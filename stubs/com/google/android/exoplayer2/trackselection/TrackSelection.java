/* Stand-in for ExoPlayer 2's track selection (see DefaultTrackSelector). */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

public interface TrackSelection {

    interface Factory {
        /** Whether a selection made by this factory may play the format. */
        boolean canSelect(Format format);
    }
}
