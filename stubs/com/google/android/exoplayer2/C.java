/* Stand-in for ExoPlayer 2's constants (see ExoPlayerFactory). */
package com.google.android.exoplayer2;

public final class C {
    /** A time that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    /** A message to a video renderer whose payload is the Surface to render to. */
    public static final int MSG_SET_SURFACE = 1;

    private C() {
    }
}
