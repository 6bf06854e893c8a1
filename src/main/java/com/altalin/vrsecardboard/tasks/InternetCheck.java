package com.altalin.vrsecardboard.tasks;

import com.altalin.NetworkListeningInterface;
import com.altalin.vrsecardboard.util.VRSEUtil;

/**
 * Whether the device is online, or on Wi-Fi, at the moment of asking.
 */
public class InternetCheck {

    public static boolean hasInternet() {
        return NetworkListeningInterface.hasInternet(VRSEUtil.getApplicationContext());
    }

    public static boolean isWifiConnected() {
        return NetworkListeningInterface.isWifiConnected(VRSEUtil.getApplicationContext());
    }
}
