/*
 * Bridges a launcher shortcut or browsable link into the VR player. On resume it stores any
 * deeplink extra, then either hands the Unity player intent to Daydream or falls back to the
 * content selection screen with a toast. A flag set after the VR launch makes the next resume open
 * content selection instead of launching again.
 */
package com.altalin.vrsecardboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.vr.ndk.base.DaydreamApi;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.managers.StoreManager;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.util.VRSEUtil;

public class DaydreamCompatActivity extends Activity {
    public static final String ACTION_LAUNCH_SHORTCUT_DAYDREAM = "action.launch.shortcut.daydream";
    public static final String DEEPLINK_EXTRA_KEY = "deeplink";

    /**
     * Kept only in memory, so it is false for each newly created instance and the first resume
     * always tries the launch.
     */
    private boolean launchedToVr = false;

    @Override
    public void onCreate(Bundle saveBundle){
        super.onCreate(saveBundle);
        setContentView(R.layout.black);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reaching this branch means the user came back from the VR launch, so content selection
        // opens and this activity finishes rather than launching again.
        if( launchedToVr ) {
            Intent i = new Intent(DaydreamCompatActivity.this, SelectContentActivity.class);
            startActivity(i);
            finish();
        }
        else {
            LaunchDaydream();
        }
    }

    public void LaunchDaydream() {
        /*
         * Kick off the opening of the Daydream intent when
         * conditions are met.
         */
        String action = this.getIntent().getAction();
        // The deeplink is stored before the launch decision, so it is saved even when the device
        // falls back to content selection.
        if (this.getIntent().hasExtra(DEEPLINK_EXTRA_KEY)) {
            String deeplink = this.getIntent().getStringExtra(DEEPLINK_EXTRA_KEY);
            setDeeplinkData(deeplink);
        }

        // Run Daydream Intent on UI Thread
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A VR launch needs a Daydream headset, a non-null action, and either the shortcut
                // action or a BROWSABLE category. For example, a browsable link opened on a device
                // without a Daydream headset takes the fallback branch.
                if(VRSEUtil.usingDaydreamHMD(getApplicationContext()) &&
                        action != null &&
                        (action.equals(ACTION_LAUNCH_SHORTCUT_DAYDREAM) || (getIntent().getCategories() != null
                                && getIntent().getCategories().contains(Intent.CATEGORY_BROWSABLE)))) {

                    DaydreamApi daydreamApi = DaydreamApi.create(getApplicationContext());
                    daydreamApi.launchInVr(DaydreamApi.setupVrIntent(VRSEUtil.getUnityPlayerIntent(DaydreamCompatActivity.this.getApplicationContext())));
                    // The API object is closed right after the launch request, and the flag is set
                    // so that onResume handles the return trip.
                    daydreamApi.close();
                    launchedToVr = true;
                } else {
                    // This activity is finished after handing off to content selection, so it is
                    // not returned to.
                    Toast.makeText(getApplicationContext(), getString(R.string.shortcut_daydream_incompatible), Toast.LENGTH_SHORT).show();

                    startActivity(new Intent(DaydreamCompatActivity.this.getApplicationContext(), SelectContentActivity.class));
                    finish();
                }
            }
        });
    }

    public static Intent getLauncherIntent(Context context) {
        // CLEAR_TASK only takes effect together with NEW_TASK, so the pair starts this activity in
        // a fresh task and clears any existing one.
        return new Intent(context, DaydreamCompatActivity.class)
                .setAction(ACTION_LAUNCH_SHORTCUT_DAYDREAM)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent getLauncherIntent(Context context, String deeplink) {
        Intent intent = getLauncherIntent(context);
        intent.putExtra(DEEPLINK_EXTRA_KEY, deeplink);

        return intent;
    }

    public static String getDeeplinkData(){
        Log.d("DaydreamCompatActivity", "getDeeplinkData");
        // Reads the static field on WithinContentLoader, while setDeeplinkData writes through
        // StoreManager with the application context.
        return WithinContentLoader.deeplinkData;
    }

    public static void setDeeplinkData(String deeplinkData){

        Log.d("DaydreamCompatActivity", "setDeeplinkData");
        StoreManager.setDeeplinkData(VRSEApplication.getInstance().getApplicationContext(),deeplinkData);

    }
}
