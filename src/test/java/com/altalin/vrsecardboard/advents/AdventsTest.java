/*
 * Tests advents in the phone app, downloaded items whose start time, playback period, reminder
 * offset and encryption the test sets through AdventManager.setAdventDetails. writeLocalAdvent
 * puts one advent, id 900, on disk as if downloaded, and the list screen loads it alongside
 * ReplacementCms's catalogue. Timing tests begin from wholeSecondNow, so whole-second countdowns
 * can be checked exactly. The tests also advance the main looper by set amounts or fire a
 * scheduled alarm by hand. After each test, the list screen is taken down and the loader and
 * AdventManager singletons are destroyed, so the next test builds them afresh.
 */
package com.altalin.vrsecardboard.advents;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.altalin.contentdownloadplugin.DownloadService;
import com.altalin.contentdownloadplugin.ReplacementCms;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.activities.SelectContentActivity;
import com.altalin.vrsecardboard.activities.StartCountdownActivity;
import com.altalin.vrsecardboard.services.SelfDestructService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Advents on the phone app: their details come in through AdventManager.setAdventDetails, as the
 * test's own input, while the list screen runs against the replacement CMS.
 */
@RunWith(RobolectricTestRunner.class)
public class AdventsTest {
    /**
     * The advent's content id, used for its folder, its JSON and the countdown's contentId extra.
     */
    private static final int ID = 900;
    /**
     * Plain bytes that writeLocalAdvent encrypts. The decryption test expects exactly these back.
     */
    private static final byte[] AUDIO = "the advent's soundtrack, in clear".getBytes(StandardCharsets.UTF_8);
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SelectContentActivity> listScreen;

    @Before
    public void startCms() throws Exception {
        ReplacementCms.start();
        // the statics of an earlier test's process are gone
        WithinContentLoader.isDataFullyLoaded.set(-2);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // Any bindService to DownloadService now gets this service's binder, so the loader talks
        // to a service already created here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(new Intent(app, DownloadService.class)));
    }

    @After
    public void endProcess() {
        if (listScreen != null) {
            // Runs the remaining lifecycle so the screen doesn't outlive the test.
            listScreen.pause().stop().destroy();
        }
        WithinContentLoader.getInstance().destroy();
        AdventManager.destroyInstance();
    }

    @AfterClass
    public static void stopCms() {
        ReplacementCms.stop();
    }

