/*
 * Sends a stream's DRM provisioning and key requests to the URL that each request names, as a raw
 * POST, and returns the response body to ExoPlayer. Key requests get the content id added as a
 * query parameter. Both kinds of request share the one blocking post helper, so they must be
 * called off the main thread.
 */
package com.altalin.vrsecardboard.renderers;

import android.media.MediaDrm;

import com.google.android.exoplayer.drm.MediaDrmCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Takes a stream's DRM requests to the licence server that the request names, by POST; key
 * requests say which content they are for.
 */
public class WidevineTestMediaDrmCallback implements MediaDrmCallback {

    private final String contentId;

    public WidevineTestMediaDrmCallback(String contentId) {
        this.contentId = contentId;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException {
        return post(request.getDefaultUrl(), request.getData());
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException {
        String url = request.getDefaultUrl();
        // The separator depends on whether the URL already has a query: ".../license" becomes
        // ".../license?content_id=ID" and ".../license?a=1" becomes
        // ".../license?a=1&content_id=ID".
        return post(url + (url.contains("?") ? "&" : "?") + "content_id=" + contentId, request.getData());
    }

    private static byte[] post(String url, byte[] data) throws IOException {
        // One connection is used per request and dropped in the finally block, even when writing
        // or reading fails.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            // An HTTP error status makes getInputStream throw IOException, which goes back to the
            // caller instead of returning an error body.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads in 4096-byte chunks until the end of the stream, so the whole response is
                // held in memory.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    response.write(buffer, 0, count);
                }
                return response.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
