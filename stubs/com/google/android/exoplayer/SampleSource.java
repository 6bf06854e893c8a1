/*
 * Stand-in for ExoPlayer 1's source of media samples (see ExoPlayer): a media source of the
 * ExoPlayer 2 stand-in, which reads the media's header for its player.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer2.source.MediaSource;

public interface SampleSource extends MediaSource {
}
