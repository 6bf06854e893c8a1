/* Stand-in for ExoPlayer 2's format of a video track (see ExoPlayerFactory). */
package com.google.android.exoplayer2;

public final class Format {
    /** A value that the media does not give. */
    public static final int NO_VALUE = -1;

    public final int width;
    public final int height;
    /** In bits per second. */
    public final int bitrate;

    public Format(int width, int height, int bitrate) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }
}
