/*
 * Runs downloads end to end. WithinContentLoader asks for content and the intents it starts are
 * fed by hand to DownloadService or CancelDownloadService. Files come from the CMS server started
 * in setUp. Progress reaches UnityPlayer through DownloadEventUpdater, and UnityPlayer records
 * each message. awaitUnity is the pump: it delivers queued service intents, idles the main looper
 * and polls the messages until the wanted one appears. Failure events also arrive through EventBus
 * into a queue. Static service state is reset before each test because it lives on across tests in
 * the same JVM.
 */
package com.altalin.contentdownloadplugin;

import com.altalin.unityvrstartup.OculusApplication;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altalin.NetworkListeningInterface;
import com.altalin.contentdownloadplugin.events.DownloadFailedEvent;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.contentdownloadplugin.models.DownloadingQueue;
import com.altalin.unityvrstartup.DownloadEventUpdater;
import com.unity3d.player.UnityPlayer;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Downloads as Unity asks for them, through the content loader and the download service, against
 * the replacement CMS; Unity's side is its stand-in, which keeps the messages sent to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OculusApplication.class)
public class DownloadServiceTest {
    /**
     * These are the source files the CMS serves; tests compare downloaded bytes against them.
     */
    private static final File MEDIA = new File("stubs/cms/data/media");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A thread-safe queue, so an event posted on any thread can be polled by ReplacementCms.await
     * on the test thread.
     */
    private final LinkedBlockingQueue<DownloadFailedEvent> failures = new LinkedBlockingQueue<>();
    private WithinContentLoader loader;
    private DownloadService service;
    /**
     * Raised before each delivery, so every intent handed to onStartCommand gets a new start id,
     * as Android gives them.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // This starts the shared server only when none is running; later calls return the running
        // one.
        ReplacementCms.start();
        // a new process: no queue, no service state, the network of this test's device
        DownloadService.mDownloadQueue = new DownloadingQueue();
        DownloadService.setServiceState(DownloadService.STATE.INACTIVE);
        // Wi-Fi by default, so a Wi-Fi-only preference cannot hold a download back. The Wi-Fi test
        // switches to mobile itself.
        network(ConnectivityManager.TYPE_WIFI);
        UnityPlayer.SENT_MESSAGES.clear();
        // Registration happens before any download starts, so onEvent sees every failure of this
        // test. tearDown unregisters, so the next test does not get this instance's events.
        EventBus.getDefault().register(this);

        loader = WithinContentLoader.getInstance();
        ContentDownloader.getInstance(app).setListener(new DownloadEventUpdater());
        // Loads the catalogue first, as Unity does, before any test asks for a download.
        ReplacementCms.reload(loader);
        // A single service instance is created and reused; awaitUnity calls onStartCommand on it
        // for each of its intents.
        service = Robolectric.buildService(DownloadService.class).create().get();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        WithinContentLoader.getInstance().destroy();
    }

    @AfterClass
    public static void stopCms() {
        ReplacementCms.stop();
    }

    /**
     * EventBus finds this by the name onEvent and the parameter type. The event is only queued
     * here, and the assertions on it run on the test thread.
     */
    public void onEvent(DownloadFailedEvent event) {
        failures.add(event);
    }

