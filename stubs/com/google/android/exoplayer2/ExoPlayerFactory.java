/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, the 2.10 API), which no registry serves.
 * Its player reads the media's header only: the duration, and the video tracks' sizes and
 * bitrates. It decodes nothing; its position moves with the clock while it plays, and its video
 * renderer releases the frames of a plain frame timeline as they fall due (see
 * MediaCodecVideoRenderer). Local files, content URIs and http(s) URLs are read; MP4 and Matroska
 * files, DASH manifests and HLS playlists are understood.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    public static ExoPlayer newInstance(Context context, Renderer[] renderers, TrackSelector trackSelector) {
        return new ExoPlayerImpl(renderers, trackSelector);
    }

    private ExoPlayerFactory() {
    }
}
