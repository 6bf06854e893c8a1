/* Stand-in for ExoPlayer 2's ExoPlayer interface (see ExoPlayerFactory). */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {

    final class ExoPlayerMessage {
        public final PlayerMessage.Target target;
        public final int messageType;
        public final Object message;

        public ExoPlayerMessage(PlayerMessage.Target target, int messageType, Object message) {
            this.target = target;
            this.messageType = messageType;
            this.message = message;
        }
    }

    void prepare(MediaSource mediaSource);

    void setSeekParameters(SeekParameters seekParameters);

    /** Sends each message to its target, and returns once all are handled. */
    void blockingSendMessages(ExoPlayerMessage... messages);
}
