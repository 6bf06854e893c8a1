/*
 * Carries a single connected-or-not flag as a plain event object.
 */
package com.altalin;

public class NetworkChangeEvent {

    public NetworkChangeEvent(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public boolean isConnected;
}
