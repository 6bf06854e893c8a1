/*
 * Stand-in for the Google VR SDK's Android helpers (com.google.vr.sdk.base.AndroidCompat). The
 * system's VR mode needs a VR listener service, which this app does not have, so it is left as it
 * is; sustained performance mode is the window's own.
 */
package com.google.vr.sdk.base;

import android.app.Activity;

public class AndroidCompat {
    public static void setVrModeEnabled(Activity activity, boolean enabled) {
    }

    public static void setSustainedPerformanceMode(Activity activity, boolean enabled) {
        activity.getWindow().setSustainedPerformanceMode(enabled);
    }
}
