/*
 * Builds an adaptive track selection factory driven by the given bandwidth meter.
 */
package com.altalin.audiovideo.exoclasses

import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.util.Clock

object AdaptiveTrackSelectionSettings{
    /**
     * Arguments in library order: millisecond switch durations, bandwidth fractions, reevaluation
     * interval, clock.
     */
    fun createFactory(meter: DefaultBandwidthMeter)
            = AdaptiveTrackSelection.Factory(
                meter,
                1000,
                3000,
                25000,
                0.75f,
                0.75f,
                2000L,
                Clock.DEFAULT)
}
