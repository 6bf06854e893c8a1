/* Stand-in for ExoPlayer 2's audio output capabilities, which the stand-in does not tell apart. */
package com.google.android.exoplayer2.audio;

public final class AudioCapabilities {
}
