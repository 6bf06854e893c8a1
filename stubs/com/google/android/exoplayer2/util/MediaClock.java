/* Stand-in for ExoPlayer 2's media clock, a clock that a renderer may keep. */
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.PlaybackParameters;

public interface MediaClock {
    long getPositionUs();

    /** Returns the parameters in effect afterwards. */
    PlaybackParameters setPlaybackParameters(PlaybackParameters playbackParameters);

    PlaybackParameters getPlaybackParameters();
}
