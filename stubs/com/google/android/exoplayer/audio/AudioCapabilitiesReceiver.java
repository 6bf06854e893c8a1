/* Stand-in for ExoPlayer 1's audio capabilities receiver: the ExoPlayer 2 stand-in's, for 1.x listeners. */
package com.google.android.exoplayer.audio;

import android.content.Context;

public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver receiver;

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        receiver = new com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver(context,
                capabilities -> listener.onAudioCapabilitiesChanged(new AudioCapabilities()));
    }

    /**
     * Returns nothing here, unlike ExoPlayer 1, whose register returns the current capabilities.
     */
    public void register() {
        receiver.register();
    }

    public void unregister() {
        receiver.unregister();
    }
}
