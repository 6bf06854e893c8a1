package com.altalin.vrsecardboard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.altalin.contentdownloadplugin.DownloadService;
import com.altalin.contentdownloadplugin.models.within.Camera;
import com.altalin.contentdownloadplugin.models.within.Content;
import com.altalin.contentdownloadplugin.utils.AudioUtil;
import com.altalin.vrsecardboard.activities.SelectContentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone the app runs on, for the tests and the start command: its network, the download
 * service bound as Android binds it, its media framework, its orientation, and waiting for the
 * screens.
 */
public final class Device {
    private static DownloadService service;
    private static int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** On Wi-Fi, with the download service that the screens bind to. */
    static void start() {
        network(true);
        service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DownloadService.class),
                service.onBind(new Intent(app(), DownloadService.class)));
    }

    static void network(boolean connected) {
        NetworkInfo info = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null;
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /**
     * Runs the services that the app starts, as Android would, and the main looper until the
     * condition holds, for at most 20 seconds.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        boolean holds;
        while (!(holds = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                service.onStartCommand(intent, 0, ++startId);
            }
            shadowOf(getMainLooper()).idle();
        }
        return holds;
    }

    /**
     * This phone's media framework reads the audio files that the player takes for the film:
     * AAC, 44.1 kHz, one channel; a film without them has none.
     */
    public static void readAudio(Content content, Camera camera, boolean streaming) throws IOException {
        List<String> paths = AudioUtil.INSTANCE.getAudio(app(), content, camera, streaming);
        for (String path : paths != null ? paths : new ArrayList<String>()) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1),
                    Files.readAllBytes(new File(path).toPath()));
        }
    }

    /** The phone turns to landscape when the manifest gives the activity that the intent starts landscape. */
    public static void turnFor(Intent intent) throws PackageManager.NameNotFoundException {
        if (app().getPackageManager().getActivityInfo(intent.getComponent(), 0).screenOrientation
                == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            RuntimeEnvironment.setQualifiers("+land");
        }
    }

    /** The control, which a user sees only shown inside the window. */
    public static View onScreen(Activity activity, int id) {
        View control = activity.findViewById(id);
        int[] at = new int[2];
        control.getLocationInWindow(at);
        View window = control.getRootView();
        assertTrue("not on screen: " + control + " at " + at[0] + "," + at[1] + " in " + window.getWidth() + "x" + window.getHeight(),
                control.isShown() && at[0] >= 0 && at[1] >= 0
                && at[0] + control.getWidth() <= window.getWidth() && at[1] + control.getHeight() <= window.getHeight());
        return control;
    }

    /** Taps the control as a user does, which needs it shown inside the window. */
    public static void tap(Activity activity, int id) {
        onScreen(activity, id).performClick();
    }

    /** The next activity that the app starts. */
    static Intent nextActivity() throws InterruptedException {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertNotNull("no activity started", next[0]);
        return next[0];
    }

    /** The content list, once it shows content. */
    static SelectContentActivity startList(Intent intent) throws InterruptedException {
        SelectContentActivity list = Robolectric.buildActivity(SelectContentActivity.class, intent).setup().get();
        await(() -> !titles(list).isEmpty());
        return list;
    }

    /** The titles of the list's rows, as their images name them. */
    static List<String> titles(Activity list) {
        RecyclerView recycler = list.findViewById(R.id.selectContentList);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 5000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(String.valueOf(recycler.getChildAt(i).findViewById(R.id.itemContentImage).getContentDescription()));
        }
        return titles;
    }
}
