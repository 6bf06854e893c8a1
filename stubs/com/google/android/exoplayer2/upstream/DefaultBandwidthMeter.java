/*
 * Stand-in for ExoPlayer 2's default bandwidth meter. The stand-in reads only the media's header,
 * so there are no transfers to measure: the estimate stays at its initial value.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {

    public static final class Builder {
        private long initialBitrateEstimate = 1_000_000;

        public Builder(Context context) {
        }

        public Builder setInitialBitrateEstimate(long initialBitrateEstimate) {
            this.initialBitrateEstimate = initialBitrateEstimate;
            return this;
        }

        public DefaultBandwidthMeter build() {
            return new DefaultBandwidthMeter(initialBitrateEstimate);
        }
    }

    private final long bitrateEstimate;

    private DefaultBandwidthMeter(long bitrateEstimate) {
        this.bitrateEstimate = bitrateEstimate;
    }

    @Override
    public long getBitrateEstimate() {
        return bitrateEstimate;
    }
}
