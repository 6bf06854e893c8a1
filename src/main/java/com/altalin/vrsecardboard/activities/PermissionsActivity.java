/*
 * Gates the app on write access to external storage. A button asks for the permission, and a grant
 * moves on to content selection. A denial shows a dialog that either closes the screen or sends
 * the user to the system settings page. The reason string from the external content search is
 * stored once in onCreate and sent with every tracker event. Returning from settings rechecks the
 * permission and continues if it was granted there.
 */
package com.altalin.vrsecardboard.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.altalin.contentdownloadplugin.ContentDownloader;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;

import java.util.HashMap;

public class PermissionsActivity extends AppCompatActivity {
    Activity thisActivity = this;

    /**
     * These request codes only identify the callback. onRequestPermissionsResult matches the
     * first, and onActivityResult does not check request codes at all.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 111;
    private static final int REQUEST_APP_SETTINGS = 168;
    private HashMap<String, String> props = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_permissions);

        String reasonPermissionNeeded = ContentDownloader.SearchForContentExternally(this, true);

        // The returned text, stored under "reasonPermissionNeeded", rides along with every tracker
        // event this screen sends.
        props.put("reasonPermissionNeeded", reasonPermissionNeeded);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs after any activity result, including the settings screen opened by goToSettings. If
        // the permission is still missing, nothing happens and this screen stays open.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            VRSEApplication.getInstance().getTracker().AppEvent("storagePermissionRequestGranted", props);
            Intent i = new Intent(PermissionsActivity.this, SelectContentActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * The unused View parameter matches a click handler signature. The outcome arrives later in
     * onRequestPermissionsResult.
     */
    public void requestPermission(View v) {
        VRSEApplication.getInstance().getTracker().AppEvent("storagePermissionRequestStarted", props);

        // Requests permission.
        ActivityCompat.requestPermissions(PermissionsActivity.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }

    public void exit(View v) {
        finish();
    }

    private void goToSettings() {
        VRSEApplication.getInstance().getTracker().AppEvent("permissionSettingsOpened", props);
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Started for a result so that coming back lands in onActivityResult for the recheck.
        startActivityForResult(i, REQUEST_APP_SETTINGS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // After a denial this is false once the user has chosen never ask again. In that case the
        // dialog offers Settings instead of Cancel and tells the user to enable storage there.
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(thisActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request is stopped by Denied also clicking Never ask again
        String neutral = this.getString(R.string.action_cancel);
        if (!showRationale) {
            neutral = this.getString(R.string.action_settings);
        }

        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    VRSEApplication.getInstance().getTracker().AppEvent("storagePermissionRequestGranted", props);

                    Intent i = new Intent(PermissionsActivity.this, SelectContentActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    VRSEApplication.getInstance().getTracker().AppEvent("storagePermissionRequestDenied", props);
                    // The exit button always finishes the activity. The other button either
                    // dismisses the dialog, leaving this screen up for another request, or opens
                    // settings, depending on the same showRationale value that chose its label.
                    new AlertDialog.Builder(PermissionsActivity.this).
                            setTitle(R.string.storage_permission_denied).
                            setMessage(showRationale ? getString(R.string.within_will_now_close) : getString(R.string.please_enable_storage_settings)).
                            setPositiveButton(getString(R.string.action_exit), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).
                            setNegativeButton(neutral, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (showRationale) {
                                        dialog.dismiss();
                                    } else {
                                        goToSettings();
                                    }
                                }
                            }).
                            show();
                }
                return;
            }
        }
    }
}
