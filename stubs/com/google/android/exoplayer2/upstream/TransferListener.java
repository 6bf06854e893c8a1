/* Stand-in for ExoPlayer 2's transfer listener; the stand-in reports no transfers (see BandwidthMeter). */
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
