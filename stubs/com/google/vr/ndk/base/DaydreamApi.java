/*
 * Stand-in for the Google VR Daydream API (com.google.vr.ndk.base.DaydreamApi). There is no
 * Daydream headset here: an intent launched "in VR" is started as an ordinary activity.
 */
package com.google.vr.ndk.base;

import android.content.Context;
import android.content.Intent;

public class DaydreamApi {
    private Context context;

    private DaydreamApi(Context context) {
        this.context = context;
    }

    public static DaydreamApi create(Context context) {
        return new DaydreamApi(context);
    }

    public static Intent setupVrIntent(Intent intent) {
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public void launchInVr(Intent intent) {
        context.startActivity(intent);
    }

    public void close() {
        context = null;
    }
}
