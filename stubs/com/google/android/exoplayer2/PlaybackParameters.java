/* Stand-in for ExoPlayer 2's playback parameters; the stand-in player plays at normal speed only. */
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
