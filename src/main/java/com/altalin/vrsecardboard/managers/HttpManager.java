/*
 * Performs HTTP requests through one shared OkHttpClient owned by a lazily created singleton, plus
 * a plain HttpURLConnection file download. Every request built for the client carries one tag,
 * which is what cancelRequests cancels. downloadContentLinks picks a staging or normal URL from a
 * stored flag and passes the callback to the asynchronous loadUrl. grabCountryCode uses the
 * synchronous path and reads a response header.
 */
package com.altalin.vrsecardboard.managers;

import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.managers.StoreManager;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class HttpManager {

    private static final String TAG = "vrseHttp";

    private static HttpManager instance;

    /**
     * Creates the instance on first use and returns that same instance afterwards.
     */
    public static HttpManager getInstance() {
        if (null == instance) {
            instance = new HttpManager();
        }
        return instance;
    }

    private final OkHttpClient client = new OkHttpClient();

    public void loadUrl(String url, Callback callback) throws Exception {
        Request request = new Request.Builder().url(url).tag(TAG).build();
        // Sets a 3-second connect timeout on the shared client, so it also applies to later calls
        // from loadUrlSynchronous.
        client.setConnectTimeout(3, TimeUnit.SECONDS);
        // enqueue returns at once; the callback later receives the response or the failure.
        client.newCall(request).enqueue(callback);
    }

    /**
     * Blocks until the response arrives. A non-2xx response has its body closed and becomes an
     * IOException; on success the caller owns the response and its body.
     */
    public Response loadUrlSynchronous(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .tag(TAG)
                .build();
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.body().close();
            throw new IOException("Unexpected code " + response);
        }
        return response;
    }

    public void downloadContentLinks(Callback callback) throws Exception {
        // When the stored staging flag is true, the staging URL resource is used; otherwise the
        // flag defaults to false and the normal content-link URL is used.
        if (StoreManager.getBoolean(VRSEApplication.getInstance(), "staging", false)) {
            loadUrl(VRSEApplication.getInstance().getString(R.string.cms_staging_url), callback);
        } else {
            loadUrl(VRSEApplication.getInstance().getString(R.string.contentLink), callback);
        }
    }

    /**
     * Download to file using HttpURLConnection.
     * @param url
     * @param targetFile
     */
    public void downloadFile(String url, File targetFile) {
        SELogUtil.log("HttpManager : downloadFile : url=" + url);
        try {
            URL urlObject = new URL(url);
            HttpURLConnection httpURLConnection = (HttpURLConnection) urlObject.openConnection();
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.connect();
            SELogUtil.log("HttpManager : downloadFile : response=" + httpURLConnection.getResponseCode());
            // Only an HTTP 200 response is written, so other codes never create or change
            // targetFile. IOExceptions are printed and swallowed, so callers get no failure
            // signal, and a failure mid-copy can leave a partial file.
            if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
                byte[] buffer = new byte[1024];
                int cnt;
                InputStream inputStream = httpURLConnection.getInputStream();
                // Copies 1 KB at a time until read returns -1 at end of stream.
                while ((cnt = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, cnt);
                }
                fileOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void cancelRequests() {
        // Cancels queued and running calls that carry TAG, which covers every request this class
        // sends through the client.
        client.cancel(TAG);
    }

    /**
     * Grab the country code from the CDN.
     * @return the detected country code, or null if the request fails
     */
    public static String grabCountryCode() {
        String countryCode = null;
        try {
            Response response = HttpManager.getInstance().loadUrlSynchronous("https://cdn1.media.example");
            // header returns null when the response lacks this header, so a null result covers
            // both a missing header and a failed request.
            countryCode = response.header("X-Detected-Country");
        } catch (IOException e) {
            // country unknown
        }
        return countryCode;
    }
}
