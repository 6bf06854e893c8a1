/* Stand-in for ExoPlayer 2's seek parameters (see ExoPlayer.setSeekParameters). */
package com.google.android.exoplayer2;

public final class SeekParameters {
    /** Seek to the sync sample closest to the position. */
    public static final SeekParameters CLOSEST_SYNC = new SeekParameters();

    private SeekParameters() {
    }
}
