/* Stand-in for ExoPlayer 2's DASH chunk source; the stand-in loads no media chunks (see DashMediaSource). */
package com.google.android.exoplayer2.source.dash;

public interface DashChunkSource {
    interface Factory {
    }
}
