/*
 * Runs watch-page checks one at a time on a single background thread, keyed by content id.
 * validate replaces any pending check for the same id, and cancel drops one. Both use the pending
 * map under its own lock, and each task removes itself from the map under that same lock before it
 * reports.
 */
package com.altalin.vrsecardboard.util;

import android.util.SparseArray;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Checks in the background whether a content has a watch page on the web, the page that sharing
 * links to; a content without a short name has none.
 */
public class WebContentValidator {
    private static final String WATCH_URL = "https://content.example/watch/";

    public interface Listener {
        /** Called on a background thread. */
        void OnWebContentValidated(boolean hasWebContent);
    }

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final SparseArray<Future<?>> pending = new SparseArray<>();

    public static void validate(final Listener listener, final int contentId, final String shortName) {
        cancel(contentId);
        synchronized (pending) {
            // The lock is held across both submit and put, so the task cannot reach its own remove
            // before its future has been stored.
            pending.put(contentId, executor.submit(() -> {
                // A null short name gives false without any network call.
                boolean hasWebContent = shortName != null && pageExists(WATCH_URL + shortName);
                synchronized (pending) {
                    // cancel holds this lock while it interrupts the task, so a check cancelled
                    // before this point returns here without calling the listener.
                    if (Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    pending.remove(contentId);
                }
                // Called outside the lock, on the executor's single thread.
                listener.OnWebContentValidated(hasWebContent);
            }));
        }
    }

    public static void cancel(int contentId) {
        synchronized (pending) {
            Future<?> check = pending.get(contentId);
            if (check != null) {
                check.cancel(true);
                pending.remove(contentId);
            }
        }
    }

    private static boolean pageExists(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Only HTTP 200 counts as a page. Any other status, or an I/O failure, gives false.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
