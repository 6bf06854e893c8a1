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
import com.altalin.contentdownloadplugin.models.within.ContentLocal;
import com.altalin.vrsecardboard.adapters.CategoryListAdapter;
import com.altalin.vrsecardboard.activities.SelectContentActivity;
import com.altalin.vrsecardboard.activities.StartupActivity;
import com.altalin.vrsecardboard.ui.DetailButtonsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The phone app's start, run by the README's command: the replacement servers, then the launcher
 * through the app's own Application, each screen it opens in turn until it settles; prints what
 * the screen shows and draws it to target/phone-app.png. Input: -Dcms.data=folder (default
 * stubs/cms/data), -Dwatch=link to launch with, -Dopen=content id to open from the list, -Dplay to
 * download the opened film and play it on the phone to its end. Each screen is drawn in the
 * orientation it runs in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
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
                int id = Integer.parseInt(System.getProperty("open"));
                String title = WithinContentLoader.getInstance().getTitle(id);
                chooseCategoryOf(id);
                RecyclerView list = screen.findViewById(R.id.selectContentList);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    if (title.equals(row.findViewById(R.id.itemContentImage).getContentDescription())) {
                        row.findViewById(R.id.itemContentFrameLayout).performClick();
                    }
                }
                follow(Device.nextActivity());
                show("phone-app-" + System.getProperty("open"));
                if (System.getProperty("play") != null) {
                    play(id);
                }
            }
        } finally {
            cms.stop();
        }
    }

    /** Opens the drawer and taps the first category that lists the film, as a user does. */
    private void chooseCategoryOf(int id) throws Exception {
        screen.findViewById(R.id.categoryBanner).performClick();
        RecyclerView drawer = screen.findViewById(R.id.categoryMainList);
        drawer.measure(0, 0);
        drawer.layout(0, 0, 1080, 1920);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            List<Integer> ids = WithinContentLoader.getInstance().getCategoryIds(
                    ((CategoryListAdapter) drawer.getAdapter()).getCategoryForPosition(i));
            if (ids != null && ids.contains(id)) {
                drawer.getChildAt(i).performClick();
                String title = WithinContentLoader.getInstance().getTitle(id);
                await(() -> Device.titles(screen).contains(title));
                shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list takes taps again
                return;
            }
        }
    }

    /**
     * Downloads the film of the detail page, then plays it in the magic window to its end, and
     * tells how the player ended.
     */
    private void play(int id) throws Exception {
        DetailButtonsView buttons = screen.findViewById(R.id.detailbuttonsView);
        screen.findViewById(R.id.secondaryButton).performClick();
        await(() -> buttons.getState() == DetailButtonsView.STATE.DOWNLOADED);
        print("downloaded");
        ContentLocal film = WithinContentLoader.getInstance().getLocalContent(id);
        Device.readAudio(film, film.getCameras().get(0), false);
        screen.findViewById(R.id.primaryButton).performClick();
        await(() -> buttons.getState() == DetailButtonsView.STATE.SELECT_EXPERIENCE);
        screen.findViewById(R.id.secondaryButton).performClick();
        follow(Device.nextActivity());
        // the film's time passes frame by frame until the player offers its end choices
        for (int frame = 0; frame < 1250 && !screen.isFinishing()
                && !screen.findViewById(R.id.playContentBtnReplay).isShown(); frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(2);
        }
        if (screen.isFinishing()) {
            print("the player closed: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        show("phone-app-played");
        for (int choice : new int[] {R.id.playContentBtnReplay, R.id.playContentBtnShare, R.id.playContentBtnMore}) {
            print("end choice: " + ((TextView) Device.onScreen(screen, choice)).getText());
        }
    }

    /** Starts the activity, and each one it goes on to, until one stays and settles. */
    private void follow(Intent intent) throws Exception {
        for (; intent != null; intent = next()) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Device.turnFor(intent);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            screen = controller.get();
            print("started " + type.getSimpleName());
            if (screen.isFinishing()) {
                continue; // finished in onCreate: Android does not resume it
            }
            controller.start().postCreate(null).resume().visible();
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
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        int height = screen.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        print("screen: " + screen.getClass().getSimpleName());
        texts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog != printedDialog) {
            printedDialog = dialog;
            print("dialog:");
            texts(dialog.getWindow().getDecorView());
        }
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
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
