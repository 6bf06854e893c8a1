/*
 * Stand-in for ExoPlayer 1's DRM session manager of streams (see ExoPlayer). The stand-in decodes
 * nothing, so it opens no DRM session and makes no request of its callback.
 */
package com.google.android.exoplayer.drm;

public final class StreamingDrmSessionManager implements DrmSessionManager {

    public StreamingDrmSessionManager(MediaDrmCallback callback) {
    }
}
