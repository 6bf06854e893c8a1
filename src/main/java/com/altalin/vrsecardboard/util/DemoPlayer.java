package com.altalin.vrsecardboard.util;

import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.DummyTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.PlayerControl;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a video with ExoPlayer over the renderers that its RendererBuilder makes, onto the surface
 * that it is given. Listeners hear of each new pair of play-when-ready and state (preparing while
 * the renderers are built), of errors, and of the video's size. Made and used on one thread with
 * a looper; its listeners are told there.
 */
public class DemoPlayer implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener,
        MediaCodecAudioTrackRenderer.EventListener, TextRenderer {

    /** Builds the renderers for a player, and hands them to its onRenderers. */
    public interface RendererBuilder {
        void buildRenderers(DemoPlayer player);

        /** Stops a build that has not handed on its renderers yet. */
        void cancel();
    }

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    /** Video, audio, text, and one more that a builder may fill. */
    public static final int RENDERER_COUNT = 4;
    private static final int MIN_BUFFER_MS = 1000;
    private static final int MIN_REBUFFER_MS = 5000;

    private final RendererBuilder rendererBuilder;
    private final ExoPlayer player;
    private final PlayerControl playerControl;
    private final Handler mainHandler = new Handler();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private boolean rendererBuilding;
    private int playbackState = ExoPlayer.STATE_IDLE;
    private boolean lastReportedPlayWhenReady;
    private int lastReportedPlaybackState = ExoPlayer.STATE_IDLE;
    private Surface surface;
    private TrackRenderer videoRenderer;

    public DemoPlayer(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT, MIN_BUFFER_MS, MIN_REBUFFER_MS);
        player.addListener(this);
        playerControl = new PlayerControl(player);
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        pushSurface();
    }

    public void prepare() {
        if (rendererBuilding) {
            rendererBuilder.cancel();
        }
        videoRenderer = null;
        rendererBuilding = true;
        maybeReportPlayerState();
        rendererBuilder.buildRenderers(this);
    }

    /** Called by the builder with its renderers (video first, then audio and text; any may be null). */
    public void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
        for (int i = 0; i < renderers.length; i++) {
            if (renderers[i] == null) {
                renderers[i] = new DummyTrackRenderer();
            }
        }
        videoRenderer = renderers[0];
        pushSurface();
        player.prepare(renderers);
        rendererBuilding = false;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
        maybeReportPlayerState();
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public void release() {
        rendererBuilder.cancel();
        rendererBuilding = false;
        surface = null;
        player.release();
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public long getDuration() {
        return player.getDuration();
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        playbackState = state;
        maybeReportPlayerState();
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        rendererBuilding = false;
        for (Listener listener : listeners) {
            listener.onError(e);
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (Listener listener : listeners) {
            listener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    private void maybeReportPlayerState() {
        boolean playWhenReady = player.getPlayWhenReady();
        int state = rendererBuilding ? ExoPlayer.STATE_PREPARING : playbackState;
        if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != state) {
            lastReportedPlayWhenReady = playWhenReady;
            lastReportedPlaybackState = state;
            for (Listener listener : listeners) {
                listener.onStateChanged(playWhenReady, state);
            }
        }
    }

    private void pushSurface() {
        if (videoRenderer != null) {
            player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        }
    }
}
