/*
 * Helpers that move content between disk, the network, JSON and intents. Every member is static
 * except writeContentLocal, which is reached through an instance from with(). writeContentLocal
 * and cacheWithinContentLink serialize with Jackson, one to the content's JSON file and one to
 * shared preferences. getContent reads back what an intent carries under the two key constants.
 * hasContent narrows a clip's videos to a platform, then asks VideoHelper for a download and a
 * stream and checks the device model with CapabilityChecker.
 */
package com.altalin.contentdownloadplugin.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.CapabilityChecker;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.managers.HttpManager;
import com.altalin.contentdownloadplugin.models.ContentLocationFields;
import com.altalin.contentdownloadplugin.models.PlatformPackageNames;
import com.altalin.contentdownloadplugin.models.within.Camera;
import com.altalin.contentdownloadplugin.models.within.Content;
import com.altalin.contentdownloadplugin.models.within.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.Platform;
import com.altalin.contentdownloadplugin.models.within.VideoType;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Video;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Videos;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import okhttp3.Request;
import okhttp3.Response;

/**
 * File, url, JSON and intent helpers for content.
 */
public class ContentUtil {

    /**
     * Intent extra keys read by getContent, one for online content and one for downloaded content.
     */
    public static final String KEY_CONTENT_LINK = "content_link";
    /**
     * When an intent has both extras, the one under this key is returned.
     */
    public static final String KEY_CONTENT_LOCAL = "content_local";

    /**
     * Returns a new instance on each call. Its only use is to reach writeContentLocal.
     */
    public static ContentUtil with(Context context) {
        return new ContentUtil();
    }

    /**
     * Writes the content to its JSON file, with its path relative to that file's folder.
     */
    public boolean writeContentLocal(ContentLocal local) {
        // Keeps the absolute path so the finally block can restore it. The caller's object ends
        // unchanged whether the write succeeds or fails.
        String path = local.getPath();
        try {
            if (path != null) {
                // Only the last segment is stored; for example, "/sdcard/films/12/12.mp4" is
                // written as "12.mp4".
                local.setPath(new File(path).getName());
            }
            new ObjectMapper().writer(new DefaultPrettyPrinter()).writeValue(new File(local.getJsonPath()), local);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            local.setPath(path);
        }
    }

