package com.altalin.vrsecardboard.renderers;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.dash.DashSampleSource;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.altalin.vrsecardboard.util.DemoPlayer;

/**
 * Builds the video, audio and text renderers of a DASH stream over its manifest, which the player
 * reads when it prepares. Protected streams get their keys through the DRM callback.
 */
public class DashRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    private final String url;
    private final MediaDrmCallback drmCallback;

    public DashRendererBuilder(Context context, String userAgent, String url, MediaDrmCallback drmCallback) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
        this.drmCallback = drmCallback;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getMainHandler(), null);
        HlsRendererBuilder.buildRenderers(context, player, new DashSampleSource(Uri.parse(url),
                        new DefaultUriDataSource(context, bandwidthMeter, userAgent)),
                new StreamingDrmSessionManager(drmCallback), bandwidthMeter);
    }

    /**
     * buildRenderers finishes synchronously, so there is no pending work to cancel.
     */
    @Override
    public void cancel() {
    }
}
