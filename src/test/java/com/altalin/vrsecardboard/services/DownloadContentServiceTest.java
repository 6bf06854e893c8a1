/*
 * Runs the older download path, DownloadContentService and its ContentManager, against films that
 * ReplacementCms lists. One test downloads film 101 and checks its files byte for byte against the
 * CMS's media folder. The other queues film 102 with no network, brings Wi-Fi back, and checks
 * that the service moves from waiting to downloading. DownloadSuccessEvents reach the test through
 * EventBus into a queue. The manager's service state and waiting ids are reset before each test,
 * because the manager is shared between tests.
 */
package com.altalin.vrsecardboard.services;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altalin.NetworkListeningInterface;
import com.altalin.contentdownloadplugin.ReplacementCms;
import com.altalin.contentdownloadplugin.events.DownloadSuccessEvent;
import com.altalin.vrsecardboard.managers.ContentManager;
import com.altalin.vrsecardboard.models.ContentLink;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The older generation's downloads of the films that the content server lists, against the
 * replacement CMS: a download, and downloads that wait for the network and go on when it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadContentServiceTest {
    /**
     * The CMS's media files, read from this relative path to compare with what was downloaded.
     */
    private static final File MEDIA = new File("stubs/cms/data/media");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by onEvent on whatever thread posts the event; the test takes from it.
     */
    private final LinkedBlockingQueue<DownloadSuccessEvent> successes = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        ReplacementCms.start();
        // no download waits, and the network of this test's device, on Wi-Fi
        ContentManager.getInstance().setServiceState(0);
        ContentManager.getInstance().getCachedWaitingIds().clear();
        // Before the first wifi() call, so the listener exists when the network state is set.
        NetworkListeningInterface.create(app);
        wifi(true);
        // a device whose 4K probe is stored (this test's device has no video codec to probe)
        app.getSharedPreferences("withinPrefs", 0).edit().putInt("4K_Capable", 0).commit();
        // Delivery goes to onEvent by its name; unregistering in tearDown stops a finished test
        // from collecting events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @AfterClass
    public static void stopCms() {
        ReplacementCms.stop();
    }

    private void wifi(boolean connected) {
        // Disconnected means no active network at all, not a network in a disconnected state.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    public void onEvent(DownloadSuccessEvent event) {
        successes.add(event);
    }

    /** The content server's film, as the older screens get it: through the content manager. */
    private static ContentLink contentLink(int id) throws InterruptedException {
        ContentLink link = null;
        // Polls for up to 20 s, idling the main looper each 20 ms, until the manager has loaded
        // the CMS list and knows the id.
        for (long end = System.currentTimeMillis() + 20000; link == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
            link = ContentManager.getInstance().getContentLinkById(id);
        }
        assertNotNull(link);
        return link;
    }

    @Test
    public void downloadsTheLinksFilesAndWritesItsLocalCopy() throws Exception {
        DownloadContentService.startActionDownloadContent(app, contentLink(101));
        Intent intent = shadowOf(app).getNextStartedService();
        // The intent startActionDownloadContent queued, run in a service built just for it.
        Robolectric.buildService(DownloadContentService.class, intent).create().startCommand(0, 1);
        DownloadSuccessEvent success = ReplacementCms.await(successes);

        assertNotNull(success);
        assertEquals(101, success.contentId);
        File folder = new File(ContentManager.getContentRoot(), "Content_101");
        // Each file must match the CMS's bytes exactly: the 1280 video, the 270 audio track and
        // the detail image.
        for (String name : new String[]{"northern-lights_1280.mp4", "northern-lights_audio_270.m4a", "northern-lights_detail.png"}) {
            assertArrayEquals(name, Files.readAllBytes(new File(MEDIA, name).toPath()), Files.readAllBytes(new File(folder, name).toPath()));
        }
        // its local copy's JSON, beside the folder (the content plug-in then reads it, in its newer form)
        assertTrue(ContentManager.getContentFile(101).exists());
    }

    @Test
    public void returningNetworkMovesWaitingDownloadsOn() throws Exception {
        ContentLink link = contentLink(102);
        wifi(false);

        // One instance receives both starts below, so its waiting and downloading values can be
        // compared with the manager's state.
        DownloadContentService service = Robolectric.buildService(DownloadContentService.class).create().get();
        DownloadContentService.startActionDownloadContent(app, link);
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Polls up to 20 s until the manager reports the service as waiting, since there is no
        // network.
        for (long end = System.currentTimeMillis() + 20000; ContentManager.getInstance().getServiceState() != service.waiting
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(service.waiting, ContentManager.getInstance().getServiceState());

        wifi(true);
        // The receiver is called directly with the broadcast, after Wi-Fi is back, so it sees a
        // connection.
        new NetworkChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent checkState = shadowOf(app).getNextStartedService();
        // The receiver's check-state start carries canDownload true, read from the network just
        // restored.
        assertTrue(checkState.getBooleanExtra("canDownload", false));
        service.onStartCommand(checkState, 0, 2);

        // Handling that start queued a new download intent for 102. The manager is already
        // downloading and no id is left waiting, without this intent being run.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(102, ((ContentLink) download.getSerializableExtra("com.altalin.vrsecardboard.services.extra.CONTENT_LINK")).getId());
        assertEquals(service.downloading, ContentManager.getInstance().getServiceState());
        assertTrue(ContentManager.getInstance().getCachedWaitingIds().isEmpty());
    }
}
