/*
 * Exercises ContentDetailActivity and the settings against ReplacementCms: download, stream,
 * delete, image, share, the Wi-Fi-only setting, the QA environment switch and the version
 * announcement. setUp resets two statics by reflection so each test starts as a new process would.
 * It also sets a Wi-Fi network, creates the DownloadService and registers its binder for
 * bindService, then reloads the loader. Robolectric records started services without running them,
 * so runUntil hands each started intent to that one service instance and idles the main looper
 * until a condition holds. open keeps the page it builds so closePage can destroy it after the
 * test.
 */
package com.altalin.vrsecardboard.activities;

import static android.os.Looper.getMainLooper;
import static com.altalin.unityvrstartup.UnityProgramTest.withoutExit;
import static com.altalin.vrsecardboard.Device.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import cms.CmsServer;

import com.altalin.contentdownloadplugin.DownloadService;
import com.altalin.contentdownloadplugin.ReplacementCms;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.contentdownloadplugin.tasks.CMSInterface;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.ui.DetailButtonsView;
import com.altalin.vrsecardboard.util.AnnouncementsDialog;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * A film's detail page as the list opens it, and the settings, against the replacement CMS, with
 * the download service run and bound as Android would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ContentDetailActivityTest {
    /**
     * The application whose shadow records started services and activities, and which is given the
     * network, the binder and the alarms.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The WithinContentLoader singleton; the QA test fetches it again after the new onCreate.
     */
    private WithinContentLoader loader;
    /**
     * One instance serves both the binding and every start replayed by runUntil, so work queued by
     * either path is seen by the other.
     */
    private DownloadService service;
    /**
     * The page last opened, or null when a test opens none; closePage ends it.
     */
    private ActivityController<ContentDetailActivity> page;
    /**
     * The last start id given to the service. It is incremented before each onStartCommand, so ids
     * run 1, 2, 3 across the test.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // The CMS comes first, so the reload at the end of setUp has a server to read from.
        ReplacementCms.start();
        // a new process: no version check has run and no announcement has shown
        setStatic(AppVersionChecker.class, "cachedResult", null);
        // Cleared together with the version cache above, so the announcement can show again in
        // this test.
        setStatic(AnnouncementsDialog.class, "dialogShownThisSession", false);
        // Wi-Fi by default, so the Wi-Fi-only setting does not hold downloads back; the settings
        // test switches to mobile.
        network(ConnectivityManager.TYPE_WIFI);
        service = Robolectric.buildService(DownloadService.class).create().get();
        // From here on, any bindService call for DownloadService receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(new Intent(app, DownloadService.class)));
        loader = WithinContentLoader.getInstance();
        // Reloads the singleton's catalogue from the CMS started above, so no state is left from
        // an earlier test.
        ReplacementCms.reload(loader);
    }

    @After
    public void closePage() {
        if (page != null) {
            // Runs the page through pause, stop and destroy before the next test's setUp.
            page.pause().stop().destroy();
        }
    }

    @AfterClass
    public static void stopCms() {
        ReplacementCms.stop();
    }

    /**
     * Writes a static field by name through reflection, passing null as the instance; a wrong name
     * throws NoSuchFieldException.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private void network(int type) {
        // Builds a connected NetworkInfo of the given type, which ConnectivityManager then reports
        // as the active network.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private ContentDetailActivity open(int id) {
        // EXTRA_CLICK_ORIGIN_LIST set to true opens the page as the list does.
        page = Robolectric.buildActivity(ContentDetailActivity.class,
                ContentDetailActivity.getContentIntent(app, id, false).putExtra(ContentDetailActivity.EXTRA_CLICK_ORIGIN_LIST, true));
        // setup takes the page through create, start, resume and visible, so it is on screen when
        // returned.
        return page.setup().get();
    }

    /** The page of a film that was downloaded before it opened. */
    private ContentDetailActivity openDownloaded(int id) throws Exception {
        // The download starts through the loader, not the page. The page is opened only once the
        // copy is local, so it opens in the downloaded state.
        loader.downloadContent(id, ContentDetailActivity.getNotificationIntent(app, id));
        runUntil(() -> loader.isLocal(id));
        return open(id);
    }

    /**
     * Runs the services that the app started, as Android would, and the main looper until the
     * condition holds, for at most 20 seconds.
     */
    private void runUntil(BooleanSupplier condition) throws Exception {
        // A 20-second wall-clock deadline. The condition is checked before each round, so a
        // condition already true returns without running anything.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Intent intent;
            // Drains every service start made since the last round, in order, each with the next
            // start id.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service.onStartCommand(intent, 0, ++startId);
            }
            // Idling delivers what the service posted to the main thread; the short sleep gives
            // its background work time before the next check.
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private File local(String name) {
        return new File(ContentManager.getContentRoot(app), name);
    }

    @Test
    public void downloadEndsDownloadedWithALocalCopy() throws Exception {
        ContentDetailActivity detail = open(102);
        DetailButtonsView buttons = detail.findViewById(R.id.detailbuttonsView);
        assertEquals("City Walk", text(detail, R.id.contentDetailTitle));
        assertEquals("J. Okafor", text(detail, R.id.contentDetailAuthor));
        assertEquals("City Walk.", text(detail, R.id.contentDetailDescription));
        assertEquals("2019", text(detail, R.id.contentDetailDate));
        // Before the tap, the secondary button offers the download.
        assertEquals("Download", text(detail, R.id.secondaryText));

        tap(detail, R.id.secondaryButton);
        // The tap only queues a start; runUntil runs it until the buttons report DOWNLOADED.
        runUntil(() -> buttons.getState() == DetailButtonsView.STATE.DOWNLOADED);

        assertEquals("Delete", text(detail, R.id.secondaryText));
        assertTrue(loader.isLocal(102));
        // The saved file matches the CMS's 1280 media file byte for byte, under the Content_102
        // folder.
        assertArrayEquals(Files.readAllBytes(new File("stubs/cms/data/media/city-walk_1280.mp4").toPath()),
                Files.readAllBytes(local("Content_102/city-walk_1280.mp4").toPath()));
    }

    @Test
    public void streamFetchesTheAudioThenOffersHeadsetOrPhone() throws Exception {
        ContentDetailActivity detail = open(101);
        DetailButtonsView buttons = detail.findViewById(R.id.detailbuttonsView);
        assertEquals("Stream", text(detail, R.id.primaryText));

        tap(detail, R.id.primaryButton);
        runUntil(() -> buttons.getState() == DetailButtonsView.STATE.SELECT_EXPERIENCE);

        // Streaming leaves four files in Content_101/Stream but does not mark the film local.
        assertEquals(4, local("Content_101/Stream").list().length);
        assertFalse(loader.isLocal(101));
        assertEquals("Watch in VR", text(detail, R.id.primaryText));
        assertEquals("Watch on phone", text(detail, R.id.secondaryText));
    }

    @Test
    public void deleteAsksThenRemovesTheCopy() throws Exception {
        ContentDetailActivity detail = openDownloaded(102);
        DetailButtonsView buttons = detail.findViewById(R.id.detailbuttonsView);
        assertEquals(DetailButtonsView.STATE.DOWNLOADED, buttons.getState());

        // On a downloaded film the secondary button deletes, but asks first; until the answer, the
        // file is still there.
        tap(detail, R.id.secondaryButton);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_delete_content_message), shadowOf(question).getMessage().toString());
        assertTrue(local("Content_102/city-walk_1280.mp4").exists());

        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the folder to go; the loader state and the JSON description are checked
        // afterwards.
        runUntil(() -> !local("Content_102").exists());
        assertFalse(loader.isLocal(102));
        assertFalse(local("Content_102.json").exists());
        // the page offers the download again
        runUntil(() -> buttons.getState() == DetailButtonsView.STATE.NOT_DOWNLOADED);
        assertEquals("Download", text(detail, R.id.secondaryText));
    }

    @Test
    public void aDownloadedFilmShowsItsPictureFromItsFolder() throws Exception {
        ContentDetailActivity detail = openDownloaded(102);
        // The progress indicator becomes INVISIBLE once the picture is in. The private
        // loadedImageId, read by reflection, then names the film whose image was loaded.
        runUntil(() -> detail.findViewById(R.id.loadingProgress).getVisibility() == View.INVISIBLE);
        Field shown = ContentDetailActivity.class.getDeclaredField("loadedImageId");
        shown.setAccessible(true);
        assertEquals(102, shown.get(detail));
    }

    @Test
    public void streamingAFilmWithoutSeparateAudioKeepsTheChoiceOfExperience() throws Exception {
        ContentDetailActivity detail = open(103);
        DetailButtonsView buttons = detail.findViewById(R.id.detailbuttonsView);
        tap(detail, R.id.primaryButton);
        runUntil(() -> buttons.getState() == DetailButtonsView.STATE.SELECT_EXPERIENCE);
        // the service's events have all arrived
        long end = System.currentTimeMillis() + 500;
        // A time-only condition keeps the service and looper running for 500 ms, so a late event
        // that changed the state would show in the asserts below.
        runUntil(() -> System.currentTimeMillis() > end);
        assertEquals(DetailButtonsView.STATE.SELECT_EXPERIENCE, buttons.getState());
        assertEquals("Watch in VR", text(detail, R.id.primaryText));
    }

    @Test
    public void shareSendsTheTitleAndTheWatchPageLink() throws Exception {
        ContentDetailActivity detail = open(101);
        View share = detail.findViewById(R.id.contentDetailBtnShare);
        // shown once the film's web page is found
        runUntil(() -> share.getVisibility() == View.VISIBLE);
        // The CMS request log holds the lookup of the film's watch page.
        assertTrue(ReplacementCms.start().requests().contains("GET content.example /watch/Northern"));

        share.performClick();
        // Share starts a chooser wrapping an ACTION_SEND whose text joins the title and the watch
        // page URL.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Watch Northern Lights: https://content.example/watch/Northern", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void wifiOnlySwitchedOffInTheSettingsLetsTheWaitingDownloadRun() throws Exception {
        // A mobile network instead of Wi-Fi, so the default Wi-Fi-only setting holds the download
        // in the queue.
        network(ConnectivityManager.TYPE_MOBILE);
        ContentDetailActivity detail = open(102);
        DetailButtonsView buttons = detail.findViewById(R.id.detailbuttonsView);
        // Wi-Fi only is on by default: on a mobile network the download waits, and the page offers the settings
        tap(detail, R.id.secondaryButton);
        runUntil(() -> detail.findViewById(R.id.open_settings).getVisibility() == View.VISIBLE);
        assertTrue(DownloadService.isQueued(102));

        tap(detail, R.id.open_settings);
        // Idling lets the settings view open before its switch is looked up.
        shadowOf(getMainLooper()).idle();
        SwitchCompat wifiOnly = detail.findViewById(R.id.switch_setting_wifi);
        assertTrue(wifiOnly.isChecked());
        // Turning the switch off stores the preference. With no further tap, the queued download
        // then runs to the end.
        wifiOnly.performClick();

        assertFalse(ContentManager.getWifiDownloadOnlyPref(app));
        runUntil(() -> buttons.getState() == DetailButtonsView.STATE.DOWNLOADED);
        assertTrue(loader.isLocal(102));
    }

    @Test
    public void qaEnvironmentChoiceRestartsTheAppOnThatCms() throws Exception {
        // The QA choice is reached through the list's settings. The test clicks the settings
        // button, the QA category and the dev radio button, idling between clicks so each next
        // view exists.
        SelectContentActivity list = Robolectric.buildActivity(SelectContentActivity.class,
                SelectContentActivity.createLaunchIntent(app)).setup().get();
        list.findViewById(R.id.settingsButton).performClick();
        shadowOf(getMainLooper()).idle();
        list.findViewById(R.id.qaCategoryText).performClick();
        shadowOf(getMainLooper()).idle();
        list.findViewById(R.id.devRadioButton).performClick();

        // the restart ends the process: here its exit is refused
        withoutExit(() -> list.findViewById(R.id.apply_qa_button).performClick());
        assertEquals(CMSInterface.DEVELOPMENT, ContentManager.getCMSEnvironmentPref(app, null));
        // The relaunch is scheduled as an alarm whose PendingIntent holds a StartupActivity
        // intent.
        Intent relaunch = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), relaunch.getComponent().getClassName());

        // the new process
        app.onCreate();
        // The loader singleton, fetched after the new onCreate, uses the development CMS
        // interface.
        WithinContentLoader restarted = WithinContentLoader.getInstance();
        assertEquals(CMSInterface.DEVELOPMENT, restarted.getCMSInterface());
        ReplacementCms.reload(restarted);
        // Its catalogue request went to the development host.
        assertTrue(ReplacementCms.start().requests().stream().anyMatch(r -> r.startsWith("GET content-dev.example /v1/content?")));
    }

    private Dialog awaitAnnouncement() throws Exception {
        // Waits until the latest dialog is an androidx AlertDialog, the type the announcement
        // uses.
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aVersionAboveTheAppsShowsItsAnnouncement() throws Exception {
        // the app is version 1028
        CmsServer versions = ReplacementCms.startWithVersion("{\"success\":true,\"versionCode\":1030,\"requiredVersionCode\":1029,"
                + "\"requiredHeader\":\"Update needed\",\"requiredBody\":\"This version no longer plays films.\"}");
        // versionCode 1030 and requiredVersionCode 1029 are both above the app's 1028, so the
        // required header and body are shown.
        try {
            open(101);
            Dialog announcement = awaitAnnouncement();
            assertEquals("Update needed", ((TextView) announcement.findViewById(R.id.alertTitle)).getText().toString());
            assertEquals("This version no longer plays films.",
                    ((TextView) announcement.findViewById(android.R.id.message)).getText().toString());
        } finally {
            // The version server is stopped in finally, so a failed assert does not leave it
            // running.
            versions.stop();
        }
    }

    @Test
    public void aFailedVersionCheckShowsTheDefaultAnnouncement() throws Exception {
        // With the CMS stopped, the version check fails and the page falls back to the
        // shutting-down strings. The next test's setUp starts the CMS again.
        ReplacementCms.stop();
        open(101);
        assertDefaultAnnouncement(awaitAnnouncement());
    }

    @Test
    public void anErrorAnswerOfTheVersionServerShowsTheDefaultAnnouncement() throws Exception {
        // with no version.json the server answers 500 with its error body
        CmsServer versions = ReplacementCms.startWithVersion(null);
        try {
            open(101);
            assertDefaultAnnouncement(awaitAnnouncement());
        } finally {
            versions.stop();
        }
    }

    /**
     * The default announcement uses the app's shutting_down title and body strings, read from
     * resources so the check follows the strings file.
     */
    private void assertDefaultAnnouncement(Dialog announcement) {
        assertEquals(app.getString(R.string.shutting_down_title),
                ((TextView) announcement.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals(app.getString(R.string.shutting_down_body),
                ((TextView) announcement.findViewById(android.R.id.message)).getText().toString());
    }
}
