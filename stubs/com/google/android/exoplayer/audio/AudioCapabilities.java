/* Stand-in for ExoPlayer 1's audio output capabilities: whether an HDMI audio output is plugged in. */
package com.google.android.exoplayer.audio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public final class AudioCapabilities {
    public final boolean hdmiPlugged;

    AudioCapabilities(Intent hdmiAudioPlug) {
        hdmiPlugged = hdmiAudioPlug != null && hdmiAudioPlug.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1;
    }

    public static AudioCapabilities getCapabilities(Context context) {
        return new AudioCapabilities(context.registerReceiver(null, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG)));
    }
}
