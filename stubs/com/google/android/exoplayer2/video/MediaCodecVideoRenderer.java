/*
 * Stand-in for ExoPlayer 2's MediaCodec video renderer. It decodes nothing: its frames are those of
 * a plain timeline, 30 a second with a key frame each second, and it takes each frame through the
 * steps of a decoding renderer as the playback position reaches it. After a reset, decoding starts
 * at the key frame before the position and the frames before the position are skipped; a frame
 * more than 30 ms late is dropped; 500 ms behind, the source skips ahead to the position. The first
 * frame shown on a surface, the input format and the dropped frames are reported to the listener.
 */
package com.google.android.exoplayer2.video;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.util.MediaClock;

import java.nio.ByteBuffer;

public class MediaCodecVideoRenderer implements Renderer {

    private static final String DECODER_NAME = "stand-in";
    private static final long FRAME_US = 1_000_000 / 30;
    private static final long KEY_FRAME_INTERVAL_US = 1_000_000;
    private static final long LATE_US = 30_000;
    private static final long VERY_LATE_US = 500_000;

    private final Handler eventHandler;
    private final VideoRendererEventListener eventListener;
    private final int maxDroppedFramesToNotify;
    private volatile Surface surface;
    private volatile boolean renderedFirstFrame;

    // Playback thread only.
    private Format format;
    private boolean codecInitialized;
    private long nextFrameUs;
    private long decodeOnlyUntilUs;
    private int bufferIndex;
    private int droppedFrames;
    private long droppedFramesSinceMs;

    public MediaCodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector) {
        this(context, mediaCodecSelector, 0);
    }

    public MediaCodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs) {
        this(context, mediaCodecSelector, allowedJoiningTimeMs, null, null, -1);
    }

    public MediaCodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs,
                                   Handler eventHandler, VideoRendererEventListener eventListener,
                                   int maxDroppedFramesToNotify) {
        this(context, mediaCodecSelector, allowedJoiningTimeMs, null, false, eventHandler, eventListener,
                maxDroppedFramesToNotify);
    }

    /** Joining and DRM do not apply to the stand-in. */
    public MediaCodecVideoRenderer(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs,
                                   DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                   boolean playClearSamplesWithoutKeys, Handler eventHandler,
                                   VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.maxDroppedFramesToNotify = maxDroppedFramesToNotify;
    }

    @Override
    public int getTrackType() {
        return C.TRACK_TYPE_VIDEO;
    }

    @Override
    public void handleMessage(int messageType, Object payload) {
        if (messageType == C.MSG_SET_SURFACE) {
            surface = (Surface) payload;
            renderedFirstFrame = false;
        }
    }

    @Override
    public void enable(Format format, long positionUs) throws ExoPlaybackException {
        this.format = format;
        if (format != null) post(() -> eventListener.onVideoInputFormatChanged(format));
        resetPosition(positionUs);
    }

    @Override
    public final void resetPosition(long positionUs) throws ExoPlaybackException {
        // The frames' times are the media's own, whatever a subclass makes of the position.
        nextFrameUs = positionUs - Math.floorMod(positionUs, KEY_FRAME_INTERVAL_US);
        decodeOnlyUntilUs = positionUs;
        onPositionReset(positionUs, false);
    }

    /** A video renderer keeps no clock: the player keeps the time. */
    public MediaClock getMediaClock() {
        return null;
    }

    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
    }

    protected void onCodecInitialized(String name, long initializedTimestampMs, long initializationDurationMs) {
        post(() -> eventListener.onVideoDecoderInitialized(name, initializedTimestampMs, initializationDurationMs));
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        if (format == null) return;
        if (!codecInitialized) {
            codecInitialized = true;
            onCodecInitialized(DECODER_NAME, SystemClock.elapsedRealtime(), 0);
        }
        if (positionUs - nextFrameUs > VERY_LATE_US) skipSource(positionUs);
        while (processOutputBuffer(positionUs, elapsedRealtimeUs, null, null, bufferIndex, 0, nextFrameUs,
                nextFrameUs < decodeOnlyUntilUs, false, format)) {
            onProcessedOutputBuffer(nextFrameUs);
            nextFrameUs += FRAME_US;
            bufferIndex++;
        }
    }

    /** Takes the frame out of the decoder when it is due; returns false while it is not. */
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec,
                                          ByteBuffer buffer, int bufferIndex, int bufferFlags,
                                          long bufferPresentationTimeUs, boolean shouldSkip, boolean isLastBuffer,
                                          Format format) throws ExoPlaybackException {
        if (shouldSkip) {
            skipOutputBuffer(codec, bufferIndex, bufferPresentationTimeUs);
            return true;
        }
        long earlyUs = bufferPresentationTimeUs - positionUs;
        if (earlyUs > 0) return false;
        if (earlyUs < -LATE_US && renderedFirstFrame) {
            dropOutputBuffer();
        } else if (!renderedFirstFrame && surface != null) {
            renderedFirstFrame = true;
            Surface shownOn = surface;
            post(() -> eventListener.onRenderedFirstFrame(shownOn));
        }
        return true;
    }

    /** Called after each frame that leaves the decoder, shown or not. */
    protected void onProcessedOutputBuffer(long presentationTimeUs) {
    }

    /** Skips the source's frames up to the position; returns how many. */
    protected int skipSource(long positionUs) {
        int skipped = (int) Math.max(0, (positionUs - nextFrameUs) / FRAME_US);
        nextFrameUs += skipped * FRAME_US;
        bufferIndex += skipped;
        return skipped;
    }

    /** Releases a decode-only frame without showing it. */
    protected void skipOutputBuffer(MediaCodec codec, int bufferIndex, long bufferPresentationTimeUs) {
    }

    private void dropOutputBuffer() {
        long nowMs = SystemClock.elapsedRealtime();
        if (droppedFrames++ == 0) droppedFramesSinceMs = nowMs;
        if (maxDroppedFramesToNotify > 0 && droppedFrames >= maxDroppedFramesToNotify) {
            int count = droppedFrames;
            long elapsedMs = nowMs - droppedFramesSinceMs;
            droppedFrames = 0;
            post(() -> eventListener.onDroppedFrames(count, elapsedMs));
        }
    }

    private void post(Runnable event) {
        if (eventHandler != null && eventListener != null) eventHandler.post(event);
    }
}
