/* Stand-in for ExoPlayer 2's DRM session manager; the stand-in plays no protected media. */
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager<T> {
}
