/*
 * Checks internet reachability once, at construction, through InternetCheck and copies that result
 * into both flags.
 */
package com.altalin.vrsecardboard.events;

import com.altalin.vrsecardboard.tasks.InternetCheck;

public class OnConnectivityEvent {

    public boolean isInternetAvailable;
    public boolean isNetworkConnected;


    public OnConnectivityEvent() {
        isInternetAvailable = InternetCheck.hasInternet();
        isNetworkConnected = isInternetAvailable;
    }

}
