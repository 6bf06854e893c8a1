package com.altalin.contentdownloadplugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertNotNull;

import cms.CmsServer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the replacement CMS of stubs/cms on port 443 for the tests; the JVM options of pom.xml
 * point the CMS hosts at it and trust its certificate.
 */
public final class ReplacementCms {
    private static CmsServer server;

    public static synchronized CmsServer start() throws Exception {
        if (server == null) {
            server = CmsServer.start(new File("stubs/cms/data"), 443, new File("target/cms"));
        }
        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Stops the shared server and runs one whose data folder holds only the given answer of the
     * app version check, or nothing, which the server answers with its error; stop it when done.
     */
    public static CmsServer startWithVersion(String json) throws Exception {
        stop();
        File data = Files.createTempDirectory("versions").toFile();
        if (json != null) {
            Files.write(new File(data, "version.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        }
        return CmsServer.start(data, 443, new File("target/cms"));
    }

    /**
     * Runs the main looper until a value arrives, for at most 20 seconds; null if none did.
     */
    public static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        T value;
        while ((value = queue.poll(20, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
        }
        return value;
    }

    /**
     * Reloads as Unity does and returns the content JSON of the first update, by id.
     */
    public static Map<Integer, JsonNode> reload(WithinContentLoader loader) throws Exception {
        BlockingQueue<String> updates = new LinkedBlockingQueue<>();
        loader.addListener(new WithinContentLoader.DeserializeCallback() {
            @Override
            public void onContentUpdated(String content) {
                updates.add(content);
            }

            @Override
            public void onConfigurationUpdated(String configuration) {
            }
        });
        loader.reloadAllContent();
        String json = await(updates);
        loader.removeListeners();
        assertNotNull("no content update", json);
        Map<Integer, JsonNode> byId = new HashMap<>();
        for (JsonNode item : new ObjectMapper().readTree(json)) {
            byId.put(item.get("id").asInt(), item);
        }
        return byId;
    }
}
