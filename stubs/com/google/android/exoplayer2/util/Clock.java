/* Stand-in for ExoPlayer 2's clock (see ExoPlayerFactory). */
package com.google.android.exoplayer2.util;

import android.os.SystemClock;

public interface Clock {
    /** The system's clock. */
    Clock DEFAULT = SystemClock::elapsedRealtime;

    long elapsedRealtime();
}
