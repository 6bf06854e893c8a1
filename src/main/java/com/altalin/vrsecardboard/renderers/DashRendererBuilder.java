package com.altalin.vrsecardboard.renderers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.dash.DashSampleSource;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.text.TextTrackRenderer;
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
        Handler handler = player.getMainHandler();
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(handler, null);
        DashSampleSource sampleSource = new DashSampleSource(Uri.parse(url),
                new DefaultUriDataSource(context, bandwidthMeter, userAgent));

        TrackRenderer[] renderers = new TrackRenderer[DemoPlayer.RENDERER_COUNT];
        renderers[0] = new MediaCodecVideoTrackRenderer(context, sampleSource, MediaCodecSelector.DEFAULT,
                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, handler, player, 50);
        renderers[1] = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT,
                new StreamingDrmSessionManager(drmCallback), true, handler, player,
                AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
        renderers[2] = new TextTrackRenderer(sampleSource, player, handler.getLooper());
        player.onRenderers(renderers, bandwidthMeter);
    }

    /**
     * buildRenderers finishes synchronously, so there is no pending work to cancel.
     */
    @Override
    public void cancel() {
    }
}
