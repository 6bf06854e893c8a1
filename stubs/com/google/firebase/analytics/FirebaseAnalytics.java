/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), a Google
 * service that is not rebuilt: events and user properties are written to the log, and nothing is
 * sent while collection is off.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;
    private volatile boolean enabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (enabled) Log.d(TAG, "event " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        if (enabled) Log.d(TAG, "user property " + name + "=" + value);
    }

    public void setUserId(String id) {
        if (enabled) Log.d(TAG, "user id " + id);
    }
}
