/* Stand-in for ExoPlayer 2's framework media crypto (see DrmSessionManager). */
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto {
}
