/*
 * Turns a notification's cancel action into a NotificationCancelEvent on the default EventBus.
 * getLaunchIntent builds the intent that carries the content id, and onHandleIntent reads the id
 * back out on IntentService's worker thread.
 */
package com.altalin.vrsecardboard.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.altalin.vrsecardboard.events.NotificationCancelEvent;

import de.greenrobot.event.EventBus;

/**
 * Started by a download notification's cancel action: tells the download services to cancel the
 * content's download.
 */
public class CancelDownloadService extends IntentService {

    private static final String EXTRA_CONTENT_ID = "contentId";

    public static Intent getLaunchIntent(Context context, int contentId) {
        return new Intent(context, CancelDownloadService.class).putExtra(EXTRA_CONTENT_ID, contentId);
    }

    public CancelDownloadService() {
        super("CancelDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without the id extra, including a null intent redelivered by the system, post
        // nothing; since the extra is checked first, the -1 fallback is not reached.
        if (intent != null && intent.hasExtra(EXTRA_CONTENT_ID)) {
            EventBus.getDefault().post(new NotificationCancelEvent(intent.getIntExtra(EXTRA_CONTENT_ID, -1)));
        }
    }
}
