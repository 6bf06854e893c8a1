package com.altalin.vrsecardboard;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.altalin.contentdownloadplugin.DownloadService;
import com.altalin.vrsecardboard.activities.SelectContentActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The phone the app runs on, for the tests and the start command: its network, the download
 * service bound as Android binds it, and waiting for the screens.
 */
final class Device {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** On Wi-Fi, with the download service that the screens bind to. */
    static void start() {
        network(true);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), DownloadService.class),
                service.onBind(new Intent(app(), DownloadService.class)));
    }

    static void network(boolean connected) {
        NetworkInfo info = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null;
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        boolean holds;
        while (!(holds = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return holds;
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
