/* Stand-in for ExoPlayer 2's audio capabilities of the output (see AudioCapabilitiesReceiver). */
package com.google.android.exoplayer2.audio;

public final class AudioCapabilities {
}
