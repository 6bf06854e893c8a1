/* Stand-in for ExoPlayer 2's selected tracks: the format that each renderer plays, null for none. */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

public final class TrackSelectionArray {
    public final Format[] formats;

    public TrackSelectionArray(Format[] formats) {
        this.formats = formats;
    }
}
