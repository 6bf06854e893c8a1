/*
 * Keeps a single OkHttpClient, with a 15 second connect and 30 second read timeout, behind a
 * lazily created singleton, and offers several ways to fetch a url: in the background with a
 * callback, blocking with an error on a failed status, parsed as a CMS envelope, as a raw
 * status-and-text packet, or written to a file. fetchCMS, fetch and downloadFile close their
 * responses; loadUrlSynchronous hands an open one to its caller.
 */
package com.altalin.contentdownloadplugin.managers;

import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.CMSResponse;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WebPacket;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Shares one OkHttpClient for the CMS, downloads and file fetches.
 */
public class HttpManager {

    private static HttpManager instance;

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Synchronized so that two threads making the first call still end up sharing one instance and
     * one connection pool.
     */
    public static synchronized HttpManager getInstance() {
        if (null == instance) {
            instance = new HttpManager();
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * Fetches in the background and answers the callback there.
     */
    public void loadUrl(String url, Callback callback) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    public Response loadUrlSynchronous(String url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        // On a failed status the response is closed before throwing, which releases its
        // connection; on success the caller owns the response and must close it, as downloadFile
        // does.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }
        return response;
    }

    /**
     * The CMS envelope of a successful response; null for any other status.
     */
    public CMSResponse fetchCMS(String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            // A failed status or a missing body gives null, so an IOException here comes only from
            // the network or from reading the body.
            if (!response.isSuccessful() || body == null) {
                return null;
            }
            CMSResponse cmsResponse = CMSResponse.deserialize(body.string());
            cmsResponse.url = url;
            return cmsResponse;
        }
    }

    /**
     * The status and text of any response; a failed request gives a packet marked IO_EXCEPTION.
     */
    public WebPacket fetch(String url) {
        WebPacket packet = new WebPacket();
        packet.url = url;
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            packet.status_code = response.code();
            // The body is read even for a failed status, so the server's error text reaches the
            // packet.
            packet.text = response.body() != null ? response.body().string() : null;
            if (!response.isSuccessful()) {
                packet.isError = true;
                packet.errorType = WebPacket.ErrorType.WRONG_CODE;
            }
        } catch (IOException e) {
            packet.isError = true;
            packet.errorType = WebPacket.ErrorType.IO_EXCEPTION;
        }
        return packet;
    }

    /**
     * Writes the body of a 200 response to targetFile; failures are logged and leave no file.
     */
    public void downloadFile(String url, File targetFile) {
        SELogUtil.log("HttpManager : downloadFile : url=" + url);
        try (Response response = loadUrlSynchronous(url); InputStream in = response.body().byteStream()) {
            // The body is copied to "<target>.part" and only then moved over targetFile, so
            // targetFile is replaced only once the whole body has been written.
            File part = new File(targetFile.getPath() + ".part");
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(part.toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
