/* Stand-in for ExoPlayer 2's playback error (see ExoPlayerFactory). */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    /** The media could not be loaded or read. */
    public static final int TYPE_SOURCE = 0;
    /** Any other failure. */
    public static final int TYPE_UNEXPECTED = 2;

    public final int type;

    public ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }
}
