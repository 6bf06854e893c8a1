/*
 * Turns a launch intent's data URI into ObserverLaunchData. getObserverData parses watch links.
 * getObserverDataAsync tries that first, then the web player form, and reports the result through
 * exactly one Callback method.
 */
package com.altalin.contentdownloadplugin.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.altalin.contentdownloadplugin.models.ObserverLaunchData;

import java.util.List;

/**
 * Reads the content a launch link points at. ".../watch/[daydream/|gearvr/]id/<id>" opens the
 * content in the app; a web player link ".../embed/?id=<id>" stays on the web.
 */
public class ObserverLaunchUtil {

    public interface Callback {
        void onSuccess(ObserverLaunchData data);

        void onFailed();

        void onWebOnly(ObserverLaunchData data);
    }

    /**
     * The watch link's data, or null when the intent carries none.
     */
    public static ObserverLaunchData getObserverData(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        // lastIndexOf uses the final "id" segment. For example, "/watch/gearvr/id/12" splits into
        // [watch, gearvr, id, 12], so idIndex is 2 and the id is 12.
        int idIndex = segments.lastIndexOf("id");
        // "watch" may appear anywhere in the path, but "id" must have a segment after it.
        if (!segments.contains("watch") || idIndex < 0 || idIndex + 1 >= segments.size()) {
            return null;
        }
        try {
            int id = Integer.parseInt(segments.get(idIndex + 1));
            // The daydream flag is true when any path segment is "daydream".
            return new ObserverLaunchData(id, segments.contains("daydream"), uri.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Answers on the main thread, after the caller returns.
     */
    public static void getObserverDataAsync(final Intent intent, final Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            ObserverLaunchData data = getObserverData(intent);
            // The web form is tried only when the watch form fails, so a link matching both is
            // treated as a watch link.
            ObserverLaunchData webData = data == null ? getWebPlayerData(intent) : null;
            if (data != null) {
                callback.onSuccess(data);
            } else if (webData != null) {
                callback.onWebOnly(webData);
            } else {
                callback.onFailed();
            }
        });
    }

    private static ObserverLaunchData getWebPlayerData(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        // For example, "/embed/?id=7" gives id 7 with the daydream flag false. A non-numeric id
        // gives null.
        if (uri == null || !uri.getPathSegments().contains("embed") || uri.getQueryParameter("id") == null) {
            return null;
        }
        try {
            return new ObserverLaunchData(Integer.parseInt(uri.getQueryParameter("id")), false, uri.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
