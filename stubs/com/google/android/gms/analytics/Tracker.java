/*
 * Stand-in for Google Analytics v4's tracker (com.google.android.gms.analytics.Tracker), a Google
 * service that is not rebuilt: each hit is written to the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
        Log.d("Analytics", hit.toString());
    }
}
