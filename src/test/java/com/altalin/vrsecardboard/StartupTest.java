/*
 * Drives the phone app from StartupActivity through GDPR consent, the content list, its drawer and
 * search filters, and the hand-offs to PermissionsActivity, ContentDetailActivity, SplashActivity
 * and the Daydream activities. Each test builds an activity with Robolectric, takes the intent it
 * started with nextActivity, and either checks that intent's class or starts it. startList and
 * titles turn a list intent into the titles it shows. ReplacementCms and Device are restarted
 * before every test, and the CMS is stopped once after the class.
 */
package com.altalin.vrsecardboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.altalin.vrsecardboard.Device.await;
import static com.altalin.vrsecardboard.Device.nextActivity;
import static com.altalin.vrsecardboard.Device.startList;
import static com.altalin.vrsecardboard.Device.titles;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.altalin.contentdownloadplugin.ReplacementCms;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.unityvrstartup.DaydreamVRUnityPlayerActivity;
import com.altalin.vrsecardboard.activities.ContentDetailActivity;
import com.altalin.vrsecardboard.activities.DaydreamCompatActivity;
import com.altalin.vrsecardboard.activities.PermissionsActivity;
import com.altalin.vrsecardboard.activities.SelectContentActivity;
import com.altalin.vrsecardboard.activities.SplashActivity;
import com.altalin.vrsecardboard.activities.StartupActivity;
import com.altalin.vrsecardboard.ui.CategoryList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import within.android.gdprutil.GDPRUtil;

