/*
 * Singleton broadcast receiver that watches connectivity changes and tells registered listeners
 * when the Wi-Fi-or-data state changes. create replaces the singleton and unregisters the old one,
 * while getInstance may build one without a context that getInstance(Context) fills in later.
 * start registers for CONNECTIVITY_ACTION with the held context, and stop and destroy unregister
 * it. Each broadcast recomputes Wi-Fi and data status, compares them with the last stored values,
 * notifies on any difference, and then stores the new values.
 */
package com.altalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class NetworkListeningInterface extends BroadcastReceiver {
    private static NetworkListeningInterface instance;

    static SELogUtil log = new SELogUtil(NetworkListeningInterface.class.getSimpleName());

    private ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * Static, so it is shared across instances created by create; holds the last combined state
     * seen by onReceive.
     */
    public static boolean bConnected = false;

    /**
     * Held weakly, so the receiver does not keep the context alive; once it is collected, register
     * and unregister do nothing.
     */
    private WeakReference<Context> context;
    ConnectivityManager connManager;

    /**
     * Last Wi-Fi and data states, compared in onReceive; manualNetworkCheck also overwrites them.
     */
    boolean wifiConnected;
    boolean dataConnected;

    private NetworkListeningInterface() {
    }

    private NetworkListeningInterface(Context context) {
        log.d("Init");
        this.context = new WeakReference<>(context);
    }

    public interface Listener {
        void onNetworkStateChanged(boolean connected);
    }

    public static NetworkListeningInterface create(Context context) {
        if (instance != null) {
            instance.unregister();
        }
        instance = new NetworkListeningInterface(context);
        return instance;
    }

    public static NetworkListeningInterface getInstance() {
        if (instance == null) {
            instance = new NetworkListeningInterface();
        }
        return instance;
    }

    /**
     * getInstance() always yields an instance, so in practice a missing or collected context is
     * attached to the existing singleton, and a live one is kept.
     */
    public static NetworkListeningInterface getInstance(Context context) {
        if (getInstance() == null) {
            return create(context);
        } else if (getInstance().context == null || getInstance().context.get() == null) {
            getInstance().context = new WeakReference<>(context);
            return getInstance();
        } else {
            return getInstance();
        }
    }

    /**
     * Null is ignored; an equal listener already present is removed and re-added, so there are no
     * duplicates and re-adding moves it to the end of the notify order.
     */
    public void addListener(Listener list) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        if (list == null)
            return;

        try {
            if (listeners.contains(list))
                listeners.remove(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        listeners.add(list);
    }

    public void removeListener(Listener list) {
        if (listeners.contains(list)) {
            listeners.remove(list);
        }
    }

    public void removeListeners() {
        listeners = new ArrayList<>();
    }

    public void start() {
        log.d("Starting...");
        register();
        log.d("Started");
    }

    public void stop() {
        log.d("Stopping...");
        unregister();
        log.d("Stopped");
    }

    public void destroy() {
        unregister();
    }

    /**
     * Without a live context this reports connected instead of checking.
     */
    public boolean manualNetworkCheck() {
        if (context != null && context.get() != null) {
            return manualNetworkCheck(context.get());
        }
        return true;
    }

    public static int type = 0;

    /**
     * Registration errors are logged, not thrown; with no live context nothing is registered,
     * though "register" is still logged.
     */
    private void register() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            if (context != null && context.get() != null) {
                context.get().registerReceiver(this, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        log.d("register");
    }

    /**
     * Unregistering a receiver that was never registered throws IllegalArgumentException, which is
     * caught here, so create can call this on an instance that never started.
     */
    private void unregister() {
        try {
            if (context != null && context.get() != null)
                context.get().unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        log.d("unregister");
    }

    /**
     * Caches the ConnectivityManager on the singleton using the application context; a network
     * that is still connecting already counts as connected.
     */
    public static boolean checkConnectivity(Context context) {
        if (getInstance().connManager == null)
            getInstance().connManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = getInstance().connManager.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null;
        if (isConnected) {
            isConnected = activeNetwork.isConnectedOrConnecting();
        }

        return isConnected;
    }

    /**
     * True only when the active network is Wi-Fi and fully connected; the lazy lookup here needs a
     * live context if no manager has been cached yet.
     */
    public boolean isWifiConnected() {
        if (connManager == null)
            connManager = (ConnectivityManager) context.get().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        return getInstance(context).isWifiConnected();
    }

    public static boolean hasInternet(Context c) {
        return checkConnectivity(c);
    }


    /**
     * Updates the stored Wi-Fi and data states, so a later broadcast compares against these values
     * and stays silent if nothing changed since this check.
     */
    public boolean manualNetworkCheck(Context context) {
        if (connManager == null)
            connManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiConnected = isWifiConnected();
        dataConnected = hasInternet(context);

        return wifiConnected || dataConnected;
    }

    boolean canUseData;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isWifi = isWifiConnected();
        canUseData = true;

        boolean hasData = hasInternet(context);
        boolean CONN = isWifi || hasData;
        // Any change notifies, even with the same combined result: moving from Wi-Fi to mobile
        // data keeps CONN true but flips isWifi, so listeners receive true again.
        if (bConnected != CONN ||
            dataConnected != hasData
                || wifiConnected != isWifi) {

            // Each listener's exception is caught so the remaining listeners still get the event.
            for (Listener list : listeners) {
                try {
                    list.onNetworkStateChanged(CONN);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Stored only after notifying, so the comparison above always uses the state from before
        // this broadcast.
        wifiConnected = isWifi;
        dataConnected = hasData;
        bConnected = CONN;
    }
}
