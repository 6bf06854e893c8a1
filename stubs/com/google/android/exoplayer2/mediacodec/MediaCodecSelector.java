/* Stand-in for ExoPlayer 2's codec selector; the stand-in uses no codec (see ExoPlayerFactory). */
package com.google.android.exoplayer2.mediacodec;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
