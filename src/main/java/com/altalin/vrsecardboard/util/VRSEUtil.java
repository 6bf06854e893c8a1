/*
 * Static helpers that answer device questions, start the VR player or the VR services app, and
 * hash a file. Most of them reach Android through the context held by VRSEApplication, so they
 * work without an activity but need that application instance to exist first.
 */
package com.altalin.vrsecardboard.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.altalin.contentdownloadplugin.models.within.DisplayImageSize;
import com.altalin.unityvrstartup.DaydreamVRUnityPlayerActivity;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Device and app helpers of the phone app.
 */
public class VRSEUtil {
    private static final String VR_SERVICES_PACKAGE = "com.google.vr.vrcore";

    /** A Daydream-ready phone: one that offers the high-performance VR mode. */
    public static boolean usingDaydreamHMD(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_VR_MODE_HIGH_PERFORMANCE);
    }

    public static Intent getUnityPlayerIntent(Context context) {
        return DaydreamVRUnityPlayerActivity.getLaunchIntent(context);
    }

    public static boolean isTablet() {
        // Read through the application context, so it can be called from anywhere, not only from
        // an activity.
        return getApplicationContext().getResources().getBoolean(R.bool.isTablet);
    }

    public static Context getApplicationContext() {
        return VRSEApplication.getInstance().getApplicationContext();
    }

    public static DisplayImageSize getImageSize(boolean isProfile) {
        return new DisplayImageSize();
    }

    /**
     * Streams the file in 8 KB chunks, so the whole file never has to fit in memory. It returns
     * the MD5 as lowercase hex with two digits per byte: 16 bytes give 32 characters, and a byte
     * of 10 gives "0a". A missing or unreadable file gives null rather than an exception.
     */
    public static String getMD5ForFile(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static boolean hasGoogleVrServices() {
        try {
            // Flags of 0 ask for no extra details, so this only tests whether the package is
            // installed. A missing package throws, and the catch turns that into false.
            getApplicationContext().getPackageManager().getPackageInfo(VR_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the VR services app, where the headset (viewer) is chosen. */
    public static void launchGoogleVrViewerSettings() {
        Context context = getApplicationContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(VR_SERVICES_PACKAGE);
        // There is no intent when the package is absent or has no launcher activity, and then
        // nothing is started.
        if (intent != null) {
            // The application context is not an activity, so the new-task flag is needed to start
            // an activity from it.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
