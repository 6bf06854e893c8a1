/* Stand-in for ExoPlayer 1's media controls over a player (see ExoPlayer). */
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

public final class PlayerControl {
    private final ExoPlayer exoPlayer;

    public PlayerControl(ExoPlayer exoPlayer) {
        this.exoPlayer = exoPlayer;
    }

    public void start() {
        exoPlayer.setPlayWhenReady(true);
    }

    public void pause() {
        exoPlayer.setPlayWhenReady(false);
    }

    /** Whether it plays, or will once ready. */
    public boolean isPlaying() {
        return exoPlayer.getPlayWhenReady();
    }

    /** In milliseconds; 0 when not known. */
    public int getDuration() {
        long duration = exoPlayer.getDuration();
        return duration == ExoPlayer.UNKNOWN_TIME ? 0 : (int) duration;
    }
}
