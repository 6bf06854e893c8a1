package com.altalin.vrsecardboard;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.altalin.NetworkListeningInterface;
import com.altalin.contentdownloadplugin.ContentDownloader;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.models.within.Platform;
import com.altalin.unityvrstartup.WithinVRUtils;
import com.altalin.vrsecardboard.activities.ContentDetailActivity;
import com.altalin.vrsecardboard.activities.StartupActivity;
import com.altalin.vrsecardboard.managers.LifecycleHandler;
import com.altalin.vrsecardboard.services.SirenEventListener;
import com.altalin.vrsecardboard.util.VRSEUtil;
import com.bugsnag.android.Bugsnag;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OneSignal;

import java.util.HashMap;

import within.android.gdprutil.GDPRUtil;
import within.android.siren.SirenApi;

/**
 * The phone app's Application: sets up the content loader, downloads, analytics, connectivity
 * and crash reporting, and holds the analytics tracker.
 */
public class VRSEApplication extends Application {
    private static VRSEApplication instance;
    private boolean deeplinkEnabled = true;
    private Tracker analyticsTracker;

    public static VRSEApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Bugsnag.init(this);
        OneSignal.startInit(this).init();

        WithinContentLoader loader = new WithinContentLoader(this, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0, false);
        loader.setPlatform(WithinVRUtils.INSTANCE.getPlatform(this) == Platform.DAYDREAM ? Platform.DAYDREAM : Platform.CARDBOARD);
        ContentDownloader.setBaseIntent(ContentDetailActivity.getNotificationIntent(this));
        ContentDownloader.getInstance(this);

        // A stored consent choice starts analytics at once; otherwise StartupActivity does, once
        // it knows whether the user is in the EU.
        if (GDPRUtil.Companion.hasPreviouslyChosenConsentOption(this)) {
            enableTracking(true);
        }
        SirenDownloadListener.init();
        SirenEventListener.INSTANCE.init();

        NetworkListeningInterface.create(this).start();
        registerActivityLifecycleCallbacks(new LifecycleHandler(this));
    }

    /** Starts analytics; until the user's choice is stored, it is opted out by default or not. */
    public void enableTracking(boolean optOutByDefault) {
        SirenApi.Companion.init(this, null, R.xml.siren_config, optOutByDefault);
    }

    public SirenApi getTracker() {
        return SirenApi.Companion.getInstance();
    }

    /** The older app generation's Google Analytics tracker. */
    public synchronized Tracker getTracker(boolean daydream) {
        if (analyticsTracker == null) {
            analyticsTracker = new Tracker();
        }
        return analyticsTracker;
    }

    /** A new map each time: callers add their own properties to it. */
    public HashMap<String, String> getDefaultTrackerProperties(boolean daydream) {
        HashMap<String, String> properties = new HashMap<>();
        properties.put("daydream", String.valueOf(daydream));
        return properties;
    }

    public boolean isDaydreamHMD() {
        return VRSEUtil.usingDaydreamHMD(this);
    }

    public void setDeeplinkEnabled(boolean enabled) {
        deeplinkEnabled = enabled;
    }

    /** Relaunches the app in a new process, so that changed settings take effect. */
    public void restartApplication() {
        Intent intent = new Intent(this, StartupActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);
    }
}
