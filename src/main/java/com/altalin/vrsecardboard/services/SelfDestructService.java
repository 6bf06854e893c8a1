/*
 * Schedules and clears a one-shot alarm that starts this IntentService with a content id. When the
 * alarm fires, the service only posts a SelfDestructEvent carrying that id on the default
 * EventBus; deletion is a separate static deleteContent call. updateAlarm works out the delay from
 * an advent's start time plus its playback period and passes it to setSelfDestructAlarm. Every
 * alarm here uses the same component and request code 0, so all calls share one PendingIntent.
 */
package com.altalin.vrsecardboard.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.models.within.Content;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.advents.AdventDetails;
import com.altalin.vrsecardboard.advents.AdventManager;
import com.altalin.vrsecardboard.events.SelfDestructEvent;

import de.greenrobot.event.EventBus;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class SelfDestructService extends IntentService {

    private final static SELogUtil log = new SELogUtil(SelfDestructService.class.getSimpleName());

    public SelfDestructService() {
        super("SelfDestructService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra gives -1, and that value is still posted as the event id.
        final int contentId = intent.getIntExtra("content", -1);
        Log.d("onHandleIntent", String.valueOf(contentId));
        EventBus.getDefault().post(new SelfDestructEvent(contentId));
    }

    public static void deleteContent(int contentId) {
        Log.d("deleteContent", String.valueOf(contentId));
        WithinContentLoader.getInstance().deleteContent(contentId);
    }

    public static void setSelfDestructAlarm(int contentV1Id, long millis, Context context) {
        Intent intent = new Intent(context, SelfDestructService.class);
        intent.putExtra("content", contentV1Id);
        // Extras do not count when Android matches PendingIntents, so FLAG_UPDATE_CURRENT rewrites
        // the id in the one shared PendingIntent, and setExact then replaces any earlier alarm
        // instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device; millis 60000 fires one
        // minute after this call.
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + millis, pendingIntent);
    }

    public static void updateAlarm(int contentId, AdventDetails adventUpdate){
        if (adventUpdate == null){
            return;
        }
       String startTime = adventUpdate.start_time;
       int playPeriodLength = adventUpdate.playback_period_duration_millis;
       Calendar startTimeCal = Calendar.getInstance();
       Calendar endTimeCal = Calendar.getInstance();
        // If parsing fails, both calendars keep their creation time, which is already past at the
        // check below, so no alarm is set.
        try {
            DateFormat adventFormat = AdventManager.getAdventDateFormat();
            Date startDateTime = adventFormat.parse(startTime);

            startTimeCal.setTime(startDateTime);
            endTimeCal.setTime(startDateTime);

            endTimeCal.add(Calendar.MILLISECOND, playPeriodLength);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        if (endTimeCal.after(Calendar.getInstance())) {
            // End is after now here, so delta is positive: start 10:00, period 3600000 ms and now
            // 10:30 give 1800000 ms.
            long delta = Math.abs(endTimeCal.getTimeInMillis() - Calendar.getInstance().getTimeInMillis());
            WithinContentLinkV1 content = WithinContentLoader.getInstance()
                    .getOnlineContent(contentId);
            if (content != null) {
                SelfDestructService.setSelfDestructAlarm(content.getId(), delta, VRSEApplication.getInstance().getApplicationContext());
            }
        }

    }


    public static void cancelSelfDestructAlarm(final Content content, Context context) {
        Intent intent = new Intent(context, SelfDestructService.class);
        intent.putExtra("content", content.getId());
        // FLAG_CANCEL_CURRENT cancels the existing shared PendingIntent; extras are ignored in
        // matching, so the content id does not narrow which one.
        PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
