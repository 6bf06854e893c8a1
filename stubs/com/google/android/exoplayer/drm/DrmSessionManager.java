/* Stand-in for ExoPlayer 1's DRM session manager (see ExoPlayer). */
package com.google.android.exoplayer.drm;

public interface DrmSessionManager {
}
