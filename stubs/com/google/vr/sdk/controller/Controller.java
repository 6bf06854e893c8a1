/*
 * Stand-in for the Daydream controller (com.google.vr.sdk.controller.Controller). The controller
 * is a device that is not rebuilt: none is ever connected, so it stays still with its buttons up.
 */
package com.google.vr.sdk.controller;

public class Controller {

    public static class ConnectionStates {
        public static final int DISCONNECTED = 0;
        public static final int CONNECTED = 2;
    }

    public abstract static class EventListener {
        public void onConnectionStateChanged(int state) {
        }

        public void onUpdate() {
        }
    }

    public final Orientation orientation = new Orientation();
    public boolean clickButtonState;
    public boolean appButtonState;
    EventListener eventListener;

    Controller() {
    }

    public void setEventListener(EventListener listener) {
        eventListener = listener;
    }

    /** Copies the controller's latest state into the fields; with no controller they keep theirs. */
    public void update() {
    }
}
