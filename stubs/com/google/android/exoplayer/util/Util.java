/* Stand-in for ExoPlayer 1's utilities. */
package com.google.android.exoplayer.util;

import android.content.Context;

public final class Util {

    /** The same user agent as the ExoPlayer 2 stand-in's. */
    public static String getUserAgent(Context context, String applicationName) {
        return com.google.android.exoplayer2.util.Util.getUserAgent(context, applicationName);
    }

    private Util() {
    }
}
