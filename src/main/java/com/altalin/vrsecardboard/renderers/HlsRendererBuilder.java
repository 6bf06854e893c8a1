/*
 * Builds the video, audio and text renderers for a stream and hands them to DemoPlayer. The
 * instance method wraps an HLS playlist URL in a sample source, and the static buildRenderers,
 * which DashRendererBuilder also calls, creates the renderers over any sample source. The
 * renderers are built synchronously on the calling thread.
 */
package com.altalin.vrsecardboard.renderers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.altalin.vrsecardboard.util.DemoPlayer;

/**
 * Builds the video, audio and text renderers of an HLS stream over its playlist, which the player
 * reads when it prepares.
 */
public class HlsRendererBuilder implements DemoPlayer.RendererBuilder {

    private final Context context;
    private final String userAgent;
    /**
     * Parsed only when renderers are built, so a malformed URL shows up then and not in the
     * constructor.
     */
    private final String url;

    public HlsRendererBuilder(Context context, String userAgent, String url) {
        this.context = context;
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void buildRenderers(DemoPlayer player) {
        // A new meter is made for each build and shared between the data source, which feeds it,
        // and the player, which receives it in onRenderers; its listener is null, so no bandwidth
        // events are sent.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(player.getMainHandler(), null);
        // No DRM session manager is passed for HLS, so this path only plays streams without DRM.
        buildRenderers(context, player, new HlsSampleSource(Uri.parse(url),
                new DefaultUriDataSource(context, bandwidthMeter, userAgent)), null, bandwidthMeter);
    }

    /** Hands the player the video, audio and text renderers of a stream's sample source. */
    static void buildRenderers(Context context, DemoPlayer player, SampleSource sampleSource,
                               DrmSessionManager drmSessionManager, BandwidthMeter bandwidthMeter) {
        // Renderer events go to the player's own handler, so its listener methods run on the
        // thread that made the DemoPlayer.
        Handler handler = player.getMainHandler();
        // The array has RENDERER_COUNT (4) slots and only 0 to 2 are filled; onRenderers turns the
        // null fourth slot into a dummy renderer.
        TrackRenderer[] renderers = new TrackRenderer[DemoPlayer.RENDERER_COUNT];
        renderers[0] = new MediaCodecVideoTrackRenderer(context, sampleSource, MediaCodecSelector.DEFAULT,
                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, drmSessionManager, true, handler, player, 50);
        renderers[1] = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT, drmSessionManager,
                true, handler, player, AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);
        // Text cues are delivered on the looper of the same handler, to the player's TextRenderer
        // side.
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