    /**
     * Writes a downloaded advent that the CMS doesn't list (so no update check rewrites its JSON):
     * its event id, its thumbnail at the path that the reminder reads, and an audio track encrypted
     * with RC4 under the key.
     */
    private void writeLocalAdvent(String key) throws Exception {
        File root = ContentManager.getContentRoot(app);
        File folder = new File(root, "Content_" + ID);
        // The folder name matches the "path" field of the JSON written below.
        folder.mkdirs();
        Files.write(new File(folder, "video.mp4").toPath(), new byte[]{0, 0, 0, 24});
        File thumbnail = new File(folder, "main.png");
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", thumbnail);
        Cipher rc4 = Cipher.getInstance("RC4");
        // key.getBytes() uses the platform charset; the keys given here are ASCII.
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "RC4"));
        // RC4 is a stream cipher, so the file is exactly AUDIO.length bytes, the length the
        // decryption test waits for.
        Files.write(new File(folder, "audio.m4a").toPath(), rc4.doFinal(AUDIO));
        // The JSON sits beside the folder in the content root. Its thumbnail URL is the absolute
        // path of the PNG just written.
        Files.write(new File(root, "Content_" + ID + ".json").toPath(), ("{\"id\":" + ID + ",\"title\":\"Premiere\","
                + "\"event_id\":\"premiere\",\"path\":\"Content_" + ID + "\","
                + "\"images\":[{\"image_type\":\"main_thumb\",\"resolution\":\"1024x539\",\"url\":\"" + thumbnail.getAbsolutePath() + "\"}],"
                + "\"cameras\":[{\"video\":\"video.mp4\",\"video_format\":\"mono\",\"audio_format\":\"external\","
                + "\"audio\":{\"audioList\":[{\"audio_type\":\"audio\",\"direction\":0,\"url\":\"audio.m4a\"}]}}]}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private static AdventDetails details(long startMillis, int playbackMillis, int reminderOffset) {
        AdventDetails details = new AdventDetails();
        // Written with AdventManager's own date format, so start_time round-trips through the same
        // pattern.
        details.start_time = AdventManager.getAdventDateFormat().format(new Date(startMillis));
        details.playback_period_duration_millis = playbackMillis;
        details.reminder_offset = reminderOffset;
        details.download_badge = "get it";
        details.downloaded_badge = "ready";
        details.starting_soon_message = "'starts soon'";
        details.expiration_message = "'until the end'";
        details.watch_now_message = "watch now";
        return details;
    }

    /**
     * The wall clock, down to the whole second, as advent start times are, taken at least 50 ms
     * after it and 500 ms before the next, so that the whole seconds left in the next moments are
     * one less than the whole seconds given.
     */
    private static long wholeSecondNow() throws InterruptedException {
        // Waits until the millisecond within the second lies in 50..500. For example, at 7 123 ms
        // the loop exits and 7 000 is returned.
        while (System.currentTimeMillis() % 1000 < 50 || System.currentTimeMillis() % 1000 > 500) {
            Thread.sleep(20);
        }
        return System.currentTimeMillis() / 1000 * 1000;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // idle() runs only tasks already due; it doesn't move the looper's clock forward.
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The list screen, once its content has loaded, the local advent with it. */
    private SelectContentActivity startList() throws Exception {
        listScreen = Robolectric.buildActivity(SelectContentActivity.class).setup();
        RecyclerView recycler = listScreen.get().findViewById(R.id.selectContentList);
        // isDataFullyLoaded starts at -2 in setUp, so a value of at least 0 means loading
        // finished. The advent must be local and the list must show items.
        await(() -> WithinContentLoader.isDataFullyLoaded.get() >= 0 && WithinContentLoader.getInstance().isLocal(ID)
                && recycler.getAdapter().getItemCount() > 0);
        return listScreen.get();
    }

    @Test
    public void reminderInItsWindowStartsTheChosenCountdown() throws Exception {
        writeLocalAdvent("k");
        SelectContentActivity list = startList();
        // The advent starts 600 s from now, plays for an hour, and has a 300 s reminder offset, so
        // 600 − 300 = 300 s from now is the point the two idles bracket.
        AdventManager.getInstance().setAdventDetails(ID, details(wholeSecondNow() + 600000, 3600000, 300000));
        // 290 s of looper time, 10 s before that point, and the magic-window button is still
        // absent.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(290));
        assertNull(list.findViewById(R.id.btnLaunchMagicWindow));

        // Another 15 s reaches 305 s, 5 s past it, and the button now exists.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(15));
        View magicWindow = list.findViewById(R.id.btnLaunchMagicWindow);
        assertNotNull(magicWindow);
        magicWindow.performClick();
        Intent countdown = shadowOf(app).getNextStartedActivity();
        assertEquals(StartCountdownActivity.class.getName(), countdown.getComponent().getClassName());
        assertEquals(ID, countdown.getIntExtra("contentId", -1));
    }

    @Test
    public void countdownScreenShowsTimeLeftAndGoesOnAtZero() throws Exception {
        // 93 811 s split up: 86 400 for one day, then 7 200 for two hours, then 180 for three
        // minutes, leaving 31 s.
        long start = wholeSecondNow() + 93811000;
        AdventManager.getInstance().setAdventDetails(ID, details(start, 3600000, 0));
        Intent intent = new Intent(app, StartCountdownActivity.class).putExtra("contentId", ID);
        long before = System.currentTimeMillis();
        StartCountdownActivity countdown = Robolectric.buildActivity(StartCountdownActivity.class, intent).setup().get();
        long after = System.currentTimeMillis();

        // 1 day, 2 hours, 3 minutes and about 30 seconds, less the time the screen took to start
        assertEquals("01", ((TextView) countdown.findViewById(R.id.textViewTimerDays)).getText().toString());
        assertEquals("02", ((TextView) countdown.findViewById(R.id.textViewTimerHours)).getText().toString());
        assertEquals("03", ((TextView) countdown.findViewById(R.id.textViewTimerMinutes)).getText().toString());
        int seconds = Integer.parseInt(((TextView) countdown.findViewById(R.id.textViewTimerSeconds)).getText().toString());
        // Bounds the shown seconds by the time left at build end and build start. For example,
        // with before 200 ms past a whole second, start − before = 93 810 800 ms. Whole seconds
        // are then 93 810, and 93 810 % 60 gives 30.
        assertTrue((start - after) / 1000 % 60 <= seconds && seconds <= (start - before) / 1000 % 60);
        assertFalse(countdown.isFinishing());

        // Advances the looper by all the time left as of before, so the count reaches zero and the
        // screen moves on.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(start - before));
        assertTrue(countdown.isFinishing());
    }

    @Test
    public void expiredAdventsAlarmRemovesItsCopy() throws Exception {
        writeLocalAdvent("k");
        startList();
        // The whole second two seconds ahead. Start is a minute earlier and playback lasts a
        // minute, so start plus playback lands exactly here.
        long end = wholeSecondNow() + 2000;
        AdventManager.getInstance().setAdventDetails(ID, details(end - 60000, 60000, 0));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Setting the details scheduled an alarm; it is kept to fire by hand.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(WithinContentLoader.getInstance().isLocal(ID));

        // Real time must pass the end, plus 50 ms, before the alarm's intent is run.
        Thread.sleep(Math.max(0, end - System.currentTimeMillis() + 50));
        // The intent inside the alarm's PendingIntent, delivered straight to a new
        // SelfDestructService.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.buildService(SelfDestructService.class, fired).create().startCommand(0, 1);
        File json = new File(ContentManager.getContentRoot(app), "Content_" + ID + ".json");
        // The JSON beside the folder is what goes away; after that the loader no longer sees 900
        // as local.
        await(() -> !json.exists());
        assertFalse(WithinContentLoader.getInstance().isLocal(ID));
    }

    @Test
    public void encryptedAdventsAudioIsDecryptedWithItsKey() throws Exception {
        writeLocalAdvent("premiere-key");
        startList();
        AdventDetails details = details(wholeSecondNow() + 600000, 3600000, 0);
        // The key matches the one writeLocalAdvent encrypted with, so decryption gives back AUDIO.
        details.encrypted = true;
        details.key = "premiere-key";
        AdventManager.getInstance().setAdventDetails(ID, details);

        File decrypted = new File(app.getFilesDir(), "decrypted_audio.m4a");
        // Waits on the file's length, which stays 0 while the file is missing, then compares every
        // byte.
        await(() -> decrypted.length() == AUDIO.length);
        assertArrayEquals(AUDIO, Files.readAllBytes(decrypted.toPath()));
    }
}
