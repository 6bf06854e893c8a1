/* Stand-in for ExoPlayer 1's audio output capabilities, which the stand-in does not tell apart. */
package com.google.android.exoplayer.audio;

import android.content.Context;

public final class AudioCapabilities {

    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities();
    }
}
