/*
 * Stand-in for ExoPlayer 2's adaptive track selection: it allows the formats whose bitrate fits
 * the given fraction of the bandwidth estimate (see DefaultTrackSelector).
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.util.Clock;

public final class AdaptiveTrackSelection {

    public static final class Factory implements TrackSelection.Factory {
        private final BandwidthMeter bandwidthMeter;
        private final float bandwidthFraction;

        /** The stand-in streams no media, so the durations and the buffer fraction do not apply. */
        public Factory(BandwidthMeter bandwidthMeter, int minDurationForQualityIncreaseMs,
                       int maxDurationForQualityDecreaseMs, int minDurationToRetainAfterDiscardMs,
                       float bandwidthFraction, float bufferedFractionToLiveEdgeForQualityIncrease,
                       long minTimeBetweenBufferReevaluationMs, Clock clock) {
            this.bandwidthMeter = bandwidthMeter;
            this.bandwidthFraction = bandwidthFraction;
        }

        @Override
        public boolean canSelect(Format format) {
            return format.bitrate == Format.NO_VALUE
                    || format.bitrate <= bandwidthMeter.getBitrateEstimate() * (double) bandwidthFraction;
        }
    }

    private AdaptiveTrackSelection() {
    }
}
