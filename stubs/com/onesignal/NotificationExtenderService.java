/*
 * Stand-in for OneSignal 3.x's NotificationExtenderService: the service that OneSignal asks, for
 * each push received, whether to display it. No push arrives here (see OneSignal).
 */
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class NotificationExtenderService extends Service {

    /** Returns true to keep the notification from being displayed. */
    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
