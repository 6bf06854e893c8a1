/*
 * Drives the download and stream controls on a content detail screen for one content item,
 * identified by mContentId. The constructor finds the views, routes their clicks to onClick and
 * binds to DownloadService and DownloadAudioService. When the main bind succeeds it also
 * subscribes to EventBus, and from then on the connection callbacks and onEvent handlers switch
 * the views between idle, queued, waiting-for-Wi-Fi and downloading. While a progress circle is
 * visible, a main-thread Handler reruns ProgressRunnable every 34 ms to read progress from the
 * services. The owner must forward onResume, onPause and onDestroy, and the context must be an
 * Activity because the event handlers and the settings dialog cast it.
 */
package com.altalin.vrsecardboard.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.contentdownloadplugin.DownloadService;
import com.altalin.contentdownloadplugin.events.CancelDownloadEvent;
import com.altalin.contentdownloadplugin.events.DownloadEvent;
import com.altalin.contentdownloadplugin.events.DownloadFailedEvent;
import com.altalin.contentdownloadplugin.events.DownloadSuccessEvent;
import com.altalin.contentdownloadplugin.events.WaitDownloadEvent;
import com.altalin.contentdownloadplugin.models.DownloadItem;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.activities.ContentDetailActivity;
import com.altalin.vrsecardboard.events.StreamingAudioReadyEvent;
import com.altalin.vrsecardboard.managers.ContentManager;
import com.altalin.vrsecardboard.managers.StoreManager;
import com.altalin.vrsecardboard.models.Camera;
import com.altalin.vrsecardboard.models.ContentImage;
import com.altalin.vrsecardboard.models.ContentLink;
import com.altalin.vrsecardboard.services.DownloadAudioService;
import com.altalin.vrsecardboard.widgets.ProgressCircle;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Handles the logic for downloading and streaming content.
 */
public class DownloadHandler implements View.OnClickListener {

    private static final SELogUtil log = new SELogUtil(DownloadHandler.class.getSimpleName());

    private View mBtnCancelStream;

    private Context mContext;
    /**
     * Created lazily by displayDownloadProgress, so null means polling has never started; the
     * lifecycle methods check it before touching callbacks.
     */
    private Handler mHandler;
    private TextView mBtnStream;
    private TextView mBtnDownload;
    private View mStreamLayout;
    private View mDownloadLayout;
    private ProgressCircle mProgressCircleDownload;
    private ProgressCircle mProgressCircleStream;
    private View mBtnCancelDownload;
    private TextView mPreparingStreamText;

    /**
     * Hidden in setupViews and in clearView; no code here makes it visible.
     */
    private ProgressBar downloadUnzipProgress;

    // This is the service that the download helper will use to download content
    private DownloadService mDownloadService;

    // Flag indicating that this download helper class is currently connected to the service
    private boolean mIsBound;
    // Flag indicating whether this download helper class is in the service queue.
    // This needs to be updated from button listener and service connection callbacks.
    private boolean inServiceQueue;
    // Id of the content that the download helper is working on.
    private final int mContentId;

    private TextView mFilesizeView;
    private TextView mQueuedText;
    private TextView mProgressText;

    // This handles the logic for showing the percentage completed
    private ProgressRunnable mProgressRunnable;

    private DownloadService.Listener listener;

    /**
     * Only its first camera is consulted, both for the video and audio links and for deciding
     * whether streaming controls are shown.
     */
    private ContentLink mContentLink;

    private DownloadAudioService mAudioService;