    private void network(int type) {
        // Builds a connected, available network of the given type and makes it the active one the
        // ConnectivityManager reports.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /**
     * Runs the services that the program started, as Android would, until Unity got the message.
     */
    private List<String> awaitUnity(String method, String message) throws Exception {
        // The limit is 20 s of real time, and each round sleeps 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Intent intent;
            // Robolectric only records startService calls. This loop drains them: intents for
            // DownloadService go to the shared instance with a rising start id.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
                    service.onStartCommand(intent, 0, ++startId);
                } else {
                    // Any intent not aimed at DownloadService is run as a freshly built
                    // CancelDownloadService, created and given start id 1.
                    Robolectric.buildService(CancelDownloadService.class, intent).create().startCommand(0, 1);
                }
            }
            // Runs the callbacks the services posted to the main thread before the messages are
            // checked.
            shadowOf(getMainLooper()).idle();
            List<String> sent = unityMessages();
            // A message is matched in full as "method(message)". For example,
            // "OnDownloadCompleted" with "101;false" must appear as
            // "OnDownloadCompleted(101;false)".
            if (sent.contains(method + "(" + message + ")")) {
                return sent;
            }
            Thread.sleep(20);
        }
        // On timeout the error lists every message Unity did get, to show how far the download
        // came.
        throw new AssertionError("Unity never got " + method + "(" + message + "): " + unityMessages());
    }

    private static List<String> unityMessages() {
        List<String> sent = new ArrayList<>();
        synchronized (UnityPlayer.SENT_MESSAGES) {
            for (String[] message : UnityPlayer.SENT_MESSAGES) {
                // Every message must be aimed at the "ContentDownloader" game object.
                assertEquals("ContentDownloader", message[0]);
                sent.add(message[1] + "(" + message[2] + ")");
            }
        }
        return sent;
    }

    private File content(int id, String name) {
        // An empty name gives the content folder itself, Content_<id>. Otherwise it gives a path
        // inside it: id 101 and name "a.png" give Content_101/a.png under the content root.
        return new File(ContentManager.getContentRoot(app), name.isEmpty() ? "Content_" + id : "Content_" + id + "/" + name);
    }

    @Test
    public void downloadEndsWithFilesAndJsonAsLocalContent() throws Exception {
        loader.downloadContent(101, new Intent(app, Application.class));
        // The second field is onDownloadCompleted's isAudio flag, so a full download reports
        // false.
        List<String> sent = awaitUnity("OnDownloadCompleted", "101;false");

        assertArrayEquals(Files.readAllBytes(new File(MEDIA, "northern-lights_1280.mp4").toPath()),
                Files.readAllBytes(content(101, "northern-lights_1280.mp4").toPath()));
        assertTrue(content(101, "northern-lights_audio_270.m4a").exists() && content(101, "northern-lights_360_b.png").exists());
        assertTrue(new File(ContentManager.getContentRoot(app), "Content_101.json").exists());
        assertTrue(loader.isLocal(101));
        // Camera 0's video now resolves to the absolute path of the downloaded file.
        assertEquals(content(101, "northern-lights_1280.mp4").getAbsolutePath(), loader.getVideo(0, 101));

        int added = sent.indexOf("OnDownloadAdded(101;0)");
        // indexOf("") yields -1 when there was no progress message, since no message is empty. The
        // order check below then fails.
        int progress = sent.indexOf(sent.stream().filter(m -> m.startsWith("OnProgressChanged(101;")).findFirst().orElse(""));
        // The required order is: added first, then the first progress, then completed.
        assertTrue(sent.toString(), 0 <= added && added < progress && progress < sent.indexOf("OnDownloadCompleted(101;false)"));
        // State 0 must have been reported at some point during the download.
        assertTrue(sent.contains("OnServiceStateChanged(0)"));
    }

    @Test
    public void cancelledDownloadLeavesNoContent() throws Exception {
        // The two latches pass control between the downloader and the test. started opens at the
        // first progress report. cancelled holds the download there until the cancel has reached
        // Unity.
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        DownloadEventUpdater unity = new DownloadEventUpdater();
        // Every callback is forwarded to a DownloadEventUpdater, so Unity still gets all messages;
        // only progress reporting is changed.
        ContentDownloader.getInstance(app).setListener(new DownloadService.Listener() {
            public void onDownloadAdded(int contentId, int state) { unity.onDownloadAdded(contentId, state); }
            public void onDownloadCompleted(int contentId, boolean isAudio) { unity.onDownloadCompleted(contentId, isAudio); }
            public void onDownloadFailed(int contentId, String failCase) { unity.onDownloadFailed(contentId, failCase); }
            public void onDownloadCanceled(int contentId) { unity.onDownloadCanceled(contentId); }
            public void onContentDeleted(int contentId) { unity.onContentDeleted(contentId); }
            public void onServiceStateChanged(int state) { unity.onServiceStateChanged(state); }
            public void onContentStateChanged(int contentId, int state) { unity.onContentStateChanged(contentId, state); }

            // the download is held at its first progress until the user has cancelled it
            public void onProgressChanged(int contentId, float progress) {
                unity.onProgressChanged(contentId, progress);
                started.countDown();
                try {
                    // Blocks whichever thread reports progress, so the download cannot finish
                    // before the cancel arrives.
                    cancelled.await();
                } catch (InterruptedException e) {
                    // An interrupt is turned into an AssertionError on the reporting thread.
                    throw new AssertionError(e);
                }
            }
        });
        loader.downloadContent(102, new Intent(app, Application.class));
        awaitUnity("OnServiceStateChanged", "0");
        // OnServiceStateChanged(0) stays in the list once sent, so each awaitUnity call here
        // returns after one pumping round. The loop keeps pumping until the downloader has reached
        // its first progress report.
        while (started.getCount() > 0) {
            awaitUnity("OnServiceStateChanged", "0");
        }
        // the notification's cancel action
        DownloadService.createCancelIntent(app, 102).send();
        awaitUnity("OnDownloadCanceled", "102");
        // The latch is released only after the cancel has reached Unity, so the held download
        // resumes into a cancelled state.
        cancelled.countDown();
        awaitUnity("OnServiceStateChanged", "2");

        assertFalse(new File(ContentManager.getContentRoot(app), "Content_102.json").exists());
        assertFalse(loader.isLocal(102));
        // The cancel must also take 102 out of the download queue.
        assertFalse(DownloadService.inDownloadQueue(102));
    }

    @Test
    public void missingMediaFileEndsInAFailureEvent() throws Exception {
        loader.downloadContent(105, new Intent(app, Application.class));
        // The reason text is part of the message and must match in full.
        awaitUnity("OnDownloadFailed", "105;Some files cannot be downloaded");

        // The EventBus failure may come later than Unity's message, so it is awaited with looper
        // idling for up to 20 s. A null result means it never came.
        DownloadFailedEvent failure = ReplacementCms.await(failures);
        assertNotNull(failure);
        assertEquals(105, failure.contentId);
        assertFalse(loader.isLocal(105));
    }

    @Test
    public void downloadStoppedHalfWayResumesFromItsRange() throws Exception {
        byte[] video = Files.readAllBytes(new File(MEDIA, "city-walk_1280.mp4").toPath());
        // Leaves the first 5000 bytes of the video in the content folder, as a download stopped
        // half way would.
        content(102, "").mkdirs();
        Files.write(content(102, "city-walk_1280.mp4").toPath(), Arrays.copyOf(video, 5000));

        loader.downloadContent(102, new Intent(app, Application.class));
        awaitUnity("OnDownloadCompleted", "102;false");

        assertArrayEquals(video, Files.readAllBytes(content(102, "city-walk_1280.mp4").toPath()));
        // start returns the running server. Its request log must show a GET with a range from byte
        // 5000, so only the rest of the file was fetched.
        assertTrue(ReplacementCms.start().requests().contains("GET media.content.example /city-walk_1280.mp4 bytes=5000-"));
    }

    @Test
    public void prepareStreamingFetchesOnlyTheAudio() throws Exception {
        // The first call returns false and starts the audio fetch. Once the fetch completes, the
        // same call returns true.
        assertFalse(loader.prepareStreaming(101));
        // true is the isAudio flag, marking an audio-only fetch.
        awaitUnity("OnDownloadCompleted", "101;true");

        // Exactly four files land in the Stream subfolder, among them the 90 audio track. Neither
        // the video nor the content JSON is written.
        assertEquals(4, content(101, "Stream").list().length);
        assertTrue(content(101, "Stream/northern-lights_audio_90.m4a").exists());
        assertFalse(content(101, "northern-lights_1280.mp4").exists());
        assertFalse(new File(ContentManager.getContentRoot(app), "Content_101.json").exists());
        assertTrue(loader.prepareStreaming(101));
    }

    @Test
    public void deleteContentRemovesTheFiles() throws Exception {
        loader.downloadContent(102, new Intent(app, Application.class));
        awaitUnity("OnDownloadCompleted", "102;false");

        loader.deleteContent(102);
        awaitUnity("OnContentDeleted", "102");
        assertFalse(content(102, "").exists());
        assertFalse(new File(ContentManager.getContentRoot(app), "Content_102.json").exists());
        assertFalse(loader.isLocal(102));
    }

    @Test
    public void withWifiOnlyAndNoWifiTheItemWaitsUntilWifiReturns() throws Exception {
        // The preference is set before the download is requested, so the queued item is held back
        // by it.
        ContentManager.setWifiDownloadOnlyPref(app, true);
        network(ConnectivityManager.TYPE_MOBILE);

        loader.downloadContent(102, new Intent(app, Application.class));
        // The expected state is computed through the enum's GetValue rather than written as a
        // literal.
        awaitUnity("OnServiceStateChanged", String.valueOf(DownloadService.STATE.WAITING_FOR_WIFI.GetValue()));

        assertTrue(DownloadService.isQueued(102));
        assertFalse(content(102, "city-walk_1280.mp4").exists());

        // Wi-Fi comes back: the program's network listener, registered for the broadcast, hears it
        // and the download resumes
        network(ConnectivityManager.TYPE_WIFI);
        // Instead of a real broadcast, onReceive is called directly. It goes to each registered
        // receiver that implements NetworkListeningInterface and whose filter holds
        // CONNECTIVITY_ACTION.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof NetworkListeningInterface
                    && receiver.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                receiver.broadcastReceiver.onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        awaitUnity("OnDownloadCompleted", "102;false");
        assertTrue(loader.isLocal(102));
    }
}
