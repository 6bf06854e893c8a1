package com.altalin.contentdownloadplugin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.altalin.contentdownloadplugin.utils.NotificationProvider;

/**
 * Started by an alarm after the app's task was removed: resumes the download queue.
 */
public class ResumeDownloadService extends Service {

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, ResumeDownloadService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with getForegroundService from API 26, so it must show a notification at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DownloadService.setupDownloadChannel(this);
            NotificationProvider notification = new NotificationProvider.Builder(this, DownloadService.NOTIFICATION_CHANNEL).build();
            startForeground(notification.getNotificationId(), notification.getRawNotification());
        }
        DownloadService.resumeDownloadService(this);
        stopForeground(true);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