    // Contains connection establishing logic to connect to the audio download service
    private ServiceConnection mAudioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Restores the stream-progress view when the screen is rebuilt while the audio for
            // this content is still downloading.
            mAudioService = ((DownloadAudioService.DownloadServiceBinder) service).getService();
            if (mAudioService.isDownloading(mContentId)) {
                setDownloadingAudio();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    public DownloadHandler(Context context, ContentLink contentLink, View downloadLayout, View streamLayout) {
        log.d("DownloadHandler", "mContentId=" + contentLink.getId());
        // Created before anything else because every path that starts or stops polling
        // dereferences it without a null check.
        mProgressRunnable = new ProgressRunnable();
        this.mContext = context;
        this.mContentLink = contentLink;
        mContentId = contentLink.getId();
        setupViews(downloadLayout, streamLayout);
        // Binding at construction lets the connection callback restore the view of a download that
        // is already running or queued.
        connectDownloadService();
    }

    /**
     * Connect views with view variables, set click listeners and apply fonts.
     */
    public void setupViews(View downloadLayout, View streamLayout) {
        log.d("setupViews");
        this.mStreamLayout = streamLayout;
        this.mDownloadLayout = downloadLayout;
        this.mBtnDownload = (TextView) mDownloadLayout.findViewById(R.id.downloadBtnDownload);
        this.mFilesizeView = (TextView) mDownloadLayout.findViewById(R.id.downloadSize);
        this.mBtnCancelDownload = mDownloadLayout.findViewById(R.id.downloadBtnCancel);
        this.mProgressCircleDownload = (ProgressCircle) mDownloadLayout.findViewById(R.id.downloadProgress);
        this.downloadUnzipProgress = (ProgressBar) mDownloadLayout.findViewById(R.id.downloadUnzipProgress);


        downloadUnzipProgress.setVisibility(View.GONE);


        this.mBtnStream = (TextView) mStreamLayout.findViewById(R.id.streamButton);
        this.mBtnCancelStream = mStreamLayout.findViewById(R.id.streamBtnCancel);
        this.mProgressCircleStream = (ProgressCircle) mStreamLayout.findViewById(R.id.streamProgress);


        // All four buttons share this listener and are told apart by view id in onClick.
        this.mBtnDownload.setOnClickListener(this);
        this.mBtnCancelDownload.setOnClickListener(this);
        this.mBtnStream.setOnClickListener(this);
        this.mBtnCancelStream.setOnClickListener(this);

        mPreparingStreamText = (TextView) mStreamLayout.findViewById(R.id.preparingStream);
        FontUtil.applyFont(mContext.getAssets(), FontUtil.Font.PROXIMA_NOVA, mPreparingStreamText);
        mQueuedText = (TextView) mDownloadLayout.findViewById(R.id.downloadQueued);
        mProgressText = (TextView) mDownloadLayout.findViewById(R.id.downloadProgressText);
        FontUtil.applyFont(mContext.getAssets(), FontUtil.Font.PROXIMA_NOVA, mQueuedText);
        FontUtil.applyFont(mContext.getAssets(), FontUtil.Font.PROXIMA_NOVA, mBtnDownload);
        FontUtil.applyFont(mContext.getAssets(), FontUtil.Font.PROXIMA_NOVA, mProgressText);
    }

    /**
     * Stops progress update, removes callbacks, and disconnects from download service.
     */
    public void onDestroy() {
        log.d("onDestroy");
        inServiceQueue = false;
        // The handler exists only if polling was started; stopRunnable alone would let an
        // already-posted run execute, so the posted callbacks are removed as well.
        if (mHandler != null) {
            mProgressRunnable.stopRunnable();
            mHandler.removeCallbacks(mProgressRunnable);
        }
        disconnectDownloadService();
    }

    /**
     * Stops progress bars from updating, removes and stops callbacks.
     */
    public void onPause() {
        log.d("onPause");
        if (mHandler != null) {
            mProgressRunnable.stopRunnable();
            mHandler.removeCallbacks(mProgressRunnable);
        }
    }

    /**
     * Connects download service and updates views.
     */
    public void onResume() {
        // Polling restarts only if it ran before and a progress circle is still showing. Marking
        // the item as queued stops a download tap from enqueuing it a second time.
        if (mHandler != null
                && (mProgressCircleDownload.getVisibility() == View.VISIBLE || mProgressCircleStream.getVisibility() == View.VISIBLE)) {
            inServiceQueue = true;
            ContentManager.getInstance().refreshLocalContent();
            if (mProgressRunnable != null) {
                displayDownloadProgress();
            }
        }
        // Rebinds on every resume; a repeated EventBus registration is caught in
        // connectDownloadService.
        connectDownloadService();
    }

    /**
     * Listens to button pressed.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case (R.id.downloadBtnDownload):
                log.d("onClick", "mBtnDownload");
                // The first tap may open the Wi-Fi/storage dialog instead, and that dialog's
                // confirm button calls downloadContent itself.
                if (StoreManager.showStorageAndWifiDialog(mContext)) {
                    showStorageAndWifiDialog();
                } else {
                    downloadContent();
                }
                break;
            case (R.id.downloadBtnCancel):
                log.d("onClick", "mBtnCancelDownload");
                cancelDownload();
                break;
            case (R.id.streamButton):
                downloadAudio();
                break;
            case (R.id.streamBtnCancel):
                cancelStream();
                break;

        }
    }

    /**
     * Starts the audio download, or posts that streaming audio is ready if it is already downloaded.
     */
    public void downloadAudio() {
        // If the audio is already on disk, nothing is started and listeners of
        // StreamingAudioReadyEvent take over. Otherwise the service is started, the connections
        // are rebound for events, and the download row is replaced by the stream progress circle.
        if (!ContentManager.isAudioDownloadComplete(mContext, mContentLink)) {
            DownloadAudioService.startActionDownloadAudio(mContext, mContentLink);
            connectDownloadService();
            mDownloadLayout.setVisibility(View.GONE);
            mBtnStream.setVisibility(View.GONE);
            mBtnCancelStream.setVisibility(View.VISIBLE);
            mProgressCircleStream.setVisibility(View.VISIBLE);
            showPreparingStreamMessage(true);
            displayDownloadProgress();
        } else {
            EventBus.getDefault().post(new StreamingAudioReadyEvent());
        }
    }

    /**
     * EventBus calls onEvent methods on the thread that posted, so every view change is pushed to
     * the UI thread. setCanceled unbinds and unregisters, so later events are ignored until
     * something reconnects.
     */
    public void onEvent(CancelDownloadEvent event) {
        if (mContentId == event.contentId) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    log.d("onEvent: CancelDownloadEvent");
                    setCanceled();
                    resetView();
                }
            });

        }
    }

    /**
     * On success only the local content list is refreshed; the views are not changed here.
     */
    public void onEvent(DownloadSuccessEvent event) {
        if (mContentId == event.contentId) {
            ContentManager.getInstance().refreshLocalContent();
        }
    }

    public void onEvent(WaitDownloadEvent event) {
        if (mContentId == event.contentId) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    log.d("onEvent", "WaitDownloadEvent", "setWaiting()");
                    setWaiting();
                }
            });
        }
    }

    /**
     * Only events with isDownloading true are acted on. downloadContent posts such an event
     * itself, so when this handler is already registered it switches its own view to the
     * downloading state.
     */
    public void onEvent(DownloadEvent event) {
        if (mContentId == event.contentId && event.isDownloading) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    log.d("onEvent: StartDownloadEvent setDownloading()");
                    setDownloading();
                }
            });
        }
    }

    public void onEvent(final DownloadFailedEvent event) {
        log.d("onEvent", "DownloadFailedEvent");
        // This not-downloading event is posted for every failure event received, before the id
        // check, and it carries this handler's id; this class's own DownloadEvent handler ignores
        // it.
        EventBus.getDefault().post(new DownloadEvent(false, mContentId));
        if (mContentId == event.contentId) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message;

                    // INSUFFICIENT_SPACE gets its own message; DOWNLOAD and any other failure type
                    // share "Download failed".
                    switch (event.failure) {
                        case INSUFFICIENT_SPACE:
                            message = "Insufficient disk space";
                            break;
                        case DOWNLOAD:
                            message = "Download failed";
                            break;
                        default:
                            message = "Download failed";
                    }

                    Toast toast = Toast.makeText(mContext, message, Toast.LENGTH_SHORT);
                    toast.show();
                    // resetView restores both button rows first; setCanceled then shows the idle
                    // state with the file size, stops polling and unbinds.
                    resetView();
                    setCanceled();
                }
            });
        }
    }

    /**
     * Creates a handler to keep progress bars updated while they are showing a download is progress.
     */
    public void displayDownloadProgress() {
        // The Handler binds to the looper of the calling thread. All shown callers run on the main
        // thread: clicks, service connection callbacks and runOnUiThread blocks.
        if (mHandler == null) {
            mHandler = new Handler();
        }
        startRunnable();
    }

    /**
     * Updates in service queue state, sets views so that they display indicate this content is
     * being download, and shows the download progress bars.
     */
    public void setDownloading() {
        // Setting the flag makes a later downloadContent call a no-op while this item is queued or
        // downloading.
        inServiceQueue = true;
        setButtonActive();
        displayDownloadProgress();
    }

    /**
     * Sets views to display progress bar for downloading audio.
     */
    public void setDownloadingAudio() {
        // clearView only hides pieces inside the download row, so the whole download layout is
        // hidden as well, leaving just the stream progress.
        clearView();
        mDownloadLayout.setVisibility(View.GONE);
        mBtnStream.setVisibility(View.GONE);
        mBtnCancelStream.setVisibility(View.VISIBLE);
        showPreparingStreamMessage(true);
        mProgressCircleStream.setVisibility(View.VISIBLE);
        displayDownloadProgress();
    }

    /**
     * Updates in service queue state and calls onDestroy() which stops and removes all callbacks.
     */
    public void setCanceled() {
        // onDestroy also unbinds both services and unregisters from EventBus.
        inServiceQueue = false;
        setButtonInactive();
        onDestroy();
    }

    /**
     * Updates in service queue state, and sets views to display waiting state.
     */
    public void setWaiting() {
        log.d("setWaiting", "mContentId=" + mContentId);
        inServiceQueue = true;
        setButtonWaiting();
    }

    /**
     * Sends content link to download service, connects download service, and hides the stream layout.
     */
    public void downloadContent() {
        log.d("downloadContent", "contentId =" + mContentId);
        // Guards against enqueuing twice: a second tap while queued only logs, because the flag is
        // cleared only by cancel, failure, disconnect or destroy paths.
        if (!inServiceQueue) {
            log.d("downloadContent notInServiceQueue", "contentId =" + mContentId);
            inServiceQueue = true;
            // Posted before the service call so the view can switch to downloading straight away
            // through this class's own DownloadEvent handler.
            EventBus.getDefault().post(new DownloadEvent(true, mContentId));
            DownloadService.downloadContentService(mContext, createDownloadItem(mContentLink));
            connectDownloadService();
            // Streaming is hidden while the full content downloads.
            mStreamLayout.setVisibility(View.GONE);
        } else {
            log.d("downloadContent", "already in service queue, button should already be mBtnCancelDownload. inServiceQueue = true");
        }
    }

    /**
     * Creates Download Item
     *
     * @param contentLink
     * @return downloadItem
     */
    public DownloadItem createDownloadItem(ContentLink contentLink) {
        DownloadItem downloadItem = new DownloadItem(contentLink.getId(),
                getDownloadLinks(contentLink));
        // Set the notification info and the intent for the notification tap
        String notificationImageUrl = null;
        // The loop does not break, so the last image typed "ac_thumb_main" wins; if there is none,
        // the notification gets a null image URL.
        ArrayList<ContentImage> images = contentLink.getImages();
        for (ContentImage image : images) {
            if ("ac_thumb_main".equals(image.getType())) {
                notificationImageUrl = image.getLink();
            }
        }
        downloadItem.setNotificationInfo(contentLink.getTitle(), notificationImageUrl);
        downloadItem.setResultIntent(ContentDetailActivity.getNotificationIntent(mContext,
                contentLink.getId()));
        // Set the content links object Json string to get written to Json file on download success
        try {
            // The serialized link is stored so it can be written as JSON when the download
            // succeeds. If serialization throws, the item is still returned, but without this JSON
            // setting.
            downloadItem.setWriteJson(true,
                    new ObjectMapper().writeValueAsString(contentLink));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return downloadItem;
    }

    /**
     * Collects the links to download: all images, the video matching the device's capability,
     * and any audio files.
     *
     * @param contentLink
     */
    public ArrayList<String> getDownloadLinks(ContentLink contentLink) {
        ArrayList<String> links = new ArrayList<String>();
        // Only the first camera is used; an empty camera list makes get(0) throw.
        Camera cam = contentLink.getCameras().get(0);
        ArrayList<ContentImage> images = contentLink.getImages();
        for (ContentImage image : images) {
            links.add(image.getLink());
        }
        // Exactly one video link is added. For example, two images, a 4K-capable device and one
        // audio file give four links in the order image, image, 4K video, audio.
        if (StoreManager.is4KCapable(mContext)) {
            links.add(cam.getVideo());
        } else {
            links.add(cam.getVideoHD());
        }
        String[] audioLinks = cam.getAudio();
        // A null or empty audio array adds nothing.
        if (audioLinks != null && audioLinks.length > 0) {
            for (String audio : audioLinks) {
                links.add(audio);
            }
        }
        for (String link : links) {
            log.d("DEBUG", "link=" + link);
        }
        return links;
    }

    /**
     * Cancels download service, hide progress text, and reset views to show download and
     * stream buttons.
     */
    public void cancelDownload() {
        log.d("cancelDownload", "mContentId =" + mContentId);
        inServiceQueue = false;
        // Unlike cancelStream, the service stays bound and EventBus stays registered, so later
        // events for this content still reach this handler.
        DownloadService.cancelDownloadService(mContext, mContentId);
        mProgressText.setVisibility(View.INVISIBLE);
        resetView();
    }

    public void cancelStream() {
        DownloadAudioService.cancelDownloadService(mContext, mContentId);
        resetView();
        // onDestroy stops polling and unbinds both services.
        onDestroy();
    }

    /**
     * Restores the views to show the download and stream buttons.
     */
    public void resetView() {
        mDownloadLayout.setVisibility(View.VISIBLE);
        // The stream layout and stream button are made visible again only when the first camera
        // has a streaming value; otherwise their visibility is left as it was.
        if (hasStreaming()) {
            mStreamLayout.setVisibility(View.VISIBLE);
        }

        mBtnCancelStream.setVisibility(View.GONE);
        if (hasStreaming()) {
            mBtnStream.setVisibility(View.VISIBLE);
        }

        mProgressCircleStream.setVisibility(View.GONE);
        showPreparingStreamMessage(false);

        mBtnCancelDownload.setVisibility(View.GONE);
        mBtnDownload.setVisibility(View.VISIBLE);
        mProgressCircleDownload.setVisibility(View.GONE);

        hideProgressText();
        hideSubText();
    }

    /**
     * Any non-null streaming value counts, whatever its contents.
     */
    public boolean hasStreaming() {
        Camera cam = mContentLink.getCameras().get(0);
        if (cam.getStreaming() != null) {
            return true;
        }
        return false;
    }

    private void connectDownloadService() {
        // mIsBound tracks only the DownloadService bind. The result of the audio bind is ignored,
        // yet both services are unbound together in disconnectDownloadService.
        mIsBound = mContext.bindService(new Intent(mContext, DownloadService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        mContext.bindService(new Intent(mContext, DownloadAudioService.class), mAudioConnection, Context.BIND_AUTO_CREATE);
        if (mIsBound) {
            try {
                // This runs on every connect; greenrobot's EventBus throws EventBusException for
                // an already-registered subscriber, and that exception is swallowed, so repeated
                // connects register only once.
                EventBus.getDefault().register(this);
            } catch (EventBusException e) {

            }
        }
    }

    /**
     * Unregisters from the event bus and unbinds from the download services.
     */
    void disconnectDownloadService() {
        // Guarded by mIsBound, so a second call does nothing. unbindService throws
        // IllegalArgumentException for a connection that is not bound, and the finally block
        // clears the flag either way.
        if (mIsBound) {
            inServiceQueue = false;
            EventBus.getDefault().unregister(this);
            try {
                mContext.unbindService(mConnection);
                mContext.unbindService(mAudioConnection);
            } catch (IllegalArgumentException e) {
                log.e(e, "disconnectDownloadService", "unbindService");
            } finally {
                mIsBound = false;
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Sets the initial state from the service. Downloading shows the progress circle,
            // queued shows either "Queued" or the Wi-Fi wait, and anything else shows the idle
            // button and disconnects, which also stops EventBus delivery until the next download,
            // stream or resume.
            mDownloadService = ((DownloadService.DownloadServiceBinder) service).getService();
            log.d("mConnection ", "onServiceConnected",
                    "Download service connection established. State=" + DownloadService.getServiceState());
            if (mDownloadService.isDownloading(mContentId)) {
                log.d("onServiceConnected", "isDownloading : " + mContentId);
                setDownloading();
            } else if (mDownloadService.isQueued(mContentId)) {
                if (DownloadService.getServiceState() != DownloadService.STATE.WAITING_FOR_WIFI) {
                    setButtonActive();
                    setAndShowSubText("Queued");
                } else if (DownloadService.getServiceState() == DownloadService.STATE.WAITING_FOR_WIFI) {
                    setWaiting();
                }
            } else {
                setButtonInactive();
                disconnectDownloadService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the queue flag lets the next download tap enqueue again; with the service
            // null, getProgress reads 0 for the download circle.
            inServiceQueue = false;
            mDownloadService = null;
            log.e("onServiceDisconnected : Download service connection lost");
        }
    };

    private void startRunnable() {
        // Resetting the flag before posting lets a runnable that was stopped earlier loop again.
        mProgressRunnable.killMe = false;
        mHandler.post(mProgressRunnable);
    }

    private float getProgress() {
        float progress = 0f;
        // The stream check comes second, so the audio progress wins if both circles are visible.
        // With the download service unbound, download progress stays 0.
        if (mProgressCircleDownload.getVisibility() == View.VISIBLE && mDownloadService != null) {
            progress = mDownloadService.getProgress(mContentId);
        }
        if (mProgressCircleStream.getVisibility() == View.VISIBLE) {
            progress = DownloadAudioService.getProgress(mContentId);
        }
        log.d("getProgress", "mContentId=" + mContentId + " progress=" + progress);
        return progress;
    }

    /**
     * Generates progress percentage, sets progress bars to current progress percentage,
     * and sends the information to be formatted to update the progress text.
     */
    private void updateProgressBar() {
        float progress = getProgress();
        if (mProgressCircleDownload.getVisibility() == View.VISIBLE) {
            mProgressCircleDownload.setProgress(progress);
        }
        if (mProgressCircleStream.getVisibility() == View.VISIBLE) {
            mProgressCircleStream.setProgress(progress);
        }
        // Progress is a fraction compared exactly. 0 shows "Queued" under the download circle, 1
        // hides the messages and asks polling to stop, and anything in between shows percentage
        // text for the download only.
        if (progress == 0) {
            if (mProgressCircleDownload.getVisibility() == View.VISIBLE) {
                setAndShowSubText("Queued");
            }
        } else if (progress == 1) {
            hideSubText();
            showPreparingStreamMessage(false);
            mProgressRunnable.stopRunnable();
        } else {
            // Show only for download
            if (mProgressCircleDownload.getVisibility() == View.VISIBLE) {
                // The % in the DecimalFormat pattern multiplies by 100, so 0.4567 becomes "%
                // 45.67" and 0.05 becomes "% 05.00". Progress is read again here, so the text can
                // be slightly newer than the circle.
                updateProgressText(new DecimalFormat("% 00.00").format(getProgress()));
            }
        }
    }

    /**
     * Shows the given progress percentage text.
     */
    private void updateProgressText(String str) {
        // Progress text and sub text are kept mutually exclusive: showing one hides the other.
        if (mProgressText.getVisibility() != View.VISIBLE) {
            mProgressText.setVisibility(View.VISIBLE);
        }
        hideSubText();
        mProgressText.setText(str);
    }

    private void hideProgressText() {
        // INVISIBLE rather than GONE keeps the text's space so the layout does not shift; the text
        // returns to its initial string resource.
        mProgressText.setVisibility(View.INVISIBLE);
        mProgressText.setText(R.string.download_progress_initial);
    }

    /**
     * Sets view to display Download progress bar.
     */
    public void setButtonActive() {
        log.d("setButtonActive()");
        clearView();
        // An active download hides the stream controls entirely.
        mStreamLayout.setVisibility(View.GONE);
        mBtnCancelDownload.setVisibility(View.VISIBLE);
        mProgressCircleDownload.setVisibility(View.VISIBLE);
    }

    /**
     * Clears views and shows the download button and, if known, the file size.
     */
    public void setButtonInactive() {
        clearView();
        mBtnDownload.setVisibility(View.VISIBLE);
        // With no file size known, the size view is hidden and emptied, and the progress text is
        // reset as well.
        if (mContentLink.getFileSize() != null) {
            mFilesizeView.setVisibility(View.VISIBLE);
            mFilesizeView.setText(mContext.getString(R.string.download_filesize, mContentLink.getFileSize()));
            FontUtil.applyFont(mContext.getAssets(), FontUtil.Font.PROXIMA_NOVA, mFilesizeView);
        } else {
            mFilesizeView.setVisibility(View.GONE);
            mFilesizeView.setText("");
            hideProgressText();
        }
    }

    /**
     * Stops progress update, and shows download waiting message.
     */
    public void setButtonWaiting() {
        // Stops the polling loop before showing the wait message, so progress updates do not
        // replace it.
        mProgressRunnable.stopRunnable();
        setButtonActive();
        setAndShowSubText("Waiting for Wi-Fi...");
    }

    /**
     * Shows audio downloading/preparing message.
     *
     * @param show
     */
    public void showPreparingStreamMessage(boolean show) {
        if (show) {
            mPreparingStreamText.setVisibility(View.VISIBLE);
        } else {
            mPreparingStreamText.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the progress text and shows the given sub text.
     */
    public void setAndShowSubText(String str) {
        // Hides the percentage text first so only the status message shows.
        hideProgressText();
        mQueuedText.setVisibility(View.VISIBLE);
        mQueuedText.setText(str);
    }

    /**
     * Sets empty queue text and hides the queue text.
     */
    public void hideSubText() {
        mQueuedText.setText("");
        mQueuedText.setVisibility(View.GONE);
    }

    /**
     * Clears view of unzipProgress, download button, cancel button, progress button, and
     * file size view objects.
     */
    public void clearView() {
        // Touches only views in the download row; the stream views are left as they are.
        hideSubText();
        downloadUnzipProgress.setVisibility(View.GONE);
        mBtnDownload.setVisibility(View.GONE);
        mBtnCancelDownload.setVisibility(View.GONE);
        mProgressCircleDownload.setVisibility(View.GONE);
        mFilesizeView.setVisibility(View.GONE);
    }

    private class ProgressRunnable implements Runnable {
        private boolean killMe = false;

        @Override
        public void run() {
            // Keeps rescheduling every 34 ms, about 29 updates a second, while not stopped. After
            // a stop it continues only while the download service still reports this content as
            // downloading, and that check is the only place the loop reads mDownloadService.
            if (!killMe || mDownloadService.isDownloading(mContentId)) {
                updateProgressBar();
                mHandler.postDelayed(this, 34);
            }
        }

        private void stopRunnable() {
            // Only sets a flag; a run already posted still executes once, which is why onPause and
            // onDestroy also remove callbacks.
            killMe = true;
        }
    }

    public void showStorageAndWifiDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        alertDialogBuilder.setTitle(R.string.title_wifi_storage_dialog);

        // The current choices are read from the activity's toolbar menu, so the hosting screen
        // must contain contentDetailToolbar with both menu items.
        View view = ((Activity) mContext).getWindow().getDecorView();
        view = view.findViewById(android.R.id.content);
        String[] multiOptions;
        final boolean[] multiSelected;
        // Index 0 is always the Wi-Fi option; the SD option is added as index 1 only when
        // removable storage exists.
        if (ContentManager.hasRemovableStorage()) {
            multiOptions = new String[]{
                    "Download over Wi-Fi only",
                    "Download to SD"
            };
            multiSelected = new boolean[]{
                    ((Toolbar) view.findViewById(R.id.contentDetailToolbar)).getMenu().findItem(R.id.action_wifi_download).isChecked(),
                    ((Toolbar) view.findViewById(R.id.contentDetailToolbar)).getMenu().findItem(R.id.action_sd).isChecked(),
            };
        } else {
            multiOptions = new String[]{
                    "Download over Wi-Fi only"
            };
            multiSelected = new boolean[]{
                    ((Toolbar) view.findViewById(R.id.contentDetailToolbar)).getMenu().findItem(R.id.action_wifi_download).isChecked()
            };
        }
        // AlertDialog writes each toggle back into the checked array passed here, which is how the
        // confirm handler reads the user's choices; this listener only logs them.
        alertDialogBuilder.setMultiChoiceItems(
                multiOptions, multiSelected, new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        Log.d("CheckStatus", String.valueOf(isChecked));
                    }
                })
                .setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        View view = ((Activity) mContext).getWindow().getDecorView();
                        view = view.findViewById(android.R.id.content);
                        ((Toolbar) view.findViewById(R.id.contentDetailToolbar)).getMenu().findItem(R.id.action_wifi_download).setChecked(multiSelected[0]);
                        StoreManager.setWifiDownloadOnlyPref(mContext, multiSelected[0]);
                        // The SD preference is saved only when the dialog offered two options.
                        if (multiSelected.length == 2) {
                            ((Toolbar) view.findViewById(R.id.contentDetailToolbar)).getMenu().findItem(R.id.action_sd).setChecked(multiSelected[1]);
                            StoreManager.setDownloadPref(mContext, multiSelected[1]);
                        }
                        // The download starts only on confirm, and the flag that requests this
                        // dialog is then cleared. Cancel leaves the flag untouched and starts
                        // nothing.
                        downloadContent();
                        StoreManager.setShowStorageAndWifiDialog(mContext, false);
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
