/*
 * Downloads the files of a content item into a local folder on a worker thread, shows progress per
 * item in notifications, and parks requests in a waiting queue while no allowed connection exists.
 * Start, state-check and cancel intents first reach onStartCommand on the main thread, which
 * updates the id lists and the cancel set. onHandleIntent then acts only on download intents,
 * calling beginDownload or beginWaiting. beginDownload sizes each URL, checks free space, and
 * fetches missing or partial files with Range resumes over up to five passes. It polls mCancelIds
 * and serviceState between reads, so a cancel or a loss of connection stops it. The service state
 * lives in ContentManager and is mirrored in serviceState, and results go out as EventBus events,
 * analytics hits and a saved ContentLocal.
 */
package com.altalin.vrsecardboard.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.crittercism.app.Crittercism;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.altalin.contentdownloadplugin.events.CancelDownloadEvent;
import com.altalin.contentdownloadplugin.events.DownloadEvent;
import com.altalin.contentdownloadplugin.events.DownloadFailedEvent;
import com.altalin.contentdownloadplugin.events.DownloadSuccessEvent;
import com.altalin.contentdownloadplugin.events.WaitDownloadEvent;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.activities.ContentDetailActivity;
import com.altalin.vrsecardboard.events.NotificationCancelEvent;
import com.altalin.vrsecardboard.events.SelfDestructEvent;
import com.altalin.vrsecardboard.managers.ContentManager;
import com.altalin.vrsecardboard.managers.StoreManager;
import com.altalin.vrsecardboard.models.Camera;
import com.altalin.vrsecardboard.models.ContentImage;
import com.altalin.vrsecardboard.models.ContentLink;
import com.altalin.vrsecardboard.models.ContentLocal;
import com.altalin.vrsecardboard.tasks.InternetCheck;
import com.altalin.vrsecardboard.util.ContentUtil;
import com.altalin.vrsecardboard.util.SELogUtil;
import com.altalin.vrsecardboard.util.VRSEUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DownloadContentService extends IntentService {

    private final static SELogUtil log = new SELogUtil(DownloadContentService.class.getSimpleName());
    /**
     * Prefix of the transaction name; the content id is appended, and the begin, end and fail
     * calls must build the same string for one download.
     */
    private final static String TRANSACTION_DOWNLOAD = "download content ";

    private NotificationManager mNotificationManager;
    /**
     * Returned from onBind; its getService hands bound clients this instance, so they can call
     * isDownloading, getProgress and the queue methods directly.
     */
    private final IBinder mBinder;
    /**
     * Progress per content id. beginDownload creates it once the space check passes and
     * addProgress updates it. It is dropped on cancel, on moving to waiting, or when getProgress
     * first reads 1.
     */
    private Map<Integer, Progress> progressMap;

    /**
     * Local copy of the state held by ContentManager; setServiceState writes there and reads it
     * back. The download loop polls this field, so switching to waiting stops the current
     * transfer.
     */
    public int serviceState;
    /**
     * The three state values, stored as plain ints in ContentManager.
     */
    public final int inactive = 0;
    public final int downloading = 1;
    public final int waiting = 2;

    /**
     * Set when the waiting-for-Wi-Fi notification is posted and cleared when it is dismissed;
     * beginWaiting only posts it while this is false.
     */
    public boolean waitingNotificationIsShowing;

    /**
     * Ids whose transfer must stop. The download loop, the size loop and addProgress all check it.
     * beginDownload removes an id when it returns for that id after a cancel, and resumeDownloads
     * clears the whole list.
     */
    volatile ArrayList<Integer> mCancelIds;
    /**
     * Ids accepted for downloading by onStartCommand. They are removed when the download ends,
     * fails or is cancelled, and beginWaiting moves them to the waiting queue.
     */
    volatile ArrayList<Integer> mDownloadIds;
    /**
     * Ids waiting for an allowed connection, in arrival order; the head is the item named in the
     * waiting notification. The list is taken from ContentManager rather than created here.
     */
    volatile ArrayList<Integer> mWaitingIds;
    private boolean storeOnExternalSD;
    double INITIAL_AUDIO_DOWNLOAD_FRACTION = 0.02;
    /**
     * Notification thumbnails per content id, filled by Picasso callbacks on the main thread; a
     * notification uses an entry only once it has arrived.
     */
    private Map<Integer, Bitmap> thumbnailMap;

    /**
     * Every hit sent here uses the Download category, with a label built from the content id and a
     * title.
     */
    Tracker tracker;

    /**
     * Extra key carrying the content id to cancel. onStartCommand routes a cancel by checking
     * whether this extra is present, not by looking at the action.
     */
    private static final String NOTIFICATION_CANCEL = "dismiss";

    private static final String ACTION_CANCEL_DOWNLOAD = "com.altalin.vrsecardboard.services.action.Cancel";
    private static final String ACTION_DOWNLOAD_CONTENT = "com.altalin.vrsecardboard.services.action.Content";
    /**
     * Check-state intents are handled entirely in onStartCommand; onHandleIntent ignores them.
     */
    private static final String ACTION_CHECK_STATE = "com.altalin.vrsecardboard.services.action.CheckState";

    private static final String EXTRA_CONTENT_LINK = "com.altalin.vrsecardboard.services.extra.CONTENT_LINK";
    /**
     * When present, beginDownload fetches only the images and merges the result into this existing
     * ContentLocal.
     */
    private static final String EXTRA_CONTENT_LOCAL = "com.altalin.vrsecardboard.services.extra.CONTENT_LOCAL";

    /**
     * Starts this service to perform action Download Content. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionDownloadContent(Context context, ContentLink contentLink) {
        log.d("startActionDownloadContent");
        Intent intent = new Intent(context, DownloadContentService.class);
        intent.setAction(ACTION_DOWNLOAD_CONTENT);
        // onStartCommand recognises a download request by this extra, and onHandleIntent
        // recognises it by the action.
        intent.putExtra(EXTRA_CONTENT_LINK, contentLink);
        context.startService(intent);
    }

    /**
     * Asks the service to re-evaluate connectivity. With canDownload true a waiting service
     * resumes its queue; with false a downloading service moves to waiting. The inactive state is
     * left as it is.
     */
    public static void startActionCheckState(Context context, boolean canDownload) {
        log.d("startActionCheckState");
        Intent intent = new Intent(context, DownloadContentService.class);
        intent.setAction(ACTION_CHECK_STATE);
        intent.putExtra("canDownload", canDownload);
        context.startService(intent);
    }

    /**
     * Routes a cancel through onStartCommand on the main thread, so it takes effect at once even
     * while the worker thread is inside a download; the queued copy of the intent then does
     * nothing in onHandleIntent.
     */
    public static void cancelDownloadService(Context context, int contentId) {
        log.d("cancelDownloadService");
        Intent intent = new Intent(context, DownloadContentService.class);
        intent.setAction(ACTION_CANCEL_DOWNLOAD);
        intent.putExtra(NOTIFICATION_CANCEL, contentId);
        context.startService(intent);
    }

    /**
     * Marking the id cancelled is what stops a running transfer: the worker loop notices it at its
     * next read, and beginDownload clears the mark when it returns. Removing the id from the other
     * lists keeps it out of later queue handling.
     */
    public void cancelDownload(int contentId) {
        log.d("cancelDownload(" + contentId + ")");

        mCancelIds.add(contentId);
        mDownloadIds.remove(Integer.valueOf(contentId));
        progressMap.remove(contentId);
        mWaitingIds.remove(Integer.valueOf(contentId));

        // Filled in only when other items are waiting, and then with the title of the head of the
        // waiting queue, the item the re-shown notification names.
        String contentTitle = "";

        // With no active or waiting item the service goes inactive; otherwise a waiting notice is
        // posted for the current head of the waiting queue.
        if (mDownloadIds.size() == 0 && mWaitingIds.size() == 0) {
            log.d("cancelDownloads", "setting to inactive");
            setServiceState(inactive);
        } else if (mWaitingIds.size() > 0) {
            ContentLink contentLink = ContentManager.getInstance().getContentLinkById(mWaitingIds.get(0));
            showWaitingForWifiNotification(contentLink);
            contentTitle = contentLink.getTitle();
        }
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Download")
                .setAction("cancelled")
                .setLabel(contentId + " - " + contentTitle)
                .build());

        // Lets subscribers react; the worker thread itself learns of the cancel only through
        // mCancelIds.
        EventBus.getDefault().post(new CancelDownloadEvent(contentId));
    }

    /**
     * True only between onStartCommand accepting the id and the moment its download ends, fails,
     * is cancelled or moves to waiting.
     */
    public boolean isDownloading(int contentId) {

        return mDownloadIds.contains(contentId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The state was read from ContentManager in the constructor. Unless the service is
        // waiting, all of the app's notifications are cleared; in the waiting state they stay, so
        // the waiting-for-Wi-Fi notice survives a new instance.
        if (serviceState != waiting) {
            mNotificationManager.cancelAll();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.d("onStartCommand");
        // Runs on the main thread before super queues the intent for the worker, so queue
        // bookkeeping and cancels happen immediately, even while a download is in progress.
        if (intent != null) {
            if (intent.hasExtra(EXTRA_CONTENT_LINK) && !intent.hasExtra(NOTIFICATION_CANCEL)) {
                ContentLink contentLink = (ContentLink) intent.getSerializableExtra(EXTRA_CONTENT_LINK);
                // Connectivity is judged now: an accepted id joins mDownloadIds, otherwise it
                // joins the waiting queue. onHandleIntent judges again later.
                updateServiceQueue(checkConnection(), contentLink.getId());
            } else if (
                    ACTION_CHECK_STATE.equals(intent.getAction()) && !intent.hasExtra(NOTIFICATION_CANCEL)
                    ) {
                updateServiceState(intent.getBooleanExtra("canDownload", false));
            } else if (intent.hasExtra(NOTIFICATION_CANCEL)) {
                // The -1 is only a fallback, since this branch runs only when the extra is
                // present.
                int contentId = intent.getIntExtra(NOTIFICATION_CANCEL, -1);
                log.d("onStartCommand dismiss " + contentId);
                cancelNotification(contentId);
                cancelDownload(contentId);
            }
        }
        // Super queues every intent for onHandleIntent, including check-state and cancel intents,
        // which are ignored there. With redelivery enabled in the constructor it returns
        // START_REDELIVER_INTENT.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log.d("onHandleIntent");
        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_DOWNLOAD_CONTENT.equals(action)) {
                // Connectivity is checked again on the worker thread, since it may have changed
                // while the request sat in the queue.
                updateServiceState(checkConnection(), intent);
            }

        }
    }

    /**
     * Wi-Fi always allows downloading; any other connection allows it only when the Wi-Fi-only
     * preference is off. For example, with Wi-Fi off, mobile data on and Wi-Fi-only set, the
     * result is false.
     */
    public boolean checkConnection() {
        boolean canDownload = false;
        boolean wifiConnected = InternetCheck.isWifiConnected();
        boolean onlyWifi = StoreManager.getWifiDownloadOnlyPref(VRSEUtil.getApplicationContext(),
                false);
        boolean canUseData = !onlyWifi;

        boolean dataConnection = InternetCheck.hasInternet();

        log.d("checkConnection", "values: wifiConnect = "
                + wifiConnected + ", canUseDate = " + canUseData
                + ", dataConnected = " + dataConnection
        );

        if (wifiConnected || (canUseData && dataConnection)) {
            canDownload = true;
        }
        return canDownload;
    }

    /**
     * Handed out by onBind; getService returns this running instance, so a bound client shares its
     * lists and its progress map.
     */
    public class DownloadServiceBinder extends Binder {
        public DownloadContentService getService() {
            return DownloadContentService.this;
        }
    }

    /**
     * Returns a copy of the map whose entries are ordered by ascending value.
     *
     * @param map map to sort
     * @param <K> key type
     * @param <V> value type
     * @return new map with the entries of {@code map} ordered by value
     */
    public static <K extends Comparable, V extends Comparable>
    Map<K, V> sortByValues(Map<K, V> map) {
        List<Map.Entry<K, V>> entries = new LinkedList<Map.Entry<K, V>>(map.entrySet());

        // Collections.sort is stable, so entries with equal values keep the map's iteration order.
        // For example, {a=3, b=1, c=1}, iterated as a, b, c, becomes {b=1, c=1, a=3}. A null value
        // fails in compareTo.
        Collections.sort(entries, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });

        // A LinkedHashMap keeps insertion order, which carries the sorted order into the result.
        Map<K, V> sortedMap = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : entries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }

    private void cancelCrittercismTransaction(int id){
        // Throwing and catching gives the logged exception a stack trace. The failed transaction
        // name must match the one begun in beginDownload for the same id.
        try {
            throw new Exception("download cancelled");
        } catch (Exception e) {
            Crittercism.logHandledException(e);
            Crittercism.failTransaction(TRANSACTION_DOWNLOAD + id);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.d("onDestroy");
        // Unregistering here ends event delivery if a beginDownload exit left the service
        // registered; the exception is caught for the case where there was no registration.
        try {
            EventBus.getDefault().unregister(this);
        } catch (EventBusException e) {
            // ignore
        }
    }

    /**
     * Delivered only while registered, which begins in beginDownload. It cancels the same way as a
     * cancel intent, but without removing the notification here.
     */
    public void onEvent(NotificationCancelEvent e) {
        log.d("onEvent", "NotificationCancelEvent");
        cancelDownload(e.contentId);
    }

    private boolean isCanceled(int id) {
        return mCancelIds.contains(id);
    }

    /**
     * Creates a new File for the content.
     *
     * @param directory ContentDir to get
     * @param location URL of the content
     * @return File containing path to the specific file
     */
    private File getContentFileFromUrl(File directory, String location) {
        // Files are named only by what ContentUtil derives from the URL, so the size check and the
        // download in beginDownload find the same file for a URL.
        return new File(directory, ContentUtil.getFileNameFromURL(location));
    }

    /**
     * Issues a full GET only to read Content-Length. Returns -1 for a null URL, a non-200 status,
     * an unknown length or an IOException. At the caller that -1 adds nothing to the total and
     * never matches a file length, so the URL is always queued.
     */
    private long getContentSize(String urlString) {
        long size = -1;

        if (urlString != null) {
            log.d("getContentSize " + urlString);
            // A new client per call. Only the declared length is read from the reply; the body
            // itself is never consumed.
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(urlString)
                    .get()
                    .build();
            Call call = client.newCall(request);
            try {
                Response response = call.execute();
                if (response.code() == 200) {
                    size = response.body().contentLength();
                }
                // The body is closed for every reply that arrives, whatever its status, so the
                // connection is released without reading it.
                response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * Fetches one URL into file. It returns true when the transfer ended without an I/O error,
     * including when it stopped early for a cancel or the waiting state, and on a 416 reply. False
     * tells the caller to retry. Bytes written are reported through addProgress as they arrive.
     */
    private boolean downloadContent(int contentId, String urlString, File file, boolean resume,
                                    String contentTitle) {
        log.d("downloadContent " + contentId + " " + urlString);
        long completed = 0;

        Request.Builder builder = new Request.Builder()
                .url(urlString)
                .get();

        if (file.exists()) {
            log.d("downloadContent " + contentId + " " + urlString + " " + "resumeDownload");
            // With resume false (the first pass) the existing bytes are counted toward progress
            // here. On later passes they were already counted, either here or as they were
            // written.
            completed = file.length();
            log.d("destination.length = " + completed);
            if (!resume) {
                // count the bytes already on disk on the first attempt
                addProgress(contentId, completed);
            }
            // Example: a 1,000-byte partial file asks for bytes=1000-, so a 206 reply carries only
            // the rest of the file.
            builder.addHeader("Range", "bytes=" + completed + "-");
        }
        InputStream in = null;
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(builder.build());
        try {
            Response response = call.execute();
            if (response.code() == 200 ||
                    response.code() == 206) {
                log.d("downloadContent response=" + response.code());
                // Append when bytes already exist and a range body continues the file; otherwise
                // start it empty.
                BufferedOutputStream fos = new BufferedOutputStream(
                        (completed > 0 && response.code() == 206) ? new FileOutputStream(file, true)
                                : new FileOutputStream(file));
                try {
                    // read entire input stream and write it to file output stream
                    in = response.body().byteStream();
                    byte[] buff = new byte[4096];
                    // Checked before each read of up to 4,096 bytes, so a cancel or a switch to
                    // waiting stops the transfer within one buffer. The partial file stays on disk
                    // for a later Range resume.
                    while (!isCanceled(contentId)
                            && serviceState != waiting
                            ) {
                        final int count = in.read(buff);
                        if (count == -1) {
                            // done
                            break;
                        } else {
                            fos.write(buff, 0, count);
                            addProgress(contentId, count);
                        }
                    }

                    // Makes the finished file known to the media scanner; this is skipped for a
                    // cancelled item, whose file may be partial.
                    if (!isCanceled(contentId)) {
                        MediaScannerConnection.scanFile(this,
                                new String[]{file.getAbsolutePath()}, null, null);
                    }

                    return true;
                } catch (IOException e) {
                    Crittercism.logHandledException(e);
                    e.printStackTrace();
                } finally {
                    fos.flush();
                    fos.close();
                    if (in != null) {
                        in.close();
                    }
                }
            } else if (response.code() == 416) {
                //416 Error requested Range Not Satisfiable
                log.e("downloadContent : unexpected response " + response.code());
                // A 416 means the requested start is at or past the end of the resource, which is
                // the case when the local file already holds every byte, so the URL counts as
                // done.
                response.body().close();
                return true;
            } else {
                log.e("downloadContent : unexpected response " + response.code());
                response.body().close();
            }
        } catch (IOException e) {
            Crittercism.logHandledException(e);
            e.printStackTrace();
        }
        log.e("downloadContent " + contentId + " " + file + " " + "download failed");
        return false;
    }

    /**
     * Adds count bytes and posts the notification only when the whole percent rises. For example,
     * with size 200,000 and downloaded 50,000, another 2,000 bytes moves the percent from 25 to 26
     * and one update goes out; smaller steps post nothing. A missing entry raises the caught
     * NullPointerException, and those bytes are not counted.
     */
    private void addProgress(int contentId, long count) {
        if (!isCanceled(contentId)) {
            try {
                Progress p = progressMap.get(contentId);
                p.downloaded += count;
                int percent = (int) (p.getProgress() * 100);
                if (percent > p.percent) {
                    p.percent = percent;
                    p.notification.setProgress(100, percent, false);
                    // The thumbnail loads asynchronously, so it is attached at the first progress
                    // step after it has arrived.
                    if (thumbnailMap.get(contentId) != null) {
                        p.notification.setLargeIcon(thumbnailMap.get(contentId));
                    }
                    mNotificationManager.notify(
                            contentId,
                            p.notification.build()
                    );
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the fraction done, from 0 to 1, or 0 for an untracked id. The entry is removed the
     * first time the fraction is exactly 1, so later calls return 0; beginDownload sets downloaded
     * to size at the end so that this point is reached.
     */
    public float getProgress(int contentId) {
        float f = 0;
        try {
            f = progressMap.get(contentId).getProgress();
            if (f == 1) {
                log.d("progress == 1", "downloaded =" + progressMap.get(contentId).downloaded,
                        "size=" + progressMap.get(contentId).size);
                progressMap.remove(contentId);
            }
        } catch (NullPointerException e) {
            // no progress tracked for this content
        }
        return f;
    }

    /**
     * Handles one download request on the worker thread. It collects URLs, sizes them and checks
     * space, then downloads with retries and saves or reports the result. Every return after the
     * wake lock is acquired releases it.
     */
    public void beginDownload(Intent intent) {

        setServiceState(downloading);

        log.d("onHandleIntent : ACTION_DOWNLOAD_CONTENT");

        final ContentLink contentLink = (ContentLink) intent.getSerializableExtra(EXTRA_CONTENT_LINK);
        final ContentLocal contentLocalOld =
                (ContentLocal) intent.getSerializableExtra(EXTRA_CONTENT_LOCAL);

        log.d("onHandleIntent : title=" + contentLink.getTitle());

        // This return comes before the wake lock and the transaction, so nothing needs releasing.
        // The id leaves mCancelIds so a later request for the same content is not skipped.
        if (isCanceled(contentLink.getId())) {
            log.d("onHandleIntent : isCanceled");
            mCancelIds.remove(Integer.valueOf(contentLink.getId()));
            return;
        }

        // Drops any progress left from an earlier run for this id before a fresh Progress is built
        // below.
        progressMap.remove(contentLink.getId());

        Crittercism.beginTransaction(TRANSACTION_DOWNLOAD + contentLink.getId());

        PowerManager powerManager =
                (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock mWakeLock =
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VRSEDownload");

        // A partial wake lock keeps the CPU running for the transfer while the screen is off.
        mWakeLock.acquire();

        boolean is4KVideoAllowed = StoreManager.is4KCapable(this);
        log.d("4K playback =" + is4KVideoAllowed);

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Download")
                .setAction("started")
                .setLabel(contentLink.getId() + " - " + contentLink.getTitle())
                .build());

        ArrayList<String> contentUrls = new ArrayList<>();
        ArrayList<String> downloadUrls = new ArrayList<>();
        // Images are always fetched. When contentLocalOld is set they are the only URLs, which is
        // the thumbnail update the notification text names.
        for (ContentImage image : contentLink.getImages()) {
            contentUrls.add(image.getLink());
        }

        if (contentLocalOld == null) {
            for (Camera camera : contentLink.getCameras()) {

                // this is here to force HD Playback
                if (!is4KVideoAllowed) {
                    // if not allowed, set HD Playback
                    camera.setVideo(camera.getVideoHD());
                    camera.setVideoFormat(camera.getVideoFormatHD());
                }

                // The camera is changed in place, so the ContentLocal built from this same
                // ContentLink after success also records the HD video.
                contentUrls.add(camera.getVideo());
                if (camera.getAudio() != null) {
                    // A camera may have several audio URLs, and all of them are added.
                    Collections.addAll(contentUrls, camera.getAudio());
                }
            }
        }

        //register content download to UI
        try {
            // Registering lets NotificationCancelEvent and SelfDestructEvent reach this service
            // during the download; an existing registration throws, and that exception is ignored.
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            // ignore
        }

        NotificationCompat.Builder notification;
        if (contentLocalOld == null) {
            notification = buildAndShowNotification(contentLink,
                    getString(R.string.downloadingFilm));
        } else {
            notification = buildAndShowNotification(contentLink,
                    getString(R.string.updatingThumbnails));
        }

        File folder;
        // The storage choice was read from preferences when the service was constructed, and the
        // same flag decides where the ContentLocal is written.
        if (storeOnExternalSD) {
            folder = ContentManager.getContentDirExternalSD(contentLink);
        } else {
            folder = ContentManager.getContentDir(contentLink);
        }
        // Both failure paths post a failure event, replace the progress notification with an
        // error, release the lock and take the id out of mDownloadIds.
        if (folder == null) {
            EventBus.getDefault().post(new DownloadFailedEvent(contentLink.getId()));
            cancelNotification(contentLink.getId());
            mDownloadIds.remove(Integer.valueOf(contentLink.getId()));

            showErrorNotification(contentLink);
            mWakeLock.release();

            return;
        } else if (
                !folder.exists() && !folder.mkdirs()
                ) {
            EventBus.getDefault().post(new DownloadFailedEvent(contentLink.getId()));
            cancelNotification(contentLink.getId());
            mDownloadIds.remove(Integer.valueOf(contentLink.getId()));

            showErrorNotification(contentLink);
            mWakeLock.release();

            return;
        }

        boolean success = false;
        long available;

        // get total size
        log.d("onHandleIntent", "get total download size");
        long size = 0;
        long onDisk = 0;
        Progress progress = new Progress();
        // For each URL the server size is added to the total and the local bytes to onDisk. A file
        // whose length equals the server size counts as downloaded and is not queued. For example,
        // a 500-byte local file for a URL reported at 500 bytes is skipped, while one reported at
        // 800 bytes is queued and resumed from byte 500.
        for (String url : contentUrls) {
            if (!isCanceled(contentLink.getId())) {
                long contentSize = getContentSize(url);
                if (contentSize > 0) {
                    size += contentSize;
                }
                File contentFile = getContentFileFromUrl(folder, url);
                if (contentFile.exists()) {
                    onDisk += contentFile.length();
                }
                if (contentFile.exists() && contentFile.length() == contentSize) {
                    // file already exists
                    log.d("onHandleIntent : file complete=" + contentFile.getName());
                    progress.downloaded += contentSize;
                } else {
                    downloadUrls.add(url);
                }
            }
        }
        log.d("onHandleIntent : size=" + String.valueOf(size));
        // Example for the check below: 1,000 MB in total with 200 MB on disk leaves 800 MB to
        // fetch. That passes with 750 MB usable, thanks to the 74 MB allowance, and fails with 700
        // MB.
        available = folder.getUsableSpace();

        log.d("onHandleIntent : usableSpace=" + String.valueOf(available));

        // the size still to download may exceed the usable space by up to 74 MB
        if (size - onDisk <= 77594624L + available) {
            //store total size in progress object
            progress.size = size;
            // The same builder shown at the start is kept, so addProgress updates that
            // notification.
            progress.notification = notification;
            progressMap.put(contentLink.getId(), progress);

            // Up to five passes. Each later pass first waits, about 30 seconds across the four
            // waits, then retries only the URLs not yet completed, with resume set so existing
            // bytes are not counted twice.
            for (int tries = 0; tries < 5; tries++) {
                if (tries > 0) {
                    log.d("onHandleIntent : retry " + tries);
                    // exponential backoff
                    // 2000 4000 8000 16000
                    int sleep = (int) (1000 * Math.pow(2, tries));
                    log.d("onHandleIntent : sleep " + sleep);
                    SystemClock.sleep(sleep);
                }
                success = true;
                // Walks from the end so that removing a finished URL does not shift the ones still
                // to visit. success stays true only if every URL tried in this pass completed.
                for (int idx = downloadUrls.size() - 1; idx > -1; idx--) {
                    String url = downloadUrls.get(idx);
                    // Skipped URLs do not change success; a cancelled run is handled after the
                    // loop by the isCanceled check.
                    if (!isCanceled(contentLink.getId()) && url != null) {
                        boolean complete = downloadContent(contentLink.getId(),
                                url, getContentFileFromUrl(folder, url), tries > 0, contentLink.getTitle());
                        if (complete) {
                            downloadUrls.remove(idx);
                        }
                        if (success && complete) {
                            success = true;
                        } else {
                            success = false;
                        }
                    }
                }
                if (success) {
                    if(!isCanceled(contentLink.getId())) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Download")
                                .setAction("completed")
                                .setLabel(contentLink.getId() + " - " + contentLink.getTitle())
                                .build());
                    }
                    log.d("onHandleIntent : downloads complete!");
                    break;
                }
            }
            // Forces the fraction to 1, so the next getProgress reports completion and removes the
            // entry.
            progress.downloaded = progress.size;

            if (isCanceled(contentLink.getId())) {
                // In the waiting state this id's notification slot is kept, since it may hold the
                // waiting-for-Wi-Fi notice posted by beginWaiting.
                if (serviceState != waiting) {
                    log.d("isCanceled(" + contentLink.getId() + ") == true. cancelling notification");
                    cancelNotification(contentLink.getId());
                }
                // Clearing the mark lets a later request for this id, such as one from
                // resumeDownloads, run instead of being skipped.
                mCancelIds.remove(Integer.valueOf(contentLink.getId()));
                cancelCrittercismTransaction(contentLink.getId());
                mWakeLock.release();
                return;
            }

            if (success) {
                // The record is written to the same storage the files went to. For an update, the
                // new record is merged into the old one first.
                ContentLocal contentLocal = ContentUtil.createContentLocal(contentLink);
                if (contentLocalOld != null) {
                    contentLocal = ContentManager.updateLocalContent(contentLocalOld, contentLocal);
                }
                ContentUtil.with(this).writeContentLocal(contentLocal, storeOnExternalSD);
                ContentManager.getInstance().refreshLocalContent();
                EventBus.getDefault().post(new DownloadSuccessEvent(contentLink.getId()));
                cancelNotification(contentLink.getId());

                Crittercism.endTransaction(TRANSACTION_DOWNLOAD + contentLink.getId());

                if (contentLocalOld != null) {
                    ContentManager.getInstance().subtractUpdateQueue(1);
                }
            } else {
                // Reached after five passes with at least one URL still failing; the files already
                // fetched stay on disk for a later resume.
                cancelNotification(contentLink.getId());
                showErrorNotification(contentLink);
                EventBus.getDefault().post(new DownloadFailedEvent(contentLink.getId()));

                Crittercism.failTransaction(TRANSACTION_DOWNLOAD + contentLink.getId());
            }

            //unregister content download to UI
            try {
                EventBus.getDefault().unregister(this);
            } catch (EventBusException e) {
                // ignore
            }

            ContentManager.removeStreamedAudio(contentLink);

            mDownloadIds.remove(Integer.valueOf(contentLink.getId()));
            mWakeLock.release();
        }else {
            // Nothing was downloaded in this branch. The failure event carries the
            // insufficient-space reason, and the notification shows its own message.
            EventBus.getDefault().post(
                    new DownloadFailedEvent(
                            contentLink.getId(),
                            DownloadFailedEvent.Failure.INSUFFICIENT_SPACE
                    )
            );
            cancelNotification(contentLink.getId());
            mDownloadIds.remove(Integer.valueOf(contentLink.getId()));
            showErrorNotification(contentLink, getString(R.string.download_failed_diskspace));
            mWakeLock.release();
        }
    }

    /**
     * Moves every active download to the waiting queue and marks it cancelled, which stops the
     * running transfer at its next read. beginDownload then keeps the partial files and clears the
     * mark, and resumeDownloads later restarts the queue.
     */
    public void beginWaiting() {
        setServiceState(waiting);
        if (mDownloadIds != null) {
            for (int contentId : mDownloadIds) {
                addToWaitingQueue(contentId);
                mCancelIds.add(contentId);
                progressMap.remove(contentId);
                EventBus.getDefault().post(new WaitDownloadEvent(contentId));
            }
            mDownloadIds.clear();
        }
        // All notifications are replaced by one waiting notice for the head of the queue, posted
        // only once until it is dismissed.
        if (mWaitingIds.size() > 0 && !waitingNotificationIsShowing) {
            mNotificationManager.cancelAll();
            ContentLink notificationContentLink =
                    ContentManager.getInstance().getContentLinkById(mWaitingIds.get(0));
            showWaitingForWifiNotification(notificationContentLink);
            log.d("beginWaiting", "notificationContentLink showing "
                    + notificationContentLink.getId());
        }
        log.d("beginWaiting", "mWaitingIds == " + mWaitingIds.toString());
    }

    /**
     * start download of all in queue
     */
    public void resumeDownloads() {
        // Each waiting item gets a new start intent and a DownloadEvent. Since startService
        // delivers later, those intents reach onStartCommand after this method has cleared both
        // lists, so the ids are neither seen as cancelled nor queued twice.
        setServiceState(downloading);
        log.d("resumeDownloads", mWaitingIds.toString());
        for (int contentID : mWaitingIds) {
            ContentLink c = ContentManager.getInstance().getContentLinkById(contentID);
            dismissWaitingForWifiNotification(c);

            startActionDownloadContent(this, c);

            EventBus.getDefault().post(new DownloadEvent(true, contentID));
        }
        mCancelIds.clear();
        mWaitingIds.clear();
    }

    public void addToWaitingQueue(int contentId) {
        log.d("addToWaitingQueue(" + contentId + ")");

        if (!isWaiting(contentId)) {
            // Keeps each id at most once, so repeated requests while offline do not duplicate it.
            mWaitingIds.add(contentId);
        }
    }

    public boolean isWaiting(int contentId) {
        return mWaitingIds.contains(contentId);
    }

    public void setServiceState(int state) {
        log.d("setServiceState(" + state + ")");
        // ContentManager holds the state shared with the rest of the app; reading it back keeps
        // serviceState equal to the stored value.
        ContentManager.getInstance().setServiceState(state);
        this.serviceState = getServiceState();
    }

    public int getServiceState() {
        return ContentManager.getInstance().getServiceState();
    }

    /**
     * Changes state only on a real transition, waiting to allowed or downloading to not allowed.
     * An inactive service is left alone either way.
     */
    private void updateServiceState(boolean canDownload) {
        if (canDownload) {
            if (serviceState == waiting) {
                resumeDownloads();
            }
        } else {
            if (serviceState == downloading) {
                beginWaiting();
            }
        }
    }

    private void updateServiceState(boolean canDownload, Intent intent) {
        // Being in the waiting state or having no connection sends the request to beginWaiting,
        // which moves all active ids to the waiting queue. This request's id was already placed in
        // one of the two lists by onStartCommand.
        if (serviceState != waiting && canDownload) {
            if (canDownload) {
                beginDownload(intent);
            }
        } else {
            beginWaiting();
        }
    }

    private void updateServiceQueue(boolean canDownload, int contentID) {
        // Uses the same test as the worker-side check, so under steady connectivity both sides
        // agree on whether the id downloads or waits.
        if (serviceState != waiting && canDownload) {
            setServiceState(downloading);
            mDownloadIds.add(contentID);
        } else {
            addToWaitingQueue(contentID);
        }
    }

    private NotificationCompat.Builder buildAndShowNotification(
            final ContentLink contentLink,
            String message) {
        // Posts an ongoing progress notification at 0% under the content id and returns its
        // builder for addProgress. The Picasso load is started on the main looper, and a thumbnail
        // is attached here only if an earlier load already stored it.
        log.d("buildAndShowNotification", contentLink.getTitle(), message);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Picasso.with(
                        getApplicationContext()
                ).load(
                        ContentManager.getThumbnail(contentLink)
                ).resizeDimen(
                        R.dimen.notificationThumbnailSize,
                        R.dimen.notificationThumbnailSize
                ).centerCrop().into(
                        new Target() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                log.d("onbitmaploaded " + contentLink.getId());
                                thumbnailMap.put(contentLink.getId(), bitmap);
                            }

                            @Override
                            public void onBitmapFailed(Drawable errorDrawable) {
                            }

                            @Override
                            public void onPrepareLoad(Drawable placeHolderDrawable) {
                            }
                        }
                );
            }
        });

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_download)
                        .setContentTitle(contentLink.getTitle())
                        .setContentText(message)
                        .setOngoing(true)
                        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        if (thumbnailMap.get(contentLink.getId()) != null) {

            mBuilder.setLargeIcon(thumbnailMap.get(contentLink.getId()));

        }

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = ContentDetailActivity.getNotificationIntent(this, contentLink.getId());

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);

        mBuilder.setProgress(100, 0, false);

        Intent cancelIntent = CancelDownloadService.getLaunchIntent(this, contentLink.getId());

        PendingIntent cancelPendingIntent =
                PendingIntent.getService(
                        this,
                        0,
                        cancelIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.addAction(
                R.drawable.ic_download_cancel,
                getString(R.string.notification_cancel_download),
                cancelPendingIntent
        );

        // The content id is the notification id, so one item's progress, error and waiting notices
        // replace each other.
        mNotificationManager.notify(contentLink.getId(), mBuilder.build());
        return mBuilder;
    }

    private void showErrorNotification(ContentLink contentLink) {
        showErrorNotification(contentLink, getString(R.string.download_failed));
    }

    private void showErrorNotification(ContentLink contentLink, String message) {
        // Posts an auto-cancelling error notice in the item's slot, replacing its progress notice,
        // and sends an error hit to analytics.
        log.d("showErrorNotification");
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_download)
                        .setContentTitle(message)
                        .setContentText("Within - " + contentLink.getTitle())
                        .setAutoCancel(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setCategory(NotificationCompat.CATEGORY_ERROR);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent =
                ContentDetailActivity.getNotificationIntent(this, contentLink.getId());

        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(contentLink.getId(), mBuilder.build());

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Download")
                .setAction("error")
                .setLabel(contentLink.getId() + " - " + contentLink.getTitle())
                .build());
    }

    private void cancelNotification(int id) {
        log.d("cancelNotification " + id);
        mNotificationManager.cancel(id);
    }

    public void showWaitingForWifiNotification(final ContentLink contentLink) {
        // Reposts the item's slot as an ongoing waiting notice and sets
        // waitingNotificationIsShowing; the thumbnail load works as in buildAndShowNotification.
        log.d("showWaitingForWifiNotification", contentLink.getTitle());

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Picasso.with(
                        getApplicationContext()
                ).load(
                        ContentManager.getThumbnail(contentLink)
                ).resizeDimen(
                        R.dimen.notificationThumbnailSize,
                        R.dimen.notificationThumbnailSize)
                        .centerCrop()
                        .into(
                                new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap,
                                                               Picasso.LoadedFrom from) {
                                        log.d("onbitmaploaded " + contentLink.getId());
                                        thumbnailMap.put(contentLink.getId(), bitmap);
                                    }

                                    @Override
                                    public void onBitmapFailed(Drawable errorDrawable) {

                                    }

                                    @Override
                                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                                    }
                                }
                        );
            }
        });

        mNotificationManager.cancel(contentLink.getId());
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_download)
                .setContentTitle(contentLink.getTitle())
                .setContentText("Waiting for Wi-Fi Connection...")
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = ContentDetailActivity.getNotificationIntent(this, contentLink.getId());
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        this,
                        0,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);

        if (thumbnailMap.get(contentLink.getId()) != null) {

            mBuilder.setLargeIcon(thumbnailMap.get(contentLink.getId()));

        }

        mNotificationManager.notify(contentLink.getId(), mBuilder.build());
        waitingNotificationIsShowing = true;
    }

    public void dismissWaitingForWifiNotification(ContentLink contentLink) {
        mNotificationManager.cancel(contentLink.getId());
        // Clearing the flag lets beginWaiting post the notice again the next time.
        waitingNotificationIsShowing = false;
    }

    /**
     * Byte counts for one content item. percent is the last whole percent shown, so the
     * notification is only rebuilt when it rises.
     */
    public class Progress {
        public long downloaded;
        public long size;
        public int percent;
        public NotificationCompat.Builder notification;

        public float getProgress() {
            // A zero size, for example when no server reported a length, gives 0 instead of
            // dividing by zero.
            return (size == 0) ? 0 : (float) downloaded / (float) size;
        }
    }

    public DownloadContentService() {
        super("DownloadContentService");
        // Runs before onCreate. The state, the waiting list and the storage choice come from
        // ContentManager and preferences, so they hold values kept outside this instance.
        serviceState = getServiceState();
        mCancelIds = new ArrayList<>();
        mDownloadIds = new ArrayList<>();
        mWaitingIds = ContentManager.getInstance().getCachedWaitingIds();
        this.storeOnExternalSD = StoreManager.getDownloadPref(VRSEUtil.getApplicationContext());
        tracker = VRSEApplication.getInstance().getTracker(false);
        mBinder = new DownloadServiceBinder();
        progressMap = new HashMap<>();
        thumbnailMap = new HashMap<>();
        waitingNotificationIsShowing = false;
        // Makes the system redeliver the last intent if the process dies before onHandleIntent
        // finishes it.
        setIntentRedelivery(true);
    }

    public void onEvent(SelfDestructEvent event) {
        log.d("onEvent", "cancel download : " + event.contentId);
        // Acts only for an id that is currently downloading. It cancels through a service intent,
        // so the cancel runs in onStartCommand on the main thread and also clears the
        // notification.
        if (isDownloading(event.contentId)) {
            cancelDownloadService(this, event.contentId);
        }
    }
}
