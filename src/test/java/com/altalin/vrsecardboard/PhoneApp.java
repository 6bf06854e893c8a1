package com.altalin.vrsecardboard;

import static android.os.Looper.getMainLooper;
import static com.altalin.vrsecardboard.Device.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cms.CmsServer;

import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.vrsecardboard.activities.SelectContentActivity;
import com.altalin.vrsecardboard.activities.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The phone app's start, run by the README's command: the replacement servers, then the launcher
 * through the app's own Application, each screen it opens in turn until it settles; prints what
 * the screen shows and draws it to target/phone-app.png. Input: -Dcms.data=folder (default
 * stubs/cms/data), -Dwatch=link to launch with, -Dopen=content id to open from the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneApp {
    private Activity screen;
    private Dialog printedDialog;

    @Test
    public void run() throws Exception {
        CmsServer cms = CmsServer.start(new File(System.getProperty("cms.data", "stubs/cms/data")), 443, new File("target/cms"));
        try {
            Device.start();
            Intent launch = new Intent(Device.app(), StartupActivity.class);
            if (System.getProperty("watch") != null) {
                launch.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("watch")));
            }
            follow(launch);
            show("phone-app");
            if (System.getProperty("open") != null) {
                String title = WithinContentLoader.getInstance().getTitle(Integer.parseInt(System.getProperty("open")));
                RecyclerView list = screen.findViewById(R.id.selectContentList);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    if (title.equals(row.findViewById(R.id.itemContentImage).getContentDescription())) {
                        row.findViewById(R.id.itemContentFrameLayout).performClick();
                    }
                }
                follow(Device.nextActivity());
                show("phone-app-" + System.getProperty("open"));
            }
        } finally {
            cms.stop();
        }
    }

    /** Starts the activity, and each one it goes on to, until one stays and settles. */
    private void follow(Intent intent) throws Exception {
        for (; intent != null; intent = next()) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            screen = Robolectric.buildActivity(type, intent).setup().get();
            print("started " + type.getSimpleName());
        }
        if (screen instanceof SelectContentActivity) {
            await(() -> !Device.titles(screen).isEmpty());
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** The activity that the screen goes on to within five seconds, if any. */
    private Intent next() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        Intent next;
        while ((next = shadowOf(Device.app()).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        return next;
    }

    private void show(String name) throws Exception {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        print("screen: " + screen.getClass().getSimpleName());
        texts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != printedDialog) {
            printedDialog = dialog;
            print("dialog:");
            texts(dialog.getWindow().getDecorView());
        }
        Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("drawn to " + png);
    }

    /** The visible texts, and the list rows' titles. */
    private void texts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            print("  text: " + ((TextView) view).getText());
        } else if (view.getId() == R.id.itemContentImage) {
            print("  list item: " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void print(String line) {
        System.out.println("[Phone app] " + line);
    }
}
