/*
 * Tests the content catalogue that WithinContentLoader builds from the CMS and from files on disk.
 * ReplacementCms.reload triggers a reload, idles the main looper until the first content update,
 * and indexes that update's JSON by id. Some tests first write local content the way the
 * downloader leaves it, or stop the CMS, to check offline, sideloaded, upgraded and expired items.
 * The CMS is started before each test and stopped once after the class. The loader singleton is
 * destroyed after each test.
 */
package com.altalin.contentdownloadplugin;

import com.altalin.unityvrstartup.OculusApplication;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;


import com.fasterxml.jackson.databind.JsonNode;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.contentdownloadplugin.models.within.ImageType;
import com.altalin.contentdownloadplugin.tasks.ContentLoaderTask;
import com.altalin.contentdownloadplugin.utils.ContentUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The content catalogue as Unity loads it, against the replacement CMS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OculusApplication.class)
public class WithinContentLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startCms() throws Exception {
        ReplacementCms.start();
    }

    @After
    public void endProcess() {
        WithinContentLoader.getInstance().destroy();
    }

    @AfterClass
    public static void stopCms() {
        ReplacementCms.stop();
    }

    /**
     * The Gear VR program's loader, which its Application made.
     */
    private WithinContentLoader loader() {
        return WithinContentLoader.getInstance();
    }

    /**
     * Writes downloaded content as the downloader leaves it: Content_<id>.json beside the folder
     * Content_<id> with the video.
     */
    private File writeLocal(int id, String title, String extraJson) throws Exception {
        File root = ContentManager.getContentRoot(app);
        File folder = new File(root, "Content_" + id);
        folder.mkdirs();
        // A four-byte file; only its presence matters to these tests.
        Files.write(new File(folder, "video.mp4").toPath(), new byte[]{0, 0, 0, 24});
        File json = new File(root, "Content_" + id + ".json");
        // extraJson is inserted just before the closing brace, so it must begin with a comma, as
        // the expired test's does.
        Files.write(json.toPath(), ("{\"id\":" + id + ",\"title\":\"" + title + "\",\"path\":\"Content_" + id + "\","
                + "\"cameras\":[{\"video\":\"video.mp4\",\"video_format\":\"mono\",\"audio_format\":\"stereo\"}]"
                + extraJson + "}").getBytes(StandardCharsets.UTF_8));
        return json;
    }

    @Test
    public void reloadListsThePlatformsVideosWithCategories() throws Exception {
        WithinContentLoader loader = loader();
        Map<Integer, JsonNode> content = ReplacementCms.reload(loader);

        // 103 is for Cardboard only, 104 has expired
        assertEquals(3, content.size());
        assertEquals("Northern Lights", content.get(101).get("title").asText());
        assertTrue(content.containsKey(102) && content.containsKey(105));
        // download_available is read from the item's nested data object, not from its top level.
        assertTrue(content.get(101).get("data").get("download_available").asBoolean());
        assertEquals("Northern Lights", loader.getTitle(101));
        // Only the endings of the main and 360 image locations are checked, so paths and URLs both
        // pass.
        assertTrue(loader.getImage(101, ImageType.MAIN).endsWith("northern-lights_main.png"));
        assertTrue(loader.Get360StaticImagesForContent(101).endsWith("northern-lights_360_b.png"));

        // Category 1 holds 101, category 2 is named Cities, and the serialized categories contain
        // Nature.
        assertTrue(loader.getCategoryIds(1).contains(101));
        assertEquals("Cities", loader.getCategoryName(2));
        assertTrue(loader.getCategoriesSerialized().contains("\"Nature\""));
    }

    @Test
    public void theLocalScanReportsOnTheMainThreadWhileALoadHoldsItsLock() throws Exception {
        // The helper thread acts as a network load: it takes ContentLoaderTask.LOCK and holds it
        // until the scan has reported, or until 5 s pass.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch reported = new CountDownLatch(1);
        boolean[] loadWaitedInVain = new boolean[1];
        // a load inside ContentLoaderTask.doInBackground, fetching from the network
        Thread load = new Thread(() -> {
            synchronized (ContentLoaderTask.LOCK) {
                held.countDown();
                try {
                    // await returns false on timeout, so the flag is true only if the report never
                    // came while the lock was held.
                    loadWaitedInVain[0] = !reported.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        load.start();
        // Makes sure the lock is already held before the scan starts.
        held.await();
        ContentLoaderTask.LocalContentLoaderTask scan = new ContentLoaderTask.LocalContentLoaderTask();
        // get() blocks until the scan's background work ends, so that work must finish while LOCK
        // is held elsewhere.
        scan.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app).get();

        // Idling the main looper delivers the scan's report while the other thread still holds the
        // lock.
        shadowOf(getMainLooper()).idle();
        reported.countDown();
        load.join();
        assertFalse(loadWaitedInVain[0]);
    }

    @Test
    public void injectedIdIsFetchedOnItsOwn() throws Exception {
        WithinContentLoader loader = loader();
        // 103 is missing from the catalogue answer. Injecting it makes the loader fetch it by its
        // own id, which the request log then shows.
        loader.injectContent(103);
        Map<Integer, JsonNode> content = ReplacementCms.reload(loader);

        assertEquals("Deep Sea", content.get(103).get("title").asText());
        assertTrue(ReplacementCms.start().requests().stream()
                .anyMatch(request -> request.startsWith("GET content.example /v1/content/103?")));
    }

    @Test
    public void withTheCmsDownLocalAndCachedContentStillLoad() throws Exception {
        WithinContentLoader online = loader();
        // Order matters here: 101's online JSON is cached while the CMS still runs, 102 is written
        // as a local download, and only then is the CMS stopped.
        ContentUtil.cacheWithinContentLink(app, online.getOnlineContent(101, true));
        writeLocal(102, "City Walk", "");
        ReplacementCms.stop();

        WithinContentLoader loader = loader();
        // With the CMS down, 101's title can only come from the cache.
        assertEquals("Northern Lights", loader.getTitle(101));
        Map<Integer, JsonNode> content = ReplacementCms.reload(loader);

        assertTrue(content.get(102).get("local").asBoolean());
        assertTrue(loader.isLocal(102));
    }

    @Test
    public void sideloadedWithinFolderAppearsAsSideloaded() throws Exception {
        // A card mounted under /mnt with a WITHIN folder, as ContentManager scans for one
        File card = Files.createTempDirectory(new File("/mnt").toPath(), "card").toFile();
        try {
            File within = new File(card, "WITHIN");
            within.mkdirs();
            Files.write(new File(within, "my-trip_sbs.mp4").toPath(), new byte[]{0, 0, 0, 24});
            Files.write(new File(within, "Content_2001.json").toPath(), ("{\"id\":2001,\"title\":\"Shared\",\"path\":\"Content_2001\","
                    + "\"cameras\":[{\"video\":\"v.mp4\",\"audio_format\":\"stereo\"}]}").getBytes(StandardCharsets.UTF_8));

            WithinContentLoader loader = loader();
            Map<Integer, JsonNode> content = ReplacementCms.reload(loader);

            // The loose mp4 is listed under id 1000000, with its file name as title and location
            // "sideloaded". Its _sbs name is expected to give the format stereo_left_right.
            JsonNode mp4 = content.get(1000000);
            assertEquals("my-trip_sbs.mp4", mp4.get("title").asText());
            assertEquals("sideloaded", mp4.get("location").asText());
            assertTrue(loader.isSideloaded(1000000));
            // The item described by JSON keeps its own id, 2001.
            assertTrue(loader.isSideloaded(2001));
            assertEquals("stereo_left_right", loader.getVideoFormat(0, 1000000));
        } finally {
            // Files go first, because a folder is deleted only when it is empty.
            for (File file : new File(card, "WITHIN").listFiles()) {
                file.delete();
            }
            new File(card, "WITHIN").delete();
            card.delete();
        }
    }

    @Test
    public void anOlderDownloadIsUpgradedWithItsAudio() throws Exception {
        // the older app generation's JSON: each camera lists its audio files
        File folder = new File(ContentManager.getContentRoot(app), "Content_7");
        folder.mkdirs();
        for (String name : new String[]{"film.mp4", "a.m4a", "b.m4a"}) {
            Files.write(new File(folder, name).toPath(), new byte[]{0, 0, 0, 24});
        }
        Files.write(new File(folder.getParentFile(), "content_7.json").toPath(), ("{\"id\":7,\"title\":\"Film\",\"path\":\"Content_7\","
                + "\"cameras\":[{\"video\":\"film.mp4\",\"video_format\":\"mono\",\"audio\":[\"b.m4a\",\"a.m4a\"]}]}")
                .getBytes(StandardCharsets.UTF_8));

        WithinContentLoader loader = loader();
        ReplacementCms.reload(loader);

        assertTrue(loader.isLocal(7));
        // getAudio must return full paths ordered a.m4a then b.m4a, which is not the order the
        // JSON gives.
        assertArrayEquals(new String[]{new File(folder, "a.m4a").getPath(), new File(folder, "b.m4a").getPath()},
                loader.getAudio(0, 7));
    }

    @Test
    public void expiredContentWithoutAllowKeepIsRemoved() throws Exception {
        // The expiry date is long past and allow_keep is false.
        File json = writeLocal(104, "Old Festival", ",\"expiration_date\":\"2020-06-30T00:00:00+0000\",\"allow_keep\":false");

        WithinContentLoader loader = loader();
        Map<Integer, JsonNode> content = ReplacementCms.reload(loader);

        // The expired item is left out of the reload, its JSON file is deleted, it is not local,
        // and it has no display data.
        assertFalse(content.containsKey(104));
        assertFalse(json.exists());
        assertFalse(loader.isLocal(104));
        assertNull(loader.getContentDisplayData(104));
    }
}
