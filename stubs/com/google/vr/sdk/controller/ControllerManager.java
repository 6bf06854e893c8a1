/*
 * Stand-in for the Daydream controller service (com.google.vr.sdk.controller.ControllerManager).
 * No controller service runs here: once started, the manager reports that and a disconnected
 * controller (see Controller).
 */
package com.google.vr.sdk.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ControllerManager {

    public interface EventListener {
        void onApiStatusChanged(int status);

        void onRecentered();
    }

    public static class ApiStatus {
        public static final int OK = 0;
        public static final int UNAVAILABLE = 2;

        public static String toString(int status) {
            return status == OK ? "OK" : status == UNAVAILABLE ? "UNAVAILABLE" : "UNKNOWN";
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EventListener listener;
    private final Controller controller = new Controller();

    public ControllerManager(Context context, EventListener listener) {
        this.listener = listener;
    }

    public Controller getController() {
        return controller;
    }

    public void start() {
        handler.post(() -> {
            listener.onApiStatusChanged(ApiStatus.UNAVAILABLE);
            if (controller.eventListener != null) {
                controller.eventListener.onConnectionStateChanged(Controller.ConnectionStates.DISCONNECTED);
            }
        });
    }

    public void stop() {
        // Here stop only drops a start() report still queued on the main thread, whereas the real
        // manager also disconnects from the controller service.
        handler.removeCallbacksAndMessages(null);
    }
}
