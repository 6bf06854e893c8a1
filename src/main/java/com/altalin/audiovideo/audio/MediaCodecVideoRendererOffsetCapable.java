/*
 * Video renderer that shifts the timestamps it handles by a fixed offset and also serves as its
 * own media clock. The offset is stored in microseconds in offsetUs and is set or read in
 * milliseconds through setOffsetMs and getOffsetMs. Most overrides add offsetUs to the times they
 * receive before handing them to the superclass: position resets, output buffer processing and
 * skipping, source skipping and codec initialization timestamps. getPositionUs reports the
 * underlying clock position plus the same offset.
 */
package com.altalin.audiovideo.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.util.MediaClock;
import com.google.android.exoplayer2.video.MediaCodecVideoRenderer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.nio.ByteBuffer;

public class MediaCodecVideoRendererOffsetCapable extends MediaCodecVideoRenderer implements MediaClock {

    /**
     * Offset in microseconds; zero leaves every timestamp unchanged. It is read on every call
     * below, so a new value applies from the next call onward.
     */
    public int offsetUs = 0;

    public MediaCodecVideoRendererOffsetCapable(Context context, MediaCodecSelector mediaCodecSelector) {
        super(context, mediaCodecSelector);
    }

    public MediaCodecVideoRendererOffsetCapable(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs) {
        super(context, mediaCodecSelector, allowedJoiningTimeMs);
    }

    public MediaCodecVideoRendererOffsetCapable(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs, Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(context, mediaCodecSelector, allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFrameCountToNotify);
    }

    public MediaCodecVideoRendererOffsetCapable(Context context, MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler, VideoRendererEventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(context, mediaCodecSelector, allowedJoiningTimeMs, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener, maxDroppedFrameCountToNotify);
    }

    /**
     * Integer division truncates toward zero, so 1,500 µs reads back as 1 ms and -1,500 µs as -1
     * ms.
     */
    public int getOffsetMs() {
        return offsetUs / 1000;

    }

    public void setOffsetMs(int offsetMs) {
        // Converts to microseconds, e.g. 50 ms becomes 50,000 µs.
        offsetUs = offsetMs * 1000;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) throws ExoPlaybackException {
        positionUs += offsetUs;
        super.onPositionReset(positionUs, joining);
    }

    @Override
    protected void onCodecInitialized(String name, long initializedTimestampMs, long initializationDurationMs) {
        // These values are in milliseconds, so the offset is divided by 1000 first; with offsetUs
        // at 50,000, both grow by 50.
        initializedTimestampMs += offsetUs / 1000;
        initializationDurationMs += offsetUs / 1000;
        super.onCodecInitialized(name, initializedTimestampMs, initializationDurationMs);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        // Passed on unshifted: processOutputBuffer and skipSource, which super.render calls with
        // these times, add the offset themselves.
        super.render(positionUs, elapsedRealtimeUs);
    }

    @Override
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec,
                                          ByteBuffer buffer, int bufferIndex, int bufferFlags, long bufferPresentationTimeUs,
                                          boolean shouldSkip, boolean isLastBuffer, Format format) throws ExoPlaybackException {
        // All three times move by the same amount, so the gap between the buffer and the playback
        // position is kept: with offsetUs at 50,000, a position of 1,000,000 and a buffer at
        // 1,020,000 become 1,050,000 and 1,070,000, still 20,000 apart.
        positionUs += offsetUs;
        elapsedRealtimeUs += offsetUs;
        bufferPresentationTimeUs += offsetUs;
        return super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, buffer, bufferIndex, bufferFlags, bufferPresentationTimeUs,
                shouldSkip, isLastBuffer, format);
    }

    @Override
    protected void onProcessedOutputBuffer(long presentationTimeUs) {
        // Shifted like the times in processOutputBuffer, so this presentation time is measured on
        // the same shifted timeline.
        presentationTimeUs += offsetUs;
        super.onProcessedOutputBuffer(presentationTimeUs);
    }

    @Override
    protected int skipSource(long positionUs) {
        positionUs += offsetUs;
        return super.skipSource(positionUs);
    }

    @Override
    protected void skipOutputBuffer(MediaCodec codec, int bufferIndex, long bufferPresentationTimeUs) {
        bufferPresentationTimeUs += offsetUs;
        super.skipOutputBuffer(codec, bufferIndex, bufferPresentationTimeUs);
    }

    @Override
    public long getPositionUs() {
        try {
            // Adds the offset to the clock position; if the call throws any exception, 0 is
            // returned instead of propagating it.
            return super.getMediaClock().getPositionUs() + offsetUs;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return null;
    }

    @Override
    public PlaybackParameters setPlaybackParameters(PlaybackParameters playbackParameters) {
        return null;
    }
}
