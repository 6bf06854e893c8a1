/*
 * Turns download plugin events arriving on the default EventBus into tracker calls, skipping some
 * streaming activity. Each tracked handler builds the default tracker properties and adds the
 * content id, title and location from WithinContentLoader. It then reports a start, end, stop or
 * error, passing the id read back from the properties under "contentStrId". init keeps a single
 * registered instance in a static field, and events posted before it runs are not seen.
 */
package com.altalin.vrsecardboard;

import com.altalin.contentdownloadplugin.ContentStateChangedEvent;
import com.altalin.contentdownloadplugin.DownloadService;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.events.CancelDownloadEvent;
import com.altalin.contentdownloadplugin.events.ContentDeletedEvent;
import com.altalin.contentdownloadplugin.events.DownloadEvent;
import com.altalin.contentdownloadplugin.events.DownloadFailedEvent;
import com.altalin.contentdownloadplugin.events.DownloadSuccessEvent;
import com.altalin.contentdownloadplugin.models.DownloadItem;
import com.altalin.vrsecardboard.util.SirenUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import within.android.siren.SirenApi;
import within.android.siren.SirenLogger;

/**
 * SirenDownloadListener is responsible for hooking into download events
 * and sending data off to the Siren tracker
 */

public class SirenDownloadListener {

    /**
     * The first init call sets this, and later calls see it non-null and return, so init registers
     * at most one subscriber.
     */
    private static SirenDownloadListener instance;

    public static void init() {
        if(instance != null) return;
        instance = new SirenDownloadListener();
    }

    /**
     * Because the constructor is public, building an instance directly registers an extra
     * subscriber outside init, and each such instance handles every event.
     */
    public SirenDownloadListener(){
        // Register for download events
        EventBus.getDefault().register(this);
    }

    /**
     * This handler checks streaming through the event's own flag, whereas the cancel, failure and
     * state handlers ask DownloadService by content id.
     */
    public void onEvent(DownloadSuccessEvent e) {
        if(!e.isStreaming) {
            // Download Successful
            HashMap<String, String> properties = VRSEApplication.getInstance().getDefaultTrackerProperties(false);
            String contentStrId = WithinContentLoader.getInstance().getStringIdForTracking(e.contentId);
            String mediaStartLocation = WithinContentLoader.getInstance().getLocationForContent(e.contentId);
            SirenUtil.injectContentToProperties(properties, contentStrId, WithinContentLoader.getInstance().getTitle(e.contentId), mediaStartLocation);
            VRSEApplication.getInstance().getTracker().ContentDownloadEnd(properties.get("contentStrId"), properties);
        }
    }

    public void onEvent(ContentDeletedEvent e) {
        // Intentionally does nothing
    }

    /**
     * A starting download is only logged here. The tracker's start event is sent from the
     * state-change handler when the state becomes DOWNLOADING.
     */
    public void onEvent(DownloadEvent e) {
        if (e.isDownloading) {

            // Download Start
            SirenLogger.Companion.log("DownloadEvent");
        }
    }

    public void onEvent(CancelDownloadEvent e) {
        if (!DownloadService.isStreaming(e.contentId)) {
            // Download Cancelled
            HashMap<String, String> properties = VRSEApplication.getInstance().getDefaultTrackerProperties(false);
            SirenUtil.injectContentToProperties(
                    properties,
                    WithinContentLoader.getInstance().getStringIdForTracking(e.contentId),
                    WithinContentLoader.getInstance().getTitle(e.contentId),
                    WithinContentLoader.getInstance().getLocationForContent(e.contentId));
            VRSEApplication.getInstance().getTracker().ContentDownloadStopped(properties.get("contentStrId"), properties);
        }
    }

    /**
     * Failures are reported for both streams and downloads, told apart by the event name passed to
     * AppError.
     */
    public void onEvent(DownloadFailedEvent e) {
        // Download Failed
        SirenApi t = VRSEApplication.getInstance().getTracker();
        HashMap<String, String> properties = VRSEApplication.getInstance().getDefaultTrackerProperties(false);

        SirenUtil.injectContentToProperties(
                properties,
                WithinContentLoader.getInstance().getStringIdForTracking(e.contentId),
                WithinContentLoader.getInstance().getTitle(e.contentId),
                WithinContentLoader.getInstance().getLocationForContent(e.contentId));

        String msg = null;
        // CUSTOM sends the event's custom message, while DOWNLOAD and INSUFFICIENT_SPACE send the
        // failure value's own toString text. Any other failure value leaves the message null.
        switch (e.failure) {
            case CUSTOM:
                msg = e.customMessage;
                break;
            case DOWNLOAD:
            case INSUFFICIENT_SPACE:
                msg = e.failure.toString();
                break;
        }
        t.AppError(DownloadService.isStreaming(e.contentId) ? "streamDownloadFailed" : "downloadFailed", msg, properties);
    }

    public void onEvent(ContentStateChangedEvent event) {
        if (DownloadService.isStreaming(event.contentId)) {
            // Don't track stream state change events
            return;
        }

        // Occurs when state changes, e.g. downloadStart
        DownloadItem.STATE state = DownloadItem.STATE.fromValue(event.state);
        // fromValue gives null for a value it does not map, and such events are dropped before any
        // tracker work.
        if (state == null) {
            return;
        }
        SirenApi t = VRSEApplication.getInstance().getTracker();
        HashMap<String, String> properties = VRSEApplication.getInstance().getDefaultTrackerProperties(false);

        SirenUtil.injectContentToProperties(
                properties,
                WithinContentLoader.getInstance().getStringIdForTracking(event.contentId),
                WithinContentLoader.getInstance().getTitle(event.contentId),
                WithinContentLoader.getInstance().getLocationForContent(event.contentId));

        // Only DOWNLOADING produces a tracker call. For every other state the properties are built
        // and then discarded.
        switch (state) {
            case DOWNLOADING:
                //send download start event
                t.ContentDownloadStart(properties.get("contentStrId"), properties);
                break;
            default:
                break;
        }
    }

}
