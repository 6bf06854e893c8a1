/*
 * On each broadcast, works out again whether downloads may go ahead and reports the answer to
 * DownloadContentService and to EventBus listeners.
 */
package com.altalin.vrsecardboard.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.altalin.vrsecardboard.events.NetworkChangeEvent;
import com.altalin.vrsecardboard.managers.ContentManager;
import com.altalin.vrsecardboard.managers.StoreManager;
import com.altalin.vrsecardboard.tasks.InternetCheck;
import com.altalin.vrsecardboard.util.SELogUtil;
import com.altalin.vrsecardboard.util.VRSEUtil;

/**
 * Receive network Changes
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final SELogUtil log = new SELogUtil(NetworkChangeReceiver.class.getSimpleName());

    /**
     * Overwritten on every broadcast; canDownload reads these fields, so its answer reflects the
     * last broadcast received.
     */
    boolean wifiConnected;
    boolean canUseData;
    boolean dataConnected;
    int state;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        wifiConnected = InternetCheck.isWifiConnected();
        canUseData = !StoreManager.getWifiDownloadOnlyPref(context, false);
        dataConnected = InternetCheck.hasInternet();

        state = ContentManager.getInstance().getServiceState();

        // Let the download service and listeners know whether downloading is possible
        DownloadContentService.startActionCheckState(VRSEUtil.getApplicationContext(),canDownload());
        de.greenrobot.event.EventBus.getDefault().post(new NetworkChangeEvent(canDownload()));
    }

    /**
     * True on Wi-Fi, or when dataConnected is set and the Wi-Fi-only preference is off. For
     * example, no Wi-Fi with Wi-Fi-only set gives false.
     */
    public boolean canDownload(){
        return (wifiConnected || (canUseData && dataConnected));
    }

}
