/*
 * Works out an audio offset from whether sound is going over Bluetooth: 200 when it is, 0 when it
 * isn't. Callers can ask for it directly through getOffset, or register a callback with
 * setupAudioRouteListener that receives the recomputed offset on each MediaRouter route change
 * until destroy unregisters it.
 */
package com.altalin.audiovideo.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRouter;

import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCodeManager;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCode_Plugins;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorSeverity;

/**
 * Detects Bluetooth audio routes and reports the audio offset to apply for them.
 */
public class AudioConnectionUtil {


    public static final int TYPE_VIDEO = 0;
    /**
     * Passed to getSelectedRoute as the route-type mask, so the live-audio route is the one
     * checked.
     */
    public static final int TYPE_AUDIO = 1;

    /**
     * Matched exactly, case-sensitively, against the route description.
     */
    private static final String ROUTE_BLUETOOTH = "Bluetooth audio";

    // Offset reported while Bluetooth audio is connected
    private int audioOffsetBluetooth = 200;
    private Context mContext;
    private MediaRouter mMediaRouter;
    private AudioManager audioManager;
    private AudioChangeCallback callback;


    public AudioConnectionUtil(Context context) {
        this.mContext = context;
        mMediaRouter = (MediaRouter) mContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public int getOffset() {
        return isBluetoothAudioConnected() ? audioOffsetBluetooth : 0;
    }

    public int getOffset(MediaRouter.RouteInfo routeInfo) {
        return isBluetoothAudioConnected(routeInfo) ? audioOffsetBluetooth : 0;
    }


    /**
     * Returns false when no router exists. Any exception while reading the selected route is
     * logged as a warning and also gives false, and a failure inside the logging is swallowed so
     * the method never throws.
     */
    public boolean isBluetoothAudioConnected() {
        if (mMediaRouter == null) {
            return false;
        }
        try {
            return isBluetoothAudioConnected(mMediaRouter.getSelectedRoute(TYPE_AUDIO));
        } catch (Exception e) {
            try {
                ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_30, e, ErrorSeverity.WARNING);
            } catch (Exception ex) {
                //Do nothing
            }
            return false;
        }
    }

    /**
     * The A2DP flag wins first, so while it is on any route counts as Bluetooth; only otherwise is
     * the description compared. routeInfo must therefore be non-null unless A2DP is on.
     */
    public boolean isBluetoothAudioConnected(MediaRouter.RouteInfo routeInfo) {
        try {
            if (audioManager != null && audioManager.isBluetoothA2dpOn()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ROUTE_BLUETOOTH.equals(  routeInfo.getDescription()))
            return true;
        return false;
    }


    /**
     * The callback is stored after registration, so a change arriving between these calls is
     * dropped by the null check in onRouteChanged.
     */
    public void setupAudioRouteListener(AudioChangeCallback callback) {
        mMediaRouter = (MediaRouter) mContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, mediaRouterCallback);
        this.callback = callback;
    }

    /**
     * Assumes mMediaRouter is non-null; the stored callback is left in place.
     */
    public void destroy() {
        mMediaRouter.removeCallback(mediaRouterCallback);
    }


    /**
     * Only onRouteChanged reacts; selection, add, remove, grouping and volume events are ignored.
     */
    MediaRouter.Callback mediaRouterCallback=new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {

        }


        @Override
        public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo info) {

        }


        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {

        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {

        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            // For a changed route described as the Bluetooth route string, the callback receives
            // 200; for any other route with A2DP off it receives 0.
            if(callback!=null)
                callback.onAudioRouteChanged(getOffset(route));
        }

        @Override
        public void onRouteGrouped(MediaRouter router, MediaRouter.RouteInfo info, MediaRouter.RouteGroup group, int index) {

        }

        @Override
        public void onRouteUngrouped(MediaRouter router, MediaRouter.RouteInfo info, MediaRouter.RouteGroup group) {

        }

        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo info) {

        }
    };




    public interface AudioChangeCallback{
        void onAudioRouteChanged(int audioOffset);
    }


}
