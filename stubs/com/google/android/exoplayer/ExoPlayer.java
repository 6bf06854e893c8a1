/*
 * Stand-in for ExoPlayer 1 (com.google.android.exoplayer, the r1.5 API), which no registry serves:
 * the types and members that the present code and the project's DemoPlayer and renderer builders
 * call. Its player (ExoPlayerImpl) is the ExoPlayer 2 stand-in's, which reads the media's header
 * only, over the sample source of the renderers that it is prepared with; nothing is decoded.
 */
package com.google.android.exoplayer;

public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;
    /** A time that is not known. */
    long UNKNOWN_TIME = -1;

    final class Factory {
        /** The buffer durations do not apply to the stand-in, which buffers nothing. */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayerImpl();
        }

        private Factory() {
        }
    }

    /** Told on the thread that prepared the player. */
    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    /** A renderer, or another part that takes messages through the player. */
    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    void addListener(Listener listener);

    /** Plays the media of the renderers' sample source; null renderers are left out. */
    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void release();

    long getCurrentPosition();

    /** In milliseconds, or UNKNOWN_TIME. */
    long getDuration();
}
