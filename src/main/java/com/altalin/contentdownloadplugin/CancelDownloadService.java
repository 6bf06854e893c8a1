/*
 * getLaunchIntent packs a content id and a foreground flag. On start, the service goes foreground
 * first if the flag asks for it, has DownloadService cancel that content, then removes the
 * notification and stops itself, so each start does one cancel and ends.
 */
package com.altalin.contentdownloadplugin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.altalin.contentdownloadplugin.utils.NotificationProvider;

/**
 * The download notification's cancel action: cancels that content's download.
 */
public class CancelDownloadService extends Service {
    private static final String EXTRA_CONTENT_ID = "CancelDownloadService.contentId";
    private static final String EXTRA_FOREGROUND = "CancelDownloadService.foreground";

    /**
     * useForegroundService must be true exactly when the intent is started as a foreground
     * service, or the required notification is missing or shown needlessly.
     */
    public static Intent getLaunchIntent(Context context, int contentId, boolean useForegroundService) {
        return new Intent(context, CancelDownloadService.class)
                .putExtra(EXTRA_CONTENT_ID, contentId)
                .putExtra(EXTRA_FOREGROUND, useForegroundService);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with getForegroundService, so it must show a notification at once.
        if (intent != null && intent.getBooleanExtra(EXTRA_FOREGROUND, false)) {
            NotificationProvider notification = new NotificationProvider.Builder(this, DownloadService.NOTIFICATION_CHANNEL).build();
            startForeground(notification.getNotificationId(), notification.getRawNotification());
        }
        if (intent != null && intent.hasExtra(EXTRA_CONTENT_ID)) {
            // The -1 default cannot be used here, because hasExtra was checked first.
            DownloadService.cancelDownloadService(this, intent.getIntExtra(EXTRA_CONTENT_ID, -1));
        }
        stopForeground(true);
        stopSelf();
        // START_NOT_STICKY means the system does not recreate the service after killing it, so a
        // cancel is never replayed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
