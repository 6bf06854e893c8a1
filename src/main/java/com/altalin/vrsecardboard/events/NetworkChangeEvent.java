/*
 * Carries whether downloading is currently allowed.
 */
package com.altalin.vrsecardboard.events;

public class NetworkChangeEvent {

    public boolean canDownload;

    public NetworkChangeEvent(boolean canDownload){
        this.canDownload = canDownload;
    }
}
