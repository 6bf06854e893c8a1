/*
 * Each instance logs at debug, warn or error level under its own tag, which is either a given
 * string or a class's simple name, while the static log and logW use the fixed tag SELogUtil. For
 * example, d("load", "ok") logs "load : ok".
 */
package com.altalin;

import android.util.Log;
import android.text.TextUtils;

/**
 * Tag-prefixed logger over {@link android.util.Log}: the parts of a message are joined with " : ".
 */
public class SELogUtil {
    private static final String TAG = "SELogUtil";

    private final String tag;

    public SELogUtil(String tag) {
        this.tag = tag;
    }

    public SELogUtil(Class<?> clazz) {
        this(clazz.getSimpleName());
    }

    public void d(String... parts) {
        Log.d(tag, join(parts));
    }

    public void w(String... parts) {
        Log.w(tag, join(parts));
    }

    public void e(String... parts) {
        Log.e(tag, join(parts));
    }

    /**
     * Logs the single message together with the throwable's stack trace. e(Throwable, String...)
     * does the same with joined parts.
     */
    public void e(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public void e(Throwable throwable, String... parts) {
        Log.e(tag, join(parts), throwable);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logW(String message) {
        Log.w(TAG, message);
    }

    private static String join(String... parts) {
        return TextUtils.join(" : ", parts);
    }
}
