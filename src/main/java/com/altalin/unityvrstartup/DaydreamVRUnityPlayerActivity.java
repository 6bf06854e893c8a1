/*
 * Runs the shared VR Unity player for the Daydream platform and supplies its launch intent, QA
 * flag and deeplink URL prefix. At creation it stores any pending store deeplink on the content
 * loader before the base onCreate runs. A later intent carrying the restart flag tears down the
 * Unity player and runs onCreate again. launch2D leaves VR by starting the 2D content selection
 * screen and ending the process.
 */
package com.altalin.unityvrstartup;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;

import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.managers.StoreManager;
import com.altalin.contentdownloadplugin.models.within.Platform;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

public class DaydreamVRUnityPlayerActivity extends VRUnityPlayerActivity {

    public static final String RESTART_UNITY = "UNITY_RESTART_FLAG";
    /**
     * Null until isQABuild first runs; after that it caches the result.
     */
    AtomicBoolean isQA = null;
    Handler handler;


    @Override
    protected Platform getPlatform() {
        return Platform.DAYDREAM;
    }

    @Override
    protected Intent getLaunchIntent() {
        return getLaunchIntent(this);
    }

    @Override
    protected boolean isQABuild() {
        if (isQA == null) {
            isQA = new AtomicBoolean(false);
            try {
                // Reads a build flag reflectively. On any of the caught failures the cache stays
                // false, so the lookup is tried only once.
                Class vr = Class.forName("com.altalin.vrsecardboard.BuildConfig");
                Field f = vr.getField("CONTENT_QA");
                // The field is read as static, so the object argument passed to getBoolean has no
                // effect.
                isQA.set(f.getBoolean(vr));
            } catch (ClassNotFoundException | IllegalAccessException | NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        return isQA.get();
    }

    public static Intent getLaunchIntent(Context context) {
        Intent launchIntent = new Intent(context, DaydreamVRUnityPlayerActivity.class);
        return launchIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Consuming the stored deeplink here makes it available on the loader before the base
        // class sets up the player.
        WithinContentLoader.deeplinkData = StoreManager.consumeDeeplinkData(getApplicationContext());
        super.onCreate(savedInstanceState);
        handler = new Handler(Looper.getMainLooper());
        // Clear the restart flag from the intent that started the activity.
        getIntent().removeExtra(RESTART_UNITY);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only acts when a Unity player exists. The restart re-enters onCreate with no saved
        // state, which also reconsumes deeplink data and creates a new handler.
        if (intent.getBooleanExtra(RESTART_UNITY, false) && mUnityPlayer != null) {
            mUnityPlayer.quit();
            onCreate(null);
            // Resets the flag on the delivered intent so the same intent does not trigger another
            // restart.
            intent.putExtra(RESTART_UNITY, false);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void launch2D() {
        // Assumes the package has a launch intent, since the result is used without a null check.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        ComponentName component = ComponentName.createRelative(this, "com.altalin.vrsecardboard.activities.SelectContentActivity");
        launchIntent.setComponent(component);
        // CLEAR_TOP removes any activities above an existing SelectContentActivity instance
        // instead of stacking a new one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launchIntent);
        finish();
        // Ends the whole process after finishing, so the 2D activity starts in a fresh process.
        System.exit(0);
    }

    @Override
    protected String getDeeplinkFormat() {
        return "https://vrapp.example/watch/daydream/id/";
    }
}
