package com.google.vr.sdk.samples.permissions;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

/**
 * This class is responsible for retrieving and communicating the result of a permission request.
 * When created, this Activity is passed a list of permissions via an Intent.
 * After requesting the permissions, it notifies PermissionsFragment of the result.
 */
public class PermissionsDialogActivity extends Activity {

    private static final String TAG = PermissionsDialogActivity.class.getSimpleName();

    /** The request code used for the permission request. */
    private static final int RequestCode = 2002;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Display the permissions message.
        setContentView(R.layout.dialog);

        // Dissect the Intent for information.
        Intent intent = getIntent();
        // Without this extra no request is made, so the fragment is never told and the return
        // button stays hidden.
        if (intent.hasExtra("com.google.vr.sdk.samples.permissions.PermissionArray")) {

            // Request the specific permissions.
            String[] intentArray =
                intent.getStringArrayExtra("com.google.vr.sdk.samples.permissions.PermissionArray");
            requestPermissions(intentArray, RequestCode);
        }
    }

    /**
     * Returns to VR by closing this Activity.
     *
     * @param v The view that triggered the return.
     */
    public void returnToVR(View v) {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        // Results for any other request code are dropped: the fragment gets no result and the
        // button stays hidden.
        if (requestCode == RequestCode) {
            // Determine if all permissions were granted.  If any were denied, success will be false.
            boolean success = true;
            // An empty grantResults array leaves success true.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    success = false;
                    break;
                }
            }

            // Inform PermissionsFragment of the result.
            PermissionsFragment.PermissionsResult(success);

            // Display the button to return to VR.
            findViewById(R.id.return_button).setVisibility(View.VISIBLE);
        }
    }
}
