/*
 * Drives SedPlayer through the calls the Unity scripts make: event id, player type, audio type,
 * surface, data source, prepare and start. It then checks the messages the player sends through
 * UnityPlayer, which keeps them in SENT_MESSAGES. The helpers clear that list when they build a
 * player. They then poll it while advancing Robolectric's main looper, so callbacks the player
 * posts get run. Each test destroys its player at the end.
 */
package com.altalin.audiovideo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.altalin.audiovideo.enums.PlayerType;
import com.altalin.unityvrstartup.OculusApplication;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The video plug-in as the Unity program's scripts call it; Unity hears of it through the engine's
 * stand-in, which keeps the messages sent to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OculusApplication.class)
public class SedPlayerTest {

    /** The messages sent to the game object, as "method(message)". */
    private static List<String> unity() {
        // The copy is made while holding the list's monitor, so an append during the copy cannot
        // disturb the iteration. Any message aimed at a game object other than "VideoPlayer" fails
        // the test.
        List<String> sent = new ArrayList<>();
        synchronized (UnityPlayer.SENT_MESSAGES) {
            for (String[] message : UnityPlayer.SENT_MESSAGES) {
                assertEquals("VideoPlayer", message[0]);
                sent.add(message[1] + "(" + message[2] + ")");
            }
        }
        return sent;
    }

    /** Lets the clock run in steps of a frame until Unity got the message (or 10 s passed). */
    private static void awaitUnity(String message) throws InterruptedException {
        // 625 steps of 16 ms of looper time make 10 000 ms, the 10 s limit. The 2 ms real sleep
        // gives work on other threads time to progress between steps.
        for (int step = 0; step < 625 && !unity().contains(message); step++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(2);
        }
        // On failure the assertion message lists every message Unity got, so a timeout shows which
        // states did arrive.
        assertTrue(unity().toString(), unity().contains(message));
    }

    /** A player set up as Unity sets it up for a downloaded film. */
    private static SedPlayer cityWalkPlayer() {
        // The list is cleared first, so messages left from an earlier test cannot satisfy this
        // test's waits.
        UnityPlayer.SENT_MESSAGES.clear();
        SedPlayer player = new SedPlayer(RuntimeEnvironment.getApplication());
        player.setEventMessageId("VideoPlayer");
        player.setPlayerType(PlayerType.LOCAL);
        player.setAudioType("STEREO");
        // A Surface built on a SurfaceTexture gives the player an output target, the way the Unity
        // side hands one over.
        player.setSurface(new Surface(new SurfaceTexture(0)));
        return player;
    }

    private static void play(SedPlayer player) {
        // The path is relative, so it resolves against the working directory the tests run in.
        player.setDataSource(new File("stubs/cms/data/media/city-walk_1280.mp4").getAbsolutePath());
        player.prepare();
        player.start();
    }

    @Test
    public void drivenAsUnityDrivesItThePlayerTellsUnityItsStatesAndSize() throws Exception {
        SedPlayer player = cityWalkPlayer();
        play(player);

        awaitUnity("onPlayerStateChangedMessage(true," + SedPlayer.STATE_PLAYBACK_STARTED + ")");
        // Only the width 320 and height 160 are fixed; whatever follows the second comma is not
        // checked.
        assertTrue(unity().toString(), unity().stream().anyMatch(sent -> sent.startsWith("onPlayerVideoSizeChangedMessage(320,160,")));
        // The duration is in milliseconds: the clip lasts 2 s.
        assertEquals(2000, player.getDuration());

        player.pause();
        awaitUnity("onPlayerStateChangedMessage(false," + SedPlayer.STATE_PLAYBACK_PAUSED + ")");
        // After the pause, seeking to 500 ms and starting again must carry playback to the end,
        // which the complete state confirms.
        player.seekTo(500);
        player.start();
        awaitUnity("onPlayerStateChangedMessage(true," + SedPlayer.STATE_PLAYBACK_COMPLETE + ")");
        player.destroy();
    }

    @Test
    public void anHlsPlaylistPlays() throws Exception {
        // Two temp files are written. One is a media playlist with a single 2-second segment
        // naming the mp4. The other is a master playlist whose one variant names the media
        // playlist by bare file name. Both come from createTempFile in the same default directory,
        // so that bare name resolves.
        File media = File.createTempFile("city-walk", ".m3u8");
        Files.write(media.toPath(), "#EXTM3U\n#EXTINF:2.0,\ncity-walk_1280.mp4\n#EXT-X-ENDLIST\n"
                .getBytes(StandardCharsets.UTF_8));
        File playlist = File.createTempFile("city-walk", ".m3u8");
        Files.write(playlist.toPath(), ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=320x160\n"
                + media.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        SedPlayer player = cityWalkPlayer();
        player.setDataSource(playlist.getAbsolutePath());
        player.prepare();
        player.start();

        awaitUnity("onPlayerStateChangedMessage(true," + SedPlayer.STATE_PLAYBACK_STARTED + ")");
        // The 2000 ms match the playlist's #EXTINF of 2.0 seconds.
        assertEquals(2000, player.getDuration());
        player.destroy();
    }

    @Test
    public void aReleaseBeforeTheFirstFilmDoesNotStopItFromPlaying() throws Exception {
        SedPlayer player = cityWalkPlayer();
        // release is called before any data source is set. The later setDataSource, prepare and
        // start must still bring the player up and reach the started state.
        player.release();
        play(player);

        awaitUnity("onPlayerStateChangedMessage(true," + SedPlayer.STATE_PLAYBACK_STARTED + ")");
        assertTrue(player.isInitialized());
        player.destroy();
    }
}
