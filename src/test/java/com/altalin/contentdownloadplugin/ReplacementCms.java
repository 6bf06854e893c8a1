package com.altalin.contentdownloadplugin;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import cms.CmsServer;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the replacement CMS of stubs/cms on port 443 for the tests; the JVM options of pom.xml
 * point the CMS hosts at it and trust its certificate.
 */
final class ReplacementCms {
    private static CmsServer server;

    static synchronized CmsServer start() throws Exception {
        if (server == null) {
            server = CmsServer.start(new File("stubs/cms/data"), 443, new File("target/cms"));
        }
        return server;
    }

    static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Runs the main looper until a value arrives, for at most 20 seconds; null if none did.
     */
    static <T> T await(BlockingQueue<T> queue) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        T value;
        while ((value = queue.poll(20, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
        }
        return value;
    }
}
