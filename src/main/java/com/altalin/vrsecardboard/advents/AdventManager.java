/*
 * Holds advent details per content id for the whole process through a lazily created singleton.
 * `setAdventDetails` stores an entry and posts an `AdventDetailsUpdateEvent`, and the other
 * lookups read from the same `SparseArray`. Expiry is decided by parsing the start time, adding
 * the playback period and comparing the result with the current time. `getInstance` registers the
 * instance on the default `EventBus`. `destroyInstance` unregisters it and drops it, so the next
 * `getInstance` starts with no details.
 */
package com.altalin.vrsecardboard.advents;

import android.content.Context;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.utils.ContentDateUtil;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Keeps the advent details of content, keyed by content id.
 */

public class AdventManager {
    private static final SELogUtil log = new SELogUtil(AdventManager.class.getSimpleName());
    private SparseArray<AdventDetails> adventDetails;
    private static AdventManager instance;

    public static AdventManager getInstance() {
        if(instance == null) {
            instance = new AdventManager();
            // Registration lets `onEvent` receive posted `RegisterFirebaseAdvent` events; as shown
            // it only logs them.
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    public static void destroyInstance() {
        if(instance != null) {
            EventBus.getDefault().unregister(instance);
            instance = null;
        }
    }

    public AdventManager() {
        adventDetails = new SparseArray<>();
    }

    public void setupFirebase(Context context) {
    }

    public void onEvent(RegisterFirebaseAdvent registerFirebaseAdvent) {
        log.d("onEvent", "registerFirebaseAdvent");
    }


    public void setAdventDetails(int contentId, AdventDetails details) {
        // A second put for the same id replaces the earlier details.
        adventDetails.put(contentId, details);
        // Posted after storing, so a subscriber that looks the id up again gets the new value.
        EventBus.getDefault().post(new AdventDetailsUpdateEvent(contentId, details));
    }

    public AdventDetails getAdventDetails(int contentId) {
        return adventDetails.get(contentId);
    }

    /**
     * Static, so it goes through the singleton and creates it if none exists yet.
     */
    public static boolean isEncrypted(int contentId) {
        AdventDetails adventDetails = AdventManager.getInstance().getAdventDetails(contentId);
        return adventDetails != null && adventDetails.encrypted;
    }

    public boolean isAdvent(int contentId) {
        AdventDetails adventDetails = AdventManager.getInstance().getAdventDetails(contentId);
        return adventDetails != null;
    }

    public boolean isAdventExpired(int contentId) {
        AdventDetails adventDetails = getAdventDetails(contentId);
        if(adventDetails == null) { //non advent content is never expired
            return false;
        }
        Calendar contentStartTime = getStartTimeCal(adventDetails);
        if(contentStartTime != null) {
            // Example: a start time of 10:00 with a period of 3600000 ms gives 11:00, and the
            // content counts as expired once the current time is past 11:00.
            contentStartTime.add(Calendar.MILLISECOND, adventDetails.playback_period_duration_millis);
            return contentStartTime.before(Calendar.getInstance());
        }
        // A start time that fails to parse is treated as not expired.
        return false;
    }

    private Calendar getStartTimeCal(AdventDetails adventDetails) {
        Calendar contentStartTime = Calendar.getInstance();
        SimpleDateFormat adventDateFormat = getAdventDateFormat();
        try {
            contentStartTime.setTime(adventDateFormat.parse(adventDetails.start_time));
        } catch (ParseException e) {
            // A `ParseException` yields `null`, which the caller reads as "no known start".
            return null;
        }
        return contentStartTime;
    }


    @NonNull
    public static SimpleDateFormat getAdventDateFormat() {
        return ContentDateUtil.getContentDateFormat();
    }

}
