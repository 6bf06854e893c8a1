/*
 * Stand-in for OneSignal 3.x's entry point (com.onesignal.OneSignal), a push service that is not
 * rebuilt: starting it is written to the log, and no push arrives here, so OneSignal has posted no
 * notification to clear.
 */
package com.onesignal;

import android.content.Context;
import android.util.Log;

public class OneSignal {
    private static final String TAG = "OneSignal";

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    public static void clearOneSignalNotifications() {
    }

    public static class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public void init() {
            Log.i(TAG, "started for " + context.getPackageName());
        }
    }
}
