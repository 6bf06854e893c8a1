/* Stand-in for ExoPlayer 1's default bandwidth meter (see ExoPlayer). */
package com.google.android.exoplayer.upstream;

import android.os.Handler;

public final class DefaultBandwidthMeter implements BandwidthMeter {

    public interface EventListener {
    }

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    }
}
