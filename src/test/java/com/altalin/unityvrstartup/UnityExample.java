/*
 * Runs the program's Android side end to end under Robolectric against a CmsServer, printing what
 * happens instead of asserting: the launch, listeners for errors and the EU check, the catalogue
 * load, the download and playback of the first downloadable item, then hiding the splash. Between
 * steps, await keeps the program moving by starting the services it asked for, idling the main
 * looper and echoing each new entry of UnityPlayer.SENT_MESSAGES.
 */
package com.altalin.unityvrstartup;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Surface;

import cms.CmsServer;

import com.altalin.audiovideo.SedPlayer;
import com.altalin.audiovideo.enums.PlayerType;
import com.altalin.contentdownloadplugin.ContentDownloader;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCodeManager;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorSeverity;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import within.android.gdprutil.GDPRResultsListener;
import within.android.gdprutil.GDPRUtilUnityWrapper;

/**
 * Example, run by the README's command: starts the Unity program (OculusApplication and the Gear VR
 * launcher) in Robolectric with the replacement servers, then does Unity's part as the engine's
 * scripts would, and prints what comes back. Input: -Dcms.data=folder (default stubs/cms/data),
 * -Dwatch=link to launch with, -Dmodel=device model (default Quest, listed for the splash).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OculusApplication.class)
public class UnityExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one Service object per started class name, created on its first start and reused for
     * later starts.
     */
    private final Map<String, Service> services = new HashMap<>();
    private int starts;
    /**
     * Counts the entries of UnityPlayer.SENT_MESSAGES already printed, so each one is printed
     * once.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        // The server starts before anything else so the program's requests find it, serving the
        // cms.data folder on port 443; finally stops it even when play throws.
        CmsServer cms = CmsServer.start(new File(System.getProperty("cms.data", "stubs/cms/data")), 443, new File("target/cms"));
        try {
            play();
        } finally {
            cms.stop();
        }
    }

    private void play() throws Exception {
        // the device: on Wi-Fi, of the given model, its media player knowing the splash clip
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowBuild.setModel(System.getProperty("model", "Quest"));
        Uri clip = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.output_stereo);
        // Registers the clip with a 6000 ms duration and no preparation delay, so Robolectric's
        // media player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, clip), new ShadowMediaPlayer.MediaInfo(6000, 0));
        Intent launch = new Intent(app, GearVrUnityPlayerActivity.class);
        // With -Dwatch set, the launch becomes an ACTION_VIEW intent carrying the link as data,
        // which getDeeplinkData reports back.
        if (System.getProperty("watch") != null) {
            launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("watch")));
        }
        GearVrUnityPlayerActivity unity = Robolectric.buildActivity(GearVrUnityPlayerActivity.class, launch).setup().get();
        print("started; splash shown: " + unity.findViewById(R.id.splash_layout).isShown() + "; deeplink: " + unity.getDeeplinkData());

        ErrorCodeManager.Initialize(unity, (code, error, severity) -> print("error " + code + " " + severity + ": " + error), ErrorSeverity.WARNING);
        GDPRUtilUnityWrapper.checkForEU(false, new GDPRResultsListener() {
            public void onCheckComplete(boolean isEuUser) {
                print("GDPR: in the EU " + isEuUser);
            }

            public void onError() {
                print("GDPR: error");
            }
        });

        BlockingQueue<String> content = new LinkedBlockingQueue<>();
        WithinContentLoader loader = WithinContentLoader.getInstance();
        loader.setPlatform("GEARVR");
        loader.addListener(new WithinContentLoader.DeserializeCallback() {
            public void onContentUpdated(String json) {
                content.add(json);
            }

            public void onConfigurationUpdated(String json) {
                print("configuration: " + json);
            }
        });
        // Loading starts here but moves on only as await runs the started services and the looper;
        // the first content update ends the wait.
        loader.reloadAllContent();
        await(() -> !content.isEmpty());
        JsonNode catalogue = new ObjectMapper().readTree(content.poll());
        // id stays -1 unless some item offers a download; the first such item is kept, while every
        // item is still printed.
        int id = -1;
        for (JsonNode item : catalogue) {
            print("content " + item.get("id") + " " + item.get("title") + ", download " + item.get("data").get("download_available"));
            if (id < 0 && item.get("data").get("download_available").asBoolean()) {
                id = item.get("id").asInt();
            }
        }

        if (id >= 0) {
            loader.downloadContent(id, ContentDownloader.intent);
            await(() -> sentToUnity("OnDownloadCompleted") || sentToUnity("OnDownloadFailed"));
            print("content " + id + " local: " + loader.isLocal(id));

            SedPlayer player = new SedPlayer(unity);
            player.setEventMessageId("VideoPlayer");
            player.setPlayerType(PlayerType.LOCAL);
            player.setAudioType("STEREO");
            player.setSurface(new Surface(new SurfaceTexture(0)));
            player.setDataSource(loader.getVideo(0, id));
            player.prepare();
            player.start();
            // Playback counts as started once Unity gets onPlayerStateChangedMessage with "true,"
            // followed by the STATE_PLAYBACK_STARTED value; an error message ends the wait too.
            await(() -> sentToUnity("onPlayerStateChangedMessage", "true," + SedPlayer.STATE_PLAYBACK_STARTED) || sentToUnity("onPlayerErrorMessage"));
            print("player: duration " + player.getDuration() + " ms, playing " + player.isPlaying());
            player.release();
        }

        unity.hideSplash();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        print("after hideSplash; splash shown: " + unity.findViewById(R.id.splash_layout).isShown());
        // A condition that never holds turns await into a drain, which returns once 3 seconds pass
        // with no new message to Unity, or after 30 seconds at most.
        await(() -> false);
    }

    private void print(String line) {
        System.out.println("[Unity example] " + line);
    }

    /**
     * Each recorded message is an array whose second entry is the method and third the message;
     * the method must match, and the message must match too when a second argument is given.
     */
    private boolean sentToUnity(String... methodAndMessage) {
        synchronized (UnityPlayer.SENT_MESSAGES) {
            return UnityPlayer.SENT_MESSAGES.stream().anyMatch(sent -> sent[1].equals(methodAndMessage[0])
                    && (methodAndMessage.length == 1 || sent[2].equals(methodAndMessage[1])));
        }
    }

    /**
     * Runs the services that the program started, as Android would, and the main looper, printing
     * each message sent to Unity, until the condition holds or 3 seconds pass with it false (30 at most).
     */
    private void await(BooleanSupplier condition) throws Exception {
        // There are two deadlines: end caps the whole wait at 30 seconds, and quiet falls 3
        // seconds after the last message printed; the loop stops at the earlier one. For example,
        // messages printed 1 s and 2.5 s into the wait move quiet to 5.5 s.
        long end = System.currentTimeMillis() + 30000;
        long quiet = System.currentTimeMillis() + 3000;
        boolean done;
        do {
            // The condition is read before this pass's work, so once it holds, one more round of
            // services, looper and printing still runs before the loop ends.
            done = condition.getAsBoolean();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                // A class starting for the first time is built and created once; later starts
                // reach the same object through onStartCommand with a new start id.
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
                }
                services.get(name).onStartCommand(intent, 0, ++starts);
            }
            shadowOf(getMainLooper()).idle();
            while (printed < UnityPlayer.SENT_MESSAGES.size()) {
                String[] sent = UnityPlayer.SENT_MESSAGES.get(printed++);
                print("UnitySendMessage(" + sent[0] + ", " + sent[1] + ", " + sent[2] + ")");
                quiet = System.currentTimeMillis() + 3000;
            }
            Thread.sleep(20);
        } while (!done && System.currentTimeMillis() < Math.min(end, quiet));
    }
}