    /**
     * The last path segment of the url, without query or fragment.
     */
    public static String getFileNameFromURL(String url) {
        if (url == null) {
            return null;
        }
        String name = url.replaceAll("[?#].*$", "");
        // With no slash, lastIndexOf gives -1 and the whole string is returned. A trailing slash
        // gives an empty name.
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public static File getContentFileFromUrl(File directory, String url) {
        return new File(directory, getFileNameFromURL(url));
    }

    /**
     * The length the server gives for the url, or -1 when it gives none.
     */
    public static long getContentSize(String url) {
        // A HEAD request returns only headers, so nothing of the file is downloaded. The
        // try-with-resources block closes the response.
        try (Response response = HttpManager.getInstance().getClient()
                .newCall(new Request.Builder().url(url).head().build()).execute()) {
            String length = response.header("Content-Length");
            // A non-success status or a missing header gives -1. A non-numeric header throws
            // NumberFormatException, and a malformed url makes the builder throw; both are
            // RuntimeExceptions and also give -1.
            return response.isSuccessful() && length != null ? Long.parseLong(length) : -1;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    public static String getLocationForContent(Content content, Platform platform) {
        if (!(content instanceof ContentLocal)) {
            return ContentLocationFields.ONLINE;
        }
        ContentLocal local = (ContentLocal) content;
        // A null JSON path is treated as empty, so neither folder check matches.
        String jsonPath = local.getJsonPath() == null ? "" : local.getJsonPath();
        // Sideloading is checked before the folder checks, so sideloaded content is always
        // reported as sideloaded.
        if (local.isSideloaded()) {
            return ContentLocationFields.SIDELOADED;
        } else if (platform == Platform.CARDBOARD && jsonPath.contains("/" + PlatformPackageNames.GEARVR + "/")) {
            return ContentLocationFields.GEARVR_EXTERNAL;
        } else if (platform != Platform.CARDBOARD && jsonPath.contains("/" + PlatformPackageNames.CARDBOARD + "/")) {
            return ContentLocationFields.CARDBOARD_EXTERNAL;
        }
        return ContentLocationFields.LOCAL;
    }

    /**
     * The version of the local video, or null when the content is not local.
     */
    public static String getContentVersionInfoAsString(ContentLocal local) {
        if (local == null || local.getCameras() == null || local.getCameras().isEmpty()) {
            return null;
        }
        // Only the first camera's version is reported.
        return String.valueOf(local.getCameras().get(0).getVersion());
    }

    /**
     * Whether the device can download and stream the clip. With a platform, only the videos made
     * for it count.
     */
    public static Pair<Boolean, Boolean> hasContent(Context context, WithinContentLinkV1 link, Platform platform) {
        Videos videos = link.getCameras();
        // Without a platform, every video counts.
        if (videos != null && platform != null) {
            ArrayList<Video> forPlatform = new ArrayList<>();
            for (Video video : videos.getVideos()) {
                // A video with no platform code is kept for every platform. The filtered list goes
                // into a new Videos object, so the link's own videos are not modified.
                if (video.getPlatformCode() == null || Objects.equals(video.getPlatformCode(), platform.getCMSCode())) {
                    forPlatform.add(video);
                }
            }
            videos = new Videos(forPlatform);
        }
        // A null resolution asks VideoHelper for the largest progressive rendition. A download is
        // offered only when that rendition exists and the device model passes the download check.
        boolean download = VideoHelper.getVideoDownload(videos, link.getAudio(), null, VideoType.PROGRESSIVE, 30.0) != null
                && CapabilityChecker.TestCanDownload(Build.MODEL);
        // Streaming is looked up in stereo (mono false) and also depends on the model check.
        boolean stream = VideoHelper.getStreaming(videos, link.getAudio(), false) != null
                && CapabilityChecker.TestCanStream(Build.MODEL);
        return new Pair<>(download, stream);
    }

    public static boolean isFile(String path) {
        // A null path, a missing path and a directory all give false.
        return path != null && new File(path).isFile();
    }

    public static String readFile(String path) {
        return readFile(new File(path));
    }

    /**
     * The file's text, or null when it cannot be read.
     */
    public static String readFile(File file) {
        try {
            // Reads the whole file into memory and decodes it as UTF-8.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Local content for the clip, kept at path and played with the given camera.
     */
    public static ContentLocal createContentLocal(Context context, WithinContentLinkV1 link, String path, Camera camera) {
        ContentLocal local = new ContentLocal();
        // copyTo runs first, so the path and cameras set after it replace whatever it copied.
        link.copyTo(local);
        local.setPath(path);
        // singletonList is immutable, so it is wrapped in an ArrayList that later code can change.
        local.setCameras(new ArrayList<>(Collections.singletonList(camera)));
        return local;
    }

    /**
     * The content id at the end of a watch link, e.g. "12" for ".../watch/gearvr/id/12".
     */
    public static String getContentDescriptorFromDeeplink(String deeplink) {
        // One trailing slash is dropped first, so ".../id/12/" still gives "12" and not an empty
        // string.
        return getFileNameFromURL(deeplink.endsWith("/") ? deeplink.substring(0, deeplink.length() - 1) : deeplink);
    }

    /**
     * The content an intent carries, local content first.
     */
    public static Content getContent(Intent intent) {
        Object content = intent.getSerializableExtra(KEY_CONTENT_LOCAL);
        if (content == null) {
            content = intent.getSerializableExtra(KEY_CONTENT_LINK);
        }
        return (Content) content;
    }

    /**
     * Keeps the clip where the content loader's constructor reads it, so it can be played offline.
     */
    public static void cacheWithinContentLink(Context context, WithinContentLinkV1 link) {
        try {
            // apply writes in the background and replaces any clip cached before. If serialization
            // fails, the previous value stays.
            context.getSharedPreferences(WithinContentLoader.CACHED_CONTENT_PREF_FILE, Context.MODE_PRIVATE).edit()
                    .putString(WithinContentLoader.CACHED_CONTENT_PREF, new ObjectMapper().writeValueAsString(link))
                    .apply();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    public static Object getTrackerIdentifier(Content content) {
        // The string id is preferred. Otherwise the id from getId is returned, so callers get
        // either kind as an Object.
        return content.getStringId() != null ? content.getStringId() : content.getId();
    }
}
