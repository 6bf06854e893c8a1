/*
 * Checks the content list with the network off. The test writes one film's folder and JSON
 * description under the content root, then starts the list. It expects that film's title alone,
 * then the announcement from the failed update check, then the connectivity dialog behind the
 * offline icon. ReplacementCms and Device are started before each test, and the CMS is stopped
 * once after the class.
 */
package com.altalin.vrsecardboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.altalin.vrsecardboard.Device.await;
import static com.altalin.vrsecardboard.Device.startList;
import static com.altalin.vrsecardboard.Device.titles;

import android.app.Application;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.altalin.contentdownloadplugin.ReplacementCms;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.vrsecardboard.activities.SelectContentActivity;
import com.altalin.vrsecardboard.util.AnnouncementsDialog;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The content list without a network; a process of its own, since the update check's announcement
 * shows once per process.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineListTest {
    /**
     * The application that the content root and the list's launch intent are resolved against.
     */
    private final Application app = Device.app();

    /**
     * The CMS is started before the device in every test, and is stopped only once, after the last
     * test of the class.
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
    public void offlineShowsTheConnectivityDialogAndOnlyDownloadedContent() throws Exception {
        // The network is turned off before any file is written or the list starts, so the list
        // opens offline and its update check fails.
        Device.network(false);
        File root = ContentManager.getContentRoot(app);
        // The folder name matches the path field of the JSON written below, which ties the
        // description to the folder holding video.mp4.
        new File(root, "Content_101").mkdirs();
        Files.write(new File(root, "Content_101/video.mp4").toPath(), new byte[]{0, 0, 0, 24});
        Files.write(new File(root, "Content_101.json").toPath(), ("{\"id\":101,\"title\":\"Northern Lights\","
                + "\"path\":\"Content_101\",\"cameras\":[{\"video\":\"video.mp4\",\"video_format\":\"mono\"}]}")
                .getBytes(StandardCharsets.UTF_8));

        SelectContentActivity list = startList(SelectContentActivity.createLaunchIntent(app));
        // Only the film written above is listed: with no network, no CMS title appears.
        assertEquals(List.of("Northern Lights"), titles(list));
        // the update check failed, so the announcement shows first; once it is closed, the
        // offline icon opens the connectivity dialog
        assertTrue(await(AnnouncementsDialog.INSTANCE::isVisible));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait result is not asserted; it only keeps the icon tap from racing the closing
        // announcement.
        await(() -> !AnnouncementsDialog.INSTANCE.isVisible());
        list.findViewById(R.id.offlineHeaderImage).performClick();
        // Passes only once a ConnectivityDialog fragment has a view whose offline layout is
        // VISIBLE, so the offline state is checked, not just the dialog's presence.
        assertTrue(await(() -> list.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ConnectivityDialog && f.getView() != null
                        && f.getView().findViewById(R.id.offlineLayout).getVisibility() == View.VISIBLE)));
    }

}
