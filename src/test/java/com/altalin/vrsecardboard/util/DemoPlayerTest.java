package com.altalin.vrsecardboard.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.altalin.contentdownloadplugin.ReplacementCms;
import com.altalin.vrsecardboard.models.ContentLink;
import com.altalin.vrsecardboard.renderers.ExtractorRendererBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.exoplayer.ExoPlayer;

import cms.CmsServer;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The stream of a content link that the Unity menu hands to the native streaming player, played as
 * that player plays it, against the replacement CMS's media host (the player screen itself loads
 * the native audio library, which cannot be had).
 */
@RunWith(RobolectricTestRunner.class)
public class DemoPlayerTest {

    @AfterClass
    public static void stopCms() {
        ReplacementCms.stop();
    }

    @Test
    public void playsAContentLinksStreamToItsEnd() throws Exception {
        CmsServer cms = ReplacementCms.start();
        ContentLink link = new ObjectMapper().readValue("{\"id\": 101, \"title\": \"Northern Lights\", \"cameras\":"
                + " [{\"streaming\": {\"video\": \"https://media.content.example/northern-lights_stream.mp4\"}}]}", ContentLink.class);

        List<Integer> states = new ArrayList<>();
        DemoPlayer player = new DemoPlayer(new ExtractorRendererBuilder(RuntimeEnvironment.getApplication(), "test",
                Uri.parse(link.getCameras().get(0).getStreaming().getVideo()), link.getId()));
        player.setPlayWhenReady(true);
        player.addListener(new DemoPlayer.Listener() {
            public void onStateChanged(boolean playWhenReady, int playbackState) {
                states.add(playbackState);
            }

            public void onError(Exception e) {
                throw new AssertionError(e);
            }

            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float ratio) {
            }
        });
        player.prepare();
        // the player's position moves with the device's clock, which runs as the test lets it
        for (long end = System.currentTimeMillis() + 20000; !states.contains(ExoPlayer.STATE_ENDED)
                && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        player.release();

        assertEquals(List.of(ExoPlayer.STATE_PREPARING, ExoPlayer.STATE_READY, ExoPlayer.STATE_ENDED), states);
        assertEquals(2000, player.getDuration());
        assertTrue(cms.requests().contains("GET media.content.example /northern-lights_stream.mp4"));
    }
}
