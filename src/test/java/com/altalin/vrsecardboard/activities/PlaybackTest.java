/*
 * Drives playback in the phone app through Robolectric, from picking an experience to the film's
 * end, with ReplacementCms serving the content. Every test starts the same way: setUp switches on
 * Wi-Fi and records each Siren event as a "name values" string. It also builds one DownloadService
 * that await later feeds with every service intent the app starts. The tests download or stream an
 * item, open SelectExperienceActivity with it, and build whichever player activity it starts. They
 * then judge playback mostly by which Siren events arrive and with which properties.
 */
package com.altalin.vrsecardboard.activities;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altalin.contentdownloadplugin.DownloadService;
import com.altalin.contentdownloadplugin.ReplacementCms;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.contentdownloadplugin.models.within.Content;
import com.altalin.contentdownloadplugin.models.within.ContentObject;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;
import com.altalin.contentdownloadplugin.utils.AudioUtil;
import com.altalin.contentdownloadplugin.utils.ContentUtil;
import com.altalin.contentdownloadplugin.utils.VideoHelper;
import com.altalin.vrsecardboard.Device;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import within.android.siren.managers.EventManager;

/**
 * Playback in the phone app, from the choice of experience to the end of the film, on the GVR and
 * ExoPlayer stand-ins and against the replacement CMS, on a phone that turns as the player asks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PlaybackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Siren's listener appends here while the tests read it. A synchronized list alone doesn't
     * guard a stream over it, so siren() holds the list's lock while it searches.
     */
    private final List<String> siren = Collections.synchronizedList(new ArrayList<>());
    private WithinContentLoader loader;
    private DownloadService service;
    /**
     * Grows by one for each intent that await hands to the service, so no two deliveries share a
     * start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        ReplacementCms.start();
        // A connected Wi-Fi network made active before anything loads, so downloads and streams
        // see a network. The cut-off test later sets it to null.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        // analytics as the first start outside the EU leaves them
        VRSEApplication.getInstance().enableTracking(false);
        // Stores "name values" strings, and siren() matches its event name against their
        // beginning.
        EventManager.INSTANCE.StartListeningToAll((name, values) -> siren.add(name + " " + values));
        loader = WithinContentLoader.getInstance();
        ReplacementCms.reload(loader);
        // Created once per test and never started through Robolectric. Every startService the app
        // makes is delivered to this instance by await.
        service = Robolectric.buildService(DownloadService.class).create().get();
    }

    @AfterClass
    public static void stopCms() {
        ReplacementCms.stop();
    }

    /**
     * Lets time pass in steps of a frame, running the services that the app started and the
     * main looper, until the condition holds (or 20 s of the clock).
     */
    private void await(BooleanSupplier condition) throws Exception {
        // At most 1250 steps of 16 ms gives 20 000 ms of looper time. The condition is checked
        // before each step, so one that already holds costs no time.
        for (int step = 0; step < 1250 && !condition.getAsBoolean(); step++) {
            Intent intent;
            // Drains every service start made since the last step, in order, before the looper
            // moves on.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                service.onStartCommand(intent, 0, ++startId);
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            // Gives other threads, such as network reads, real time to move, since idleFor only
            // advances the looper's clock.
            Thread.sleep(2);
        }
        // On failure, the message is the whole Siren log, showing which events did arrive.
        assertTrue(siren.toString(), condition.getAsBoolean());
    }

    /** The first event sent to Siren under that name with all the given properties, or null. */
    private String siren(String event, String... properties) {
        synchronized (siren) {
            // The space after the name keeps "contentStart" from matching a longer event name that
            // begins with it. Properties are plain substrings of the stored string.
            return siren.stream().filter(sent -> sent.startsWith(event + " ") && Arrays.stream(properties).allMatch(sent::contains))
                    .findFirst().orElse(null);
        }
    }

    /**
     * The experience chosen on the detail page, as ContentDetailActivity.LaunchExperience asks for
     * it; the phone turns as the player's screen asks.
     */
    private Intent choose(String key, Content content, boolean stereo) throws Exception {
        // The stereo flag is passed straight to getLaunchIntent; the VR test passes true and
        // expects StereoPlayerActivity.
        Intent choice = SelectExperienceActivity.getLaunchIntent(key, app, content, stereo);
        choice.putExtra("hasWebContent", true);
        // setup() runs the activity to resumed, and it starts the player during that.
        // getNextStartedActivity returns that player's intent.
        Robolectric.buildActivity(SelectExperienceActivity.class, choice).setup();
        Intent player = shadowOf(app).getNextStartedActivity();
        // Sets the device's orientation for that player before the player activity is built from
        // the intent.
        Device.turnFor(player);
        return player;
    }

    private ContentObject download(int id) throws Exception {
        loader.downloadContent(id, new Intent(app, ContentDetailActivity.class));
        // The download runs in the test's service only while await delivers its intents, so
        // waiting here is what lets it finish.
        await(() -> loader.isLocal(id));
        return loader.getContent(id);
    }

    /** A tap in the middle of the view. */
    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // Down and up share the same time and point, so the view sees a tap at its centre and no
        // movement.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Streams 101 with its audio, downloaded first as the detail page asks for it. */
    private WithinContentLinkV1 streamWithAudio() throws Exception {
        WithinContentLinkV1 link = loader.getOnlineContent(101);
        loader.prepareStreaming(101);
        // Streaming needs the audio locally first; waits until AudioUtil reports it downloaded for
        // the link.
        await(() -> AudioUtil.INSTANCE.isStreamingAudioDownloaded(app, link, false));
        Device.readAudio(link, VideoHelper.getStreaming(link), true);
        return link;
    }

    @Test
    public void choosingVrForADownloadedItemStartsTheStereoPlayerWithIt() throws Exception {
        ContentObject item = download(102);

        Intent player = choose(ContentUtil.KEY_CONTENT_LOCAL, item.getDownloadedInfo(), true);
        assertEquals(StereoPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player gets the downloaded item as a serialized Content extra, and its id must still
        // be 102.
        assertEquals(102, ((Content) player.getSerializableExtra(PlayContentBaseManager.KEY_CONTENT)).getId());

        Robolectric.buildActivity(StereoPlayerActivity.class, player).setup();
        // the still head gazes at the start button, straight ahead, until it fuses
        await(() -> siren("contentStart", "videoPath=city-walk_1280.mp4", "viewingType=VR") != null);
    }

    @Test
    public void theMagicWindowPlaysTheFilePausesSeeksAndEndsWithItsChoices() throws Exception {
        ContentObject item = download(102);
        Intent intent = choose(ContentUtil.KEY_CONTENT_LOCAL, item.getDownloadedInfo(), false);
        assertEquals(MagicWindowPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // get() keeps the activity so its views can be found and clicked below.
        MagicWindowPlayerActivity player = Robolectric.buildActivity(MagicWindowPlayerActivity.class, intent).setup().get();

        // held upright, the phone starts the film; a tap shows the panel, whose play button pauses
        await(() -> siren("contentStart") != null);
        View panel = player.findViewById(R.id.playContentMonoButtons);
        tap(player.findViewById(R.id.video_gvr_view));
        await(() -> panel.getVisibility() == View.VISIBLE);
        // With the film running, the panel's play button toggles to pause.
        player.findViewById(R.id.playContentBtnPlay).performClick();
        await(() -> siren("contentPause") != null);
        // the length comes from the file
        assertEquals("00:02", ((TextView) player.findViewById(R.id.playContentDuration)).getText().toString());

        SeekBar bar = player.findViewById(R.id.playProgressMono);
        // A drag on the bar means start tracking, changed progress, stop tracking, so the listener
        // is called around setProgress in that order.
        SeekBar.OnSeekBarChangeListener seeking = shadowOf(bar).getOnSeekBarChangeListener();
        seeking.onStartTrackingTouch(bar);
        bar.setProgress(1000);
        seeking.onStopTrackingTouch(bar);
        // Progress 1000 reaches Siren as a timecode of 1000.
        await(() -> siren("contentSeekTo", "contentTimecode=1000") != null);
        // paused, the film stays where it was sought to
        long later = SystemClock.uptimeMillis() + 500;
        // Passes 500 ms of uptime, about 32 await steps of 16 ms. Playback must stay paused at
        // 1000, since contentPlay below must still carry that timecode.
        await(() -> SystemClock.uptimeMillis() >= later);
        player.findViewById(R.id.playContentBtnPlay).performClick();
        await(() -> siren("contentPlay", "contentTimecode=1000") != null);

        // The file lasts two seconds ("00:02"), so the film ends within await's 20 s.
        await(() -> siren("contentFinish") != null);
        // the end choices lie inside the landscape window
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, player.getResources().getConfiguration().orientation);
        Device.onScreen(player, R.id.playContentBtnReplay);
        Device.onScreen(player, R.id.playContentBtnMore);
        Device.tap(player, R.id.playContentBtnShare);
        // Share finishes the player with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(player.isFinishing());
    }

    @Test
    public void aStreamedItemPlaysFromItsUrlWithItsDownloadedAudio() throws Exception {
        WithinContentLinkV1 link = streamWithAudio();
        Intent intent = choose(ContentUtil.KEY_CONTENT_LINK, link, false);
        Robolectric.buildActivity(MagicWindowPlayerActivity.class, intent).setup();

        await(() -> siren("contentFinish") != null);
        // The folder that streamed audio of item 101 is kept in.
        File stream = new File(ContentManager.getContentFileDir(app, 101), "Stream");
        // The start event must name the audio file in that folder, and a contentStream event must
        // also have been sent.
        await(() -> siren("contentStart", "audio090Path=" + new File(stream, "northern-lights_audio_90.m4a")) != null
                && siren("contentStream") != null);
        // The video itself comes from the CMS's media host, as its request log shows.
        assertTrue(ReplacementCms.start().requests().contains("GET media.content.example /northern-lights_stream.mp4"));
    }

    @Test
    public void aStreamCutOffReachesSirenAndTheNoInternetNotice() throws Exception {
        WithinContentLinkV1 link = streamWithAudio();
        Intent intent = choose(ContentUtil.KEY_CONTENT_LINK, link, false);
        // the phone goes offline before the stream is reached
        ReplacementCms.stop();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        MagicWindowPlayerActivity player = Robolectric.buildActivity(MagicWindowPlayerActivity.class, intent).setup().get();

        await(() -> siren("contentEvent", "eventName=streamOffline") != null);
        assertTrue(player.findViewById(R.id.internetText).isShown());
        // The player stays open and shows its no-internet text instead of finishing.
        assertFalse(player.isFinishing());
    }
}
