/* Stand-in for ExoPlayer 2's player messages (see ExoPlayerFactory). */
package com.google.android.exoplayer2;

public final class PlayerMessage {

    public interface Target {
        void handleMessage(int messageType, Object payload) throws ExoPlaybackException;
    }

    private PlayerMessage() {
    }
}