/**
 * The phone app from its launcher to the content list, against the replacement CMS.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * The application used for GDPR preferences, launch intents, permissions and package features.
     */
    private final Application app = Device.app();

    /**
     * The CMS is started first, so the device starts with the catalogue already served.
     */
    @Before
    public void startDevice() throws Exception {
        ReplacementCms.start();
        Device.start();
    }

    @AfterClass
    public static void stopCms() {
        ReplacementCms.stop();
    }

    @Test
    public void firstStartOutsideTheEuReachesTheListWithTheCmsTitles() throws Exception {
        // setup runs the whole create, start and resume cycle. With the default qualifiers, unlike
        // the de-rDE test below, no consent dialog is awaited before the list is started.
        Robolectric.buildActivity(StartupActivity.class).setup();
        Intent next = nextActivity();
        assertEquals(SelectContentActivity.class.getName(), next.getComponent().getClassName());
        // The user is marked as validated although no dialog was answered.
        assertTrue(GDPRUtil.Companion.hasPreviouslyValidatedUser(app));

        // the first category, Nature, of the Cardboard catalogue; the expired film is gone
        assertEquals(List.of("Northern Lights", "Deep Sea"), titles(startList(next)));
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void anEuAnswerShowsTheConsentDialogAndStoresBothAnswers() throws Exception {
        // The whole flow runs twice, accepting then refusing, so both stored answers are checked.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            // Clearing the GDPR preferences gives each pass a start with no stored answer.
            GDPRUtil.Companion.getPrefs(app).edit().clear().commit();
            Robolectric.buildActivity(StartupActivity.class).setup();
            // The dialog can appear after setup returns, so the test waits for a showing
            // AlertDialog instead of reading it at once.
            assertTrue(await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
            AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
            // Not cancelable: only one of the two buttons dismisses it.
            assertFalse(shadowOf(consent).isCancelable());
            consent.getButton(button).performClick();
            // Takes the activity that the answer started before the stored preferences are read.
            nextActivity();
            assertTrue(GDPRUtil.Companion.hasPreviouslyChosenConsentOption(app));
            // Positive stores consent as true and negative as false; both passes also store that a
            // choice was made.
            assertEquals(button == AlertDialog.BUTTON_POSITIVE, GDPRUtil.Companion.getUserConsented(app));
        }
    }

    @Test
    public void aCategoryFromTheDrawerFiltersTheList() throws Exception {
        SelectContentActivity list = startList(SelectContentActivity.createLaunchIntent(app));
        CategoryList categories = list.findViewById(R.id.categoryMainList);
        // The same view, seen as a RecyclerView so it can be measured and laid out by hand;
        // without a layout it has no child rows to click.
        RecyclerView drawer = categories;
        drawer.measure(0, 0);
        // A 1080 by 1920 layout gives room for the rows; getChildAt(1) below needs at least two
        // laid-out rows.
        drawer.layout(0, 0, 1080, 1920);
        // the drawer's second row: Cities
        drawer.getChildAt(1).performClick();
        // Waits for the filtered title to appear, then asserts the list holds exactly that title.
        await(() -> titles(list).contains("City Walk"));
        assertEquals(List.of("City Walk"), titles(list));
    }

    @Test
    public void aSearchFiltersTheList() throws Exception {
        SelectContentActivity list = startList(SelectContentActivity.createLaunchIntent(app));
        // The search button opens the field before text is typed. The test expects the lowercase
        // "walk" to match "City Walk".
        list.findViewById(R.id.search_input_search_button).performClick();
        ((EditText) list.findViewById(R.id.search_input_edit_text_field)).setText("walk");
        await(() -> titles(list).equals(List.of("City Walk")));
        assertEquals(List.of("City Walk"), titles(list));
    }

    @Test
    public void contentOnExternalStorageWithoutThePermissionOpensPermissionsActivity() throws Exception {
        // A film in ContentManager.CONTENT_DIR on external storage, with the storage permission
        // denied below, is the setup under which the list hands over to PermissionsActivity.
        File sideloaded = new File(Environment.getExternalStorageDirectory(), ContentManager.CONTENT_DIR);
        sideloaded.mkdirs();
        Files.write(new File(sideloaded, "film.mp4").toPath(), new byte[]{0, 0, 0, 24});
        shadowOf(app).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only create runs. The list finishes in onCreate, so it is never started or resumed.
        SelectContentActivity list = Robolectric.buildActivity(SelectContentActivity.class,
                SelectContentActivity.createLaunchIntent(app)).create().get();
        assertTrue(list.isFinishing());
        assertEquals(PermissionsActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void aWatchLinkOpensTheListWithThatContentInjected() throws Exception {
        // a film that the Cardboard catalogue does not list
        Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://www.vr-films.example/watch/id/105"))).setup();
        // The watch link for film 105 still leads to the list first, not straight to the detail
        // page.
        Intent next = nextActivity();
        assertEquals(SelectContentActivity.class.getName(), next.getComponent().getClassName());

        startList(next);
        // Starting the list is enough for it to start ContentDetailActivity; no row is tapped.
        Intent detail = nextActivity();
        assertEquals(ContentDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The loader knows film 105's title although the catalogue does not list it.
        assertEquals("Lost Reel", WithinContentLoader.getInstance().getTitle(105));
    }

    @Test
    public void withADaydreamHeadsetTheSplashVrButtonLaunchesTheDaydreamVrActivity() throws Exception {
        // With the high-performance VR feature declared, the list sends the user to SplashActivity
        // first.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE, true);
        // Only create runs; the redirect to the splash is started from onCreate.
        Robolectric.buildActivity(SelectContentActivity.class, SelectContentActivity.createLaunchIntent(app)).create();
        Intent splash = nextActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());

        SplashActivity splashScreen = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        splashScreen.findViewById(R.id.daydream_vr_button).performClick();
        // The VR button leads back to the list, which this time forwards to
        // DaydreamCompatActivity.
        Robolectric.buildActivity(SelectContentActivity.class, nextActivity()).setup();
        Intent compat = nextActivity();
        assertEquals(DaydreamCompatActivity.class.getName(), compat.getComponent().getClassName());
        Robolectric.buildActivity(DaydreamCompatActivity.class, compat).setup();
        // The compat activity in turn launches the Unity Daydream player activity.
        assertEquals(DaydreamVRUnityPlayerActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void withoutADaydreamHeadsetTheShortcutOpensTheListAndIsNotReturnedTo() throws Exception {
        // Without the VR feature, the shortcut's launcher intent falls back to the list, shows the
        // incompatibility toast and finishes, so Back does not return to it.
        DaydreamCompatActivity compat = Robolectric.buildActivity(DaydreamCompatActivity.class,
                DaydreamCompatActivity.getLauncherIntent(app)).setup().get();
        assertEquals(SelectContentActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(app.getString(R.string.shortcut_daydream_incompatible), ShadowToast.getTextOfLatestToast());
        assertTrue(compat.isFinishing());
    }
}
