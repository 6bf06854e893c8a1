/*
 * Stand-in for Crittercism 5.x (com.crittercism.app.Crittercism), a crash and performance
 * reporting service that is not rebuilt: exceptions and transactions are written to the log.
 */
package com.crittercism.app;

import android.util.Log;

public class Crittercism {
    private static final String TAG = "Crittercism";

    public static void logHandledException(Throwable exception) {
        Log.w(TAG, "handled exception", exception);
    }

    public static void beginTransaction(String name) {
        Log.d(TAG, "begin " + name);
    }

    public static void endTransaction(String name) {
        Log.d(TAG, "end " + name);
    }

    public static void failTransaction(String name) {
        Log.d(TAG, "fail " + name);
    }
}
