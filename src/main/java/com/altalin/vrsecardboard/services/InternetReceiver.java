package com.altalin.vrsecardboard.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.altalin.vrsecardboard.events.OnConnectivityEvent;

import de.greenrobot.event.EventBus;

/**
 * Registered for connectivity changes by the streaming player: tells it whether the device is
 * online now.
 */
public class InternetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new OnConnectivityEvent());
    }
}
