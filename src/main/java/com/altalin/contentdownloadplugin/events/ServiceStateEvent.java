package com.altalin.contentdownloadplugin.events;

/**
 * Posted when the download service changes state; the value is a DownloadService.STATE value.
 */
public class ServiceStateEvent {
    private final int state;

    public ServiceStateEvent(int state) {
        this.state = state;
    }

    public int get() {
        return state;
    }
}
