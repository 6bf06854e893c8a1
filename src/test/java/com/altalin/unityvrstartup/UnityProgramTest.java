/*
 * Tests the program's Android side under Robolectric, with OculusApplication as the application,
 * against ReplacementCms: catalogue loading and deeplinks through WithinContentLoader, the splash,
 * restart and 2D launch, the analytics job on pause, the EU check, update dialogs and the
 * permission dialog. newProcess resets the loader's statics and reruns onCreate before each test,
 * and endLoading waits after it while a load is still marked running. Calls that end the process
 * go through withoutExit, which turns the exit into an exception.
 */
package com.altalin.unityvrstartup;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PersistableBundle;
import android.view.View;

import cms.CmsServer;

import com.altalin.contentdownloadplugin.ReplacementCms;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.models.within.Platform;
import com.altalin.contentdownloadplugin.utils.AppVersionChecker;
import com.google.vr.sdk.samples.permissions.PermissionsDialogActivity;
import com.google.vr.sdk.samples.permissions.PermissionsFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import within.android.gdprutil.GDPRResultsListener;
import within.android.gdprutil.GDPRUtilUnityWrapper;

/**
 * The Unity program's Android side as the Gear VR (and Daydream) build starts it, against the
 * replacement CMS; the engine is its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OculusApplication.class)
public class UnityProgramTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every content update the loader reports during a test, in order; tests take the
     * first one through ReplacementCms.await.
     */
    private final BlockingQueue<String> catalogue = new LinkedBlockingQueue<>();

    @Before
    public void newProcess() throws Exception {
        // The server is started before each test but stopped only once, after all of them.
        ReplacementCms.start();
        // the statics of an earlier test's process are gone, and the application starts again
        WithinContentLoader.isActive = false;
        WithinContentLoader.deeplinkData = null;
        // endLoading waits while this value is -1; each test starts it from -2 before onCreate
        // runs again.
        WithinContentLoader.isDataFullyLoaded.set(-2);
        app.onCreate();
        // The listener goes on whatever instance getInstance returns after onCreate, and the first
        // test checks that the activity's start keeps that same instance.
        WithinContentLoader.getInstance().addListener(new WithinContentLoader.DeserializeCallback() {
            @Override
            public void onContentUpdated(String content) {
                catalogue.add(content);
            }

            @Override
            public void onConfigurationUpdated(String configuration) {
            }
        });
    }

    @After
    public void endLoading() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Waits at most 20 seconds, idling the main looper so the callbacks that finish the load
        // can run; it returns at once when the value is not -1.
        while (WithinContentLoader.isDataFullyLoaded.get() == -1 && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @AfterClass
    public static void stopCms() {
        ReplacementCms.stop();
    }

    private GearVrUnityPlayerActivity startGearVr(Intent intent) {
        return Robolectric.buildActivity(GearVrUnityPlayerActivity.class, intent).setup().get();
    }

    /**
     * Runs a call that ends the process (here, what Unity asks for), with exit refused.
     */
    public static void withoutExit(ThrowingRunnable call) {
        // The empty checkPermission lets every permission check pass, including the
        // setSecurityManager(null) in finally, while checkExit turns System.exit into a
        // SecurityException carrying the status. assertThrows then requires the call to reach
        // exit: a call that returns normally, or that throws anything else, fails the test.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            assertThrows(SecurityException.class, call);
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void gearVrStartUsesTheApplicationsLoaderAndLoadsTheCatalogue() throws Exception {
        WithinContentLoader loader = WithinContentLoader.getInstance();
        // The loader is taken before the activity starts, so assertSame below shows the start
        // reused it.
        startGearVr(null);

        String content = ReplacementCms.await(catalogue);
        assertNotNull(content);
        assertTrue(content.contains("\"Northern Lights\""));
        assertSame(loader, WithinContentLoader.getInstance());
        assertEquals(Platform.GEARVR, loader.getPlatform());
    }

    @Test
    public void launchWithAWatchLinkInjectsItsContent() throws Exception {
        // 103 is listed for Cardboard only: only the link brings it in
        Uri link = Uri.parse("https://vrapp.example/watch/gearvr/id/103");
        GearVrUnityPlayerActivity unity = startGearVr(new Intent(Intent.ACTION_VIEW, link, app, GearVrUnityPlayerActivity.class));

        String content = ReplacementCms.await(catalogue);
        assertTrue(content, content.contains("\"Deep Sea\""));
        assertEquals(link.toString(), unity.getDeeplinkData());
    }

    @Test
    public void listedDeviceShowsTheSplashUntilUnityHidesIt() {
        // The model and the clip's 6000 ms media info are set before the activity is built, so its
        // creation sees that model and a playable clip.
        ShadowBuild.setModel("Quest");
        Uri clip = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.output_stereo);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, clip), new ShadowMediaPlayer.MediaInfo(6000, 0));
        GearVrUnityPlayerActivity unity = startGearVr(null);
        View splash = unity.findViewById(R.id.splash_layout);
        View player = unity.findViewById(R.id.unity_player_layout);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // Until it is hidden, the splash is visible and the Unity player layout is drawn at zero
        // width through scaleX 0.
        assertEquals(0f, player.getScaleX(), 0f);

        unity.hideSplash();
        // Moves the main looper's clock on 2 seconds so what hideSplash left queued within that
        // time runs; after that, splash and fader are gone and the player is at full scale.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.GONE, unity.findViewById(R.id.fader).getVisibility());
        assertEquals(1f, player.getScaleX(), 0f);
    }

    @Test
    public void restartUnitySchedulesTheRelaunch() {
        GearVrUnityPlayerActivity unity = startGearVr(null);
        // restartUnity must end in exit, and the relaunch it leaves behind is read from the alarm
        // it scheduled.
        withoutExit(unity::restartUnity);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The alarm is RTC and due no later than 10 ms from now, and its PendingIntent reopens
        // GearVrUnityPlayerActivity with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 10);
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(GearVrUnityPlayerActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void launch2DStartsThePhoneAppsList() {
        DaydreamVRUnityPlayerActivity unity = Robolectric.buildActivity(DaydreamVRUnityPlayerActivity.class).setup().get();
        // launch2D must exit too, after it starts SelectContentActivity (named by class name only)
        // and finishes the activity.
        withoutExit(unity::launch2D);

        Intent list = shadowOf(unity).getNextStartedActivity();
        assertEquals("com.altalin.vrsecardboard.activities.SelectContentActivity", list.getComponent().getClassName());
        assertTrue(unity.isFinishing());
    }

    @Test
    public void pauseRunsThePendingAnalyticsJobAtOnce() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("action", "upload");
        // Sets up a pending job with id 7 for the measurement service, with one hour of minimum
        // latency and an upload action in its extras.
        scheduler.schedule(new JobInfo.Builder(7, new ComponentName(app, "com.google.android.gms.measurement.AppMeasurementJobService"))
                .setMinimumLatency(TimeUnit.HOURS.toMillis(1)).setExtras(extras).build());

        Robolectric.buildActivity(GearVrUnityPlayerActivity.class).setup().pause();

        assertEquals(1, scheduler.getAllPendingJobs().size());
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(7, job.getId());
        // After the pause there is still a single job with id 7, so the pause replaced the job
        // rather than adding one; its minimum latency and deadline are both 1 ms, and its extras
        // are kept.
        assertEquals(1, job.getMinLatencyMillis());
        assertEquals(1, job.getMaxExecutionDelayMillis());
        assertEquals("upload", job.getExtras().getString("action"));
    }

    @Test
    public void gdprWrapperAnswersThroughItsListener() throws Exception {
        startGearVr(null);
        BlockingQueue<String> answers = new LinkedBlockingQueue<>();
        // as Unity asks, with the context of the activity that hosts it; the replacement server says "not in the EU"
        GDPRUtilUnityWrapper.checkForEU(false, new GDPRResultsListener() {
            @Override
            public void onCheckComplete(boolean isEuUser) {
                answers.add("in EU " + isEuUser);
            }

            @Override
            public void onError() {
                answers.add("error");
            }
        });

        // The first answer the listener queued must be onCheckComplete with false.
        assertEquals("in EU false", ReplacementCms.await(answers));
        // the check stores its "not in the EU" result after it has answered
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 seconds before asserting, so a result that is never stored fails here.
        while (!GDPRUtilUnityWrapper.safeToUseAnalyticsIfError() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(GDPRUtilUnityWrapper.safeToUseAnalyticsIfError());
    }

    /**
     * Runs Unity's update check with the given version installed; the dialog shown, or null.
     */
    private AlertDialog updateDialog(GearVrUnityPlayerActivity unity, int installed) throws Exception {
        // Sets the versionCode that the package manager reports for this app, which the check
        // compares against the served version info.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = installed;
        AppVersionChecker.INSTANCE.runUpdateCheck(unity);
        long end = System.currentTimeMillis() + 5000;
        // Idles the looper for up to 5 seconds until the checker shows a dialog; when none comes,
        // as for an up-to-date version, the call takes the full 5 seconds and returns null.
        while (!AppVersionChecker.INSTANCE.isVisible() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        AlertDialog dialog = AppVersionChecker.INSTANCE.isVisible() ? (AlertDialog) ShadowAlertDialog.getLatestDialog() : null;
        AppVersionChecker.INSTANCE.onPause();
        return dialog;
    }

    @Test
    public void updateCheckShowsTheDialogThatTheVersionInfoAsks() throws Exception {
        // The served version info gives versionCode 5 as the latest and 3 as required, with
        // headers and bodies for both dialogs.
        CmsServer versions = ReplacementCms.startWithVersion("{\"success\":true,\"versionCode\":5,\"requiredVersionCode\":3,"
                + "\"header\":\"New\",\"body\":\"b\",\"requiredHeader\":\"Required\",\"requiredBody\":\"rb\"}");
        try {
            GearVrUnityPlayerActivity unity = startGearVr(null);

            // Installed 2 is below required 3, so the required dialog shows, titled Required, with
            // no negative button to put it off.
            AlertDialog required = updateDialog(unity, 2);
            assertEquals("Required", shadowOf(required).getTitle().toString());
            assertEquals(View.GONE, required.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

            // Installed 4 meets required 3 but is below latest 5, so the optional dialog shows,
            // titled New, with a Later button.
            AlertDialog optional = updateDialog(unity, 4);
            assertEquals("New", shadowOf(optional).getTitle().toString());
            assertEquals("Later", optional.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

            // Installed 5 equals the latest version, so no dialog shows.
            assertEquals(null, updateDialog(unity, 5));
        } finally {
            versions.stop();
        }
    }

    @Test
    public void permissionDialogReportsTheAnswer() {
        String[] camera = {Manifest.permission.CAMERA};
        // The permissions to request go in as a String array under the PermissionArray key, and
        // setup makes the activity request them at once.
        Intent ask = new Intent(app, PermissionsDialogActivity.class).putExtra("com.google.vr.sdk.samples.permissions.PermissionArray", camera);
        PermissionsDialogActivity dialog = Robolectric.buildActivity(PermissionsDialogActivity.class, ask).setup().get();
        assertArrayEquals(camera, shadowOf(dialog).getLastRequestedPermission().requestedPermissions);

        // Answers the last request with its own request code and a denial; the test then expects
        // PermissionsFragment.lastResult to be false and the return button to be shown.
        dialog.onRequestPermissionsResult(shadowOf(dialog).getLastRequestedPermission().requestCode, camera,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(PermissionsFragment.lastResult);
        assertEquals(View.VISIBLE, dialog.findViewById(com.google.vr.sdk.samples.permissions.R.id.return_button).getVisibility());
    }
}
