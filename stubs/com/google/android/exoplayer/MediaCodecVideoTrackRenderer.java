/*
 * Stand-in for ExoPlayer 1's MediaCodec video renderer (see ExoPlayer): the ExoPlayer 2 stand-in's
 * video renderer, whose input format is told as the video's size.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

public class MediaCodecVideoTrackRenderer extends TrackRenderer {

    /** A message whose payload is the Surface to render to. */
    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    private final MediaCodecVideoRenderer renderer;

    /** The stand-in plays no protected media, so it keeps no DRM session manager. */
    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        int videoScalingMode, long allowedJoiningTimeMs,
                                        DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
                                        Handler eventHandler, EventListener eventListener,
                                        int maxDroppedFrameCountToNotify) {
        this(context, source, mediaCodecSelector, videoScalingMode, allowedJoiningTimeMs, eventHandler,
                eventListener, maxDroppedFrameCountToNotify);
    }

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector mediaCodecSelector,
                                        int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler,
                                        EventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(source);
        // The given codec selector and video scaling mode are dropped and the default selector is
        // used instead, where ExoPlayer's renderer uses both as given.
        renderer = new MediaCodecVideoRenderer(context,
                com.google.android.exoplayer2.mediacodec.MediaCodecSelector.DEFAULT, allowedJoiningTimeMs,
                eventHandler, eventListener == null ? null : new VideoRendererEventListener() {
                    @Override
                    public void onVideoInputFormatChanged(Format format) {
                        // Only the input format's width and height are told, with no rotation and
                        // a ratio of 1, at each input format change; ExoPlayer tells the decoder's
                        // output size and pixel ratio.
                        eventListener.onVideoSizeChanged(format.width, format.height, 0, 1f);
                    }

                    @Override
                    public void onVideoEnabled(DecoderCounters counters) {
                    }

                    @Override
                    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs,
                                                          long initializationDurationMs) {
                    }

                    @Override
                    public void onDroppedFrames(int count, long elapsedMs) {
                    }

                    @Override
                    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                                   float pixelWidthHeightRatio) {
                    }

                    @Override
                    public void onRenderedFirstFrame(Surface surface) {
                    }

                    @Override
                    public void onVideoDisabled(DecoderCounters counters) {
                    }
                }, maxDroppedFrameCountToNotify);
    }

    @Override
    Renderer renderer() {
        return renderer;
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) renderer.handleMessage(C.MSG_SET_SURFACE, message);
    }
}
