/* Stand-in for ExoPlayer 1's playback error (see ExoPlayer). */
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
