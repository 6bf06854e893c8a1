/* Stand-in for ExoPlayer 1's codec selector (see ExoPlayer). */
package com.google.android.exoplayer;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
