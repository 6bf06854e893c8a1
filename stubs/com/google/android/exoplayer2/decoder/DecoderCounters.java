/* Stand-in for ExoPlayer 2's decoder counters; the stand-in decodes nothing (see ExoPlayerFactory). */
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
}
