/* Stand-in for ExoPlayer 2's bandwidth meter (see DefaultBandwidthMeter). */
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
    /** In bits per second. */
    long getBitrateEstimate();
}
