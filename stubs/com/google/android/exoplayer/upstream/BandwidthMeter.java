/* Stand-in for ExoPlayer 1's bandwidth meter (see ExoPlayer). */
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter extends TransferListener {
}
