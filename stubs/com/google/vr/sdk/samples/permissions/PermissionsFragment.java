/*
 * Stand-in for the permissions fragment of the Google VR SDK's permission sample
 * (com.google.vr.sdk.samples.permissions.PermissionsFragment): it receives the result that
 * PermissionsDialogActivity reports, and keeps it for the caller that asked.
 */
package com.google.vr.sdk.samples.permissions;

import android.app.Fragment;
import android.util.Log;

public class PermissionsFragment extends Fragment {

    /** Null until a request has ended; then whether every permission was granted. */
    public static volatile Boolean lastResult;

    public static void PermissionsResult(boolean success) {
        lastResult = success;
        Log.i("PermissionsFragment", "permissions granted: " + success);
    }
}
