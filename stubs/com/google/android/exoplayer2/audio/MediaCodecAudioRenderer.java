/*
 * Stand-in for ExoPlayer 2's MediaCodec audio renderer. The stand-in player reads no audio track
 * (see ExoPlayerFactory), so this renderer has nothing to play.
 */
package com.google.android.exoplayer2.audio;

import android.content.Context;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

public class MediaCodecAudioRenderer implements Renderer {

    public MediaCodecAudioRenderer(Context context, MediaCodecSelector mediaCodecSelector) {
    }

    @Override
    public int getTrackType() {
        return C.TRACK_TYPE_AUDIO;
    }

    @Override
    public void handleMessage(int messageType, Object payload) {
    }

    @Override
    public void enable(Format format, long positionUs) {
    }

    @Override
    public void resetPosition(long positionUs) {
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
    }
}
