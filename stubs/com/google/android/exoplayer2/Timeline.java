/* Stand-in for ExoPlayer 2's timeline: the stand-in plays one piece of media (see ExoPlayerFactory). */
package com.google.android.exoplayer2;

public final class Timeline {
    /** In microseconds, or C.TIME_UNSET. */
    public final long durationUs;

    Timeline(long durationUs) {
        this.durationUs = durationUs;
    }
}
