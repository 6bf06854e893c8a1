/*
 * Runs content downloads as an Android IntentService. Static entry points add a content id or
 * DownloadItem to the shared static mDownloadQueue and start the service, and onHandleIntent then
 * takes one intent at a time on its worker thread through handleDownloadContent, startDownload,
 * downloadUrls and downloadFile. Cancel and pause intents are acted on in onStartCommand on the
 * main thread, so they change item and service state while a download runs; the download loops
 * poll that state between chunks. serviceState, skipForAudioDownload and the static callback are
 * shared by every instance and thread, and notifyNetworkChange moves serviceState between STATE
 * values and re-sends download intents when downloading may resume.
 */
package com.altalin.contentdownloadplugin;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.altalin.NetworkListeningInterface;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.events.DownloadEvent;
import com.altalin.contentdownloadplugin.events.DownloadFailedEvent;
import com.altalin.contentdownloadplugin.events.DownloadResult;
import com.altalin.contentdownloadplugin.events.DownloadSuccessEvent;
import com.altalin.contentdownloadplugin.events.ResultState;
import com.altalin.contentdownloadplugin.events.WaitDownloadEvent;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.contentdownloadplugin.managers.HttpManager;
import com.altalin.contentdownloadplugin.models.DownloadItem;
import com.altalin.contentdownloadplugin.models.DownloadingQueue;
import com.altalin.contentdownloadplugin.models.within.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;
import com.altalin.contentdownloadplugin.utils.ContentUtil;
import com.altalin.contentdownloadplugin.utils.NotificationProvider;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCodeManager;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCode_Plugins;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorSeverity;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.Nullable;

/**
 * Registered with NetworkListeningInterface in onCreate and removed in onDestroy, so connectivity
 * changes reach onNetworkStateChanged while an instance exists.
 */
public class DownloadService extends IntentService implements NetworkListeningInterface.Listener {

  private static SELogUtil log = new SELogUtil("DownloadService");

  /**
   * Channel id used for every notification built here and registered by setupDownloadChannel.
   */
  public static final String NOTIFICATION_CHANNEL = "within-downloader";

  private static final String NOTIFICATION_CANCEL = "dismiss";

  /**
   * SharedPreferences file and key read by shouldDownloadInBackground; the key counts as true when
   * it was never written.
   */
  private static final String KEY_PREFS               = "vrsePrefs";
  private static final String KEY_PREFS_BG_DOWNLOADING = "bg_downloading_pref";

  /**
   * The content id extra is required for queueing, because addToDownloadQueue ignores -1. The item
   * travels as a Serializable, and the audio flag sends a new item to the front of the queue.
   */
  private static final String EXTRA_CONTENT_ID = "CONTENT.ID";
  private static final String EXTRA_DOWNLOAD_ITEM = "CONTENT.ITEM";
  private static final String EXTRA_STREAMING_AUDIO = "CONTENT.STREAMING.AUDIO";
  /**
   * Set only on intents launched with startForegroundService; onHandleIntent reads it to call
   * startForeground for that intent.
   */
  public static final String EXTRA_FOREGROUND_SERVICE = "CONTENT.FOREGROUND.ENABLED";
  /**
   * onStartCommand handles the cancel and pause actions at once; onHandleIntent handles the
   * download and resume actions.
   */
  private static final String ACTION_DOWNLOAD_CONTENT = "com.altalin.vrsecardboard.services.action.Content";
  private static final String ACTION_CANCEL_DOWNLOAD = "com.altalin.vrsecardboard.services.action.Cancel";
  private static final String ACTION_PAUSE_DOWNLOAD = "com.altalin.vrsecardboard.services.action.Pause";
  private static final String ACTION_RESUME_DOWNLOAD = "com.altalin.vrsecardboard.services.action.Resume";
  public static final String DOWNLOAD_LIST_EXTRA = "DownloadService.DownloadList";
  /**
   * Raised by addAudioToFrontOfQueue and lowered when an audio download intent reaches
   * handleDownloadContent. While it is raised, startDownload does not begin, and downloadUrls and
   * downloadFile return WAIT, so the running item gives way to the audio item.
   */
  static final AtomicBoolean skipForAudioDownload = new AtomicBoolean(false);
  /**
   * Static so it outlives instances and is seen by the static helpers and the main-thread cancel
   * path. onCreate and the resume action may replace it with a copy restored by
   * DownloadingQueue.Load; its context is then reset to this service.
   */
  public static DownloadingQueue mDownloadQueue = new DownloadingQueue();
  private final IBinder mBinder = new DownloadServiceBinder();
  /**
   * Partial wake lock acquired per item in startDownload and released on each return path of that
   * method after acquisition and in the task-removal handlers.
   */
  PowerManager.WakeLock wakeLock;
  /**
   * Static listener that may be null; every notification to it is guarded by a null check.
   */
  public static Listener callback;
  private Context context;
  private NotificationProvider notificationUtil;
  /**
   * Global service state. onCreate resets it to INACTIVE; startDownload, pauseDownloads,
   * cancelDownload and notifyNetworkChange move it.
   */
  public static STATE serviceState = STATE.INACTIVE;

  /**
   * Read from ContentManager in onCreate and again before each item in startDownload, so a
   * preference change applies to the next item.
   */
  private boolean useExternalStorage;

  public static STATE getServiceState() {
    return serviceState;
  }

  public static void setServiceState(STATE state) {
    serviceState = state;
  }

  /**
   * Reads the background-download preference; without a stored value, downloads continue in the
   * background.
   */
  public static boolean shouldDownloadInBackground(final Context context) {
    SharedPreferences prefs = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
    return prefs.getBoolean(KEY_PREFS_BG_DOWNLOADING, true);
  }

  /**
   * The foreground decision follows the background-download preference. When true, callers launch
   * with startForegroundService and set EXTRA_FOREGROUND_SERVICE.
   */
  public static boolean shouldUseForegroundService(final Context context) {
    boolean shouldDownloadInForeground = shouldDownloadInBackground(context);
    log.d("Foreground launch : " + shouldDownloadInForeground);
    return shouldDownloadInForeground;
  }

  /**
   * Forwards connectivity changes to the static notifyNetworkChange, using the listener's
   * connected flag as canDownload.
   */
  @Override
  public void onNetworkStateChanged(boolean isConnected) {
    log.d("onNetworkStateChanged : isConnected = " + String.valueOf(isConnected));
    DownloadService.notifyNetworkChange(this, isConnected);
  }

  /**
   * Service-wide state; the int from GetValue is what the callback receives in
   * onServiceStateChanged.
   */
  public enum STATE
  {
    //This state means the phone is actively downloading
    DOWNLOADING(0),

    //This state means the phone lost connection but still has downloads to complete
    WAITING_FOR_NETWORK(1),

    //This state means the download queue is empty and the service is simply waiting for additional downloads
    INACTIVE(2),

    //This state means the phone doesnt have sufficient connection to download
    // e.g. when waiting for WiFi when a user only allows downloads over WiFi
    WAITING_FOR_WIFI(3),

    //This state is used to stop downloading while downloads are still active
    PAUSED(4);

    private int iValue;

    STATE( int iVal )
    {
      iValue = iVal;
    }

    public int GetValue()
    {
      return iValue;
    }
  }

  /**
   * Replaces the single static listener; passing null silences all callbacks.
   */
  public static void setListener(Listener callback) {
    DownloadService.callback = callback;
  }

  public DownloadService() {
    super("DownloadService");
  }

  /**
   * Queues the given content and starts this service to download it.
   *
   * @see IntentService
   */
  public static void downloadContentService(Context context, int contentId) {
    // Id-only intent: the item is resolved later by handleDownloadContent through a queue lookup
    // or a link fetch.
    log.d("downloadContentService", "contentId : " + contentId);
    Intent intent = new Intent(context, DownloadService.class);

    intent.setAction(ACTION_DOWNLOAD_CONTENT);
    intent.putExtra(EXTRA_CONTENT_ID, contentId);
    // Queueing happens on the caller's thread before the service starts, so the id is already in
    // mDownloadQueue when onCreate runs and when the worker takes the intent.
    addToDownloadQueue( context, intent );
    if (shouldUseForegroundService(context)) {
      intent.putExtra(EXTRA_FOREGROUND_SERVICE, true);
      ContextCompat.startForegroundService(context, intent);
    } else {
      context.startService(intent);
    }
  }

  //TODO: This does not use useForegroundService helper
  public static void downloadContentService(Context context, int contentId, ArrayList<String> urls) {
    log.d("downloadContentService","");
    Intent intent = new Intent(context, DownloadService.class);

    intent.setAction(ACTION_DOWNLOAD_CONTENT);
    // The item is built here from the given URLs, so handleDownloadContent skips the lookup; this
    // variant always uses startService.
    DownloadItem item = new DownloadItem(contentId, urls);
    intent.putExtra(EXTRA_DOWNLOAD_ITEM, item);
    intent.putExtra(EXTRA_CONTENT_ID, contentId);
    addToDownloadQueue( context, intent );
    context.startService(intent);
  }

  /**
   * Queues the given item and starts this service to download it.
   *
   * @see IntentService
   */
  public static void downloadContentService(Context context, DownloadItem item) {
    log.d("downloadContentService", "item.contentId : " + item.contentId);
    Intent intent = new Intent(context, DownloadService.class);

    intent.setAction(ACTION_DOWNLOAD_CONTENT);
    intent.putExtra(EXTRA_DOWNLOAD_ITEM, item);
    intent.putExtra(EXTRA_CONTENT_ID, item.contentId);
    intent.putExtra(EXTRA_STREAMING_AUDIO, item.isAudio);
    addToDownloadQueue( context, intent );

    // Foreground launch needs an item that uses notifications, the preference turned on, and a
    // non-audio item. Audio items and items without notifications start as plain services.
    if (item.useNotification() && shouldUseForegroundService(context) && !item.isAudio) {
      intent.putExtra(EXTRA_FOREGROUND_SERVICE, true);
      ContextCompat.startForegroundService(context, intent);
    } else {
      context.startService(intent);
    }
  }

  //TODO: This does not use useForegroundService helper
  public static void cancelAudioDownloadService(Context context, int contentId) {
    log.d("cancelDownloadService", "audio");
    Intent intent = new Intent(context, DownloadService.class);

    // The audio flag makes cancelDownloadItem ignore the request unless the stored item is audio.
    intent.setAction(ACTION_CANCEL_DOWNLOAD);
    intent.putExtra(EXTRA_CONTENT_ID, contentId);
    intent.putExtra(EXTRA_STREAMING_AUDIO, true);
    context.startService(intent);
  }

  public static void cancelDownloadService(Context context, int contentId) {
    log.d("cancelDownloadService","");
    Intent intent = new Intent(context, DownloadService.class);

    intent.setAction(ACTION_CANCEL_DOWNLOAD);
    intent.putExtra(EXTRA_CONTENT_ID, contentId);
    // Only the presence of the NOTIFICATION_CANCEL extra matters: cancelDownload checks hasExtra
    // to decide whether to clear the notification.
    intent.putExtra(NOTIFICATION_CANCEL, contentId);
    context.startService(intent);
  }

  /**
   * No content id, so cancelDownload treats this as cancel-all.
   */
  private static void cancelDownloadService(Context context){
    Intent intent = new Intent(context, DownloadService.class);
    intent.setAction(ACTION_CANCEL_DOWNLOAD);
    context.startService(intent);
  }

  /**
   * Handled in onStartCommand, which saves the queue, sets PAUSED and then stops the service.
   */
  public static void pauseDownloadService(Context context) {
    log.d("cancelDownloadService","");
    Intent intent = new Intent(context, DownloadService.class);

    intent.setAction(ACTION_PAUSE_DOWNLOAD);
    context.startService(intent);
  }

  /**
   * Resume intent: onHandleIntent reloads or reuses the queue, then lets notifyNetworkChange
   * decide whether downloads restart.
   */
  public static void resumeDownloadService(Context context) {
    log.d("resumeDownloadService","");
    Intent intent = new Intent(context, DownloadService.class);
    intent.setAction(ACTION_RESUME_DOWNLOAD);
    if (shouldUseForegroundService(context)) {
      intent.putExtra(EXTRA_FOREGROUND_SERVICE, true);
      ContextCompat.startForegroundService(context, intent);
    } else {
      context.startService(intent);
    }
  }

  /**
   * Re-sends a download intent for every queued id in queue order, using the stored item when
   * there is one and the id-only form otherwise. The ordered list is copied first because each
   * call goes back through addToDownloadQueue, which appends to the same queue.
   */
  public static void resumeDownloadService(Context context, boolean isWifi) {
    log.d("resumeDownloadService","");
    if (mDownloadQueue.size() != 0) {
      ArrayList<Integer> orderedList = new ArrayList<>(mDownloadQueue.getOrderedList());
      for (int key : orderedList) {
        DownloadItem item = mDownloadQueue.get(key);
        if (item == null)
        {
          downloadContentService(context,key);
        }
        else
        {
          downloadContentService(context, item);
        }
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  // Binder given to clients
  public class DownloadServiceBinder extends Binder {
    /**
     * Bound clients use the returned instance for queue queries such as getProgress,
     * getPositionInQueue and getDownloadCount.
     */
    public DownloadService getService() {
      // Return this instance so clients can call public methods
      return DownloadService.this;
    }
  }


  /**
   * Runs before the first intent is handled. It creates the notification channel, starts the
   * content loader and network listener when they are missing, registers for connectivity, and
   * resets state to INACTIVE. A saved queue is restored only when the in-memory queue holds no
   * ids, so ids just added by addToDownloadQueue are not replaced.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    setupDownloadChannel(this);
    context = getBaseContext();
    mDownloadQueue.context = this;
    useExternalStorage = ContentManager.getExtDownloadPref(context);

    if(!WithinContentLoader.isActive) {
      new WithinContentLoader();
    }

    if(NetworkListeningInterface.getInstance()!=null){
      log.d("NetworkListeniningInterface is already initilized!");
    }else{
      log.d("NetworkListeniningInterface has not been initialized! Initializing");
      NetworkListeningInterface.create(getApplicationContext());
    }
    setServiceState(STATE.INACTIVE);
    NetworkListeningInterface.getInstance().addListener(this);
    DownloadingQueue q = DownloadingQueue.Load(this);
    if(q!=null && mDownloadQueue.getOrderedList().isEmpty()){
      mDownloadQueue = q;
      mDownloadQueue.context = this;
    }
  }

  /**
   * On API 26 and above with background downloading on, destruction goes through onTaskRemovedV19,
   * which schedules a resume alarm and releases the wake lock. The service then unregisters from
   * network updates.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    log.d("onDestroy called");
    if (shouldDownloadInBackground(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      onTaskRemovedV19();
    }
    NetworkListeningInterface.getInstance().removeListener(this);
  }

  /**
   * super.onStartCommand queues the intent for onHandleIntent. The switch then acts on cancel and
   * pause here on the main thread, so they take effect while the worker is still inside a
   * download; other actions are left to onHandleIntent. START_NOT_STICKY stops the system from
   * recreating the service after killing it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags,  int startId){
    super.onStartCommand(intent, flags, startId);
    if(intent.getAction()!=null){
      log.d("onStartCommand " + intent.getAction());
      String action = intent.getAction();
      switch (action) {
        case ACTION_CANCEL_DOWNLOAD:
          cancelDownload(intent);
          break;
        case ACTION_PAUSE_DOWNLOAD:
          pauseDownloads(intent);
          stopSelf();
          break;
      }
    }
    return START_NOT_STICKY;
  }

  /**
   * Clears notifications, persists the queue and sets PAUSED. canContinueDownloading then refuses
   * non-audio items, so a running downloadFile loop returns WAIT at its next chunk, and
   * notifyNetworkChange ignores events while paused.
   */
  private void pauseDownloads(Intent intent){
    NotificationProvider.Companion.cancelAll(this);
    DownloadingQueue.Save(context, mDownloadQueue);
    setServiceState(STATE.PAUSED);
    if (callback != null) {
      callback.onServiceStateChanged(STATE.PAUSED.GetValue());
    }
  }

  /**
   * Runs on the IntentService worker thread, one queued intent at a time.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    log.d("onHandleIntent " + intent.getAction() + " " + serviceState);
    final String action = intent.getAction();

    // A notification is built for every intent, because startForeground below needs one.
    notificationUtil = maybeSetupNotifications(intent);

    if (intent.getBooleanExtra(EXTRA_FOREGROUND_SERVICE, false)) {
      // A foreground service has to show a notification while it runs
      startForeground(notificationUtil.getNotificationId(), notificationUtil.getRawNotification());
    }

    if (action != null) {
      switch (action) {
        case ACTION_DOWNLOAD_CONTENT:
          handleDownloadContent(intent);
          break;
        case ACTION_RESUME_DOWNLOAD:
          // Acts only when not already downloading. If the queue has not been touched, a saved
          // queue that has ids replaces it; otherwise the in-memory queue decides. Entering
          // WAITING_FOR_NETWORK lets notifyNetworkChange switch to DOWNLOADING and re-send
          // download intents when a connection exists.
          if (DownloadService.serviceState != STATE.DOWNLOADING){
            if(!mDownloadQueue.touched){
              DownloadingQueue q = DownloadingQueue.Load(context);
              if(q!=null && q.getOrderedList().size() > 0){
                setServiceState(STATE.WAITING_FOR_NETWORK);
                mDownloadQueue = q;
                mDownloadQueue.context = this;
              }
            }else if(mDownloadQueue.getOrderedList().size() > 0){
              setServiceState(STATE.WAITING_FOR_NETWORK);
            }else{
              setServiceState(STATE.INACTIVE);
            }
            if(serviceState != STATE.INACTIVE){
              DownloadService.notifyNetworkChange(context, DownloadService.checkIfCanDownload(context));
            }
          }
          DownloadService.this.stopSelf();
          this.stopForeground(true);
          break;
      }
    }
    this.stopForeground( true );
    this.stopSelf();
  }

  /**
   * Builds the notification from the intent's content id, or -1 when absent, and its item, or null
   * when absent.
   */
  private NotificationProvider maybeSetupNotifications(Intent intent) {
    return setupNotification(
        intent.getIntExtra(EXTRA_CONTENT_ID, -1), intent.getSerializableExtra(EXTRA_DOWNLOAD_ITEM) != null
            ? (DownloadItem) intent.getSerializableExtra(EXTRA_DOWNLOAD_ITEM)
            : null);
  }

  /**
   * The default title is the searching-for-downloads string. A content id alone sets the id with
   * progress off; an item overrides title, image and deep link and turns progress on. Example: an
   * id-only intent for id 42 gets id 42, no progress bar and the default title.
   */
  private NotificationProvider setupNotification(int contentId, DownloadItem item) {
    NotificationProvider.Builder builder = new NotificationProvider.Builder(context, NOTIFICATION_CHANNEL);

    if (contentId != -1) {
      builder.setContentId(contentId);
      builder.setProgressEnabled(false);
    }
    builder.setTitle(context.getString(R.string.searchForDownloads));
    if (item != null) {
      builder.setTitle(item.notify_Title);
      builder.setImageLink(item.notify_Image);
      builder.setProgressEnabled(true);
      builder.setUriDeeplink(item.notify_ResultIntentUri);
    }
    return builder.build();
  }

  private void handleDownloadContent(Intent intent) {
    int contentId = intent.getIntExtra(EXTRA_CONTENT_ID, -1);

    // For id-only intents, the item comes from the queue or a blocking link fetch, and
    // mDownloadQueue.update must also accept it. Otherwise a cancel intent for the id is sent and
    // nothing downloads.
    if (contentId != -1 && intent.getSerializableExtra(EXTRA_DOWNLOAD_ITEM) == null) {      //If there's no content Item - query for it

      DownloadItem item = getOrCreateDownloadItem(contentId);

      //Here's an attempt to handle backend errors
      boolean success = item != null && mDownloadQueue.update(item.contentId, item);
      if (success) {
        // The resolved item is attached to the intent because startDownload reads it from there.
        intent.putExtra(EXTRA_DOWNLOAD_ITEM, item);

        notificationUtil = setupNotification( contentId, item );

        if (item.useNotification())
        {
          notificationUtil.postNotification();
          notificationUtil.setNotificationProgress(NotificationProvider.PROGRESS_INDETERMINANT);
        }
      } else {
        cancelDownloadService(context, contentId);
        return;
      }
    }

    // An audio intent lowers the skip flag that was raised when the item went to the front of the
    // queue, so its own download can proceed.
    if(intent.getBooleanExtra(EXTRA_STREAMING_AUDIO, false)){
      skipForAudioDownload.getAndSet(false);
    }

    // Downloads only when not waiting for network and no audio item is pending; otherwise the item
    // stays queued for a later resume.
    if(serviceState != STATE.WAITING_FOR_NETWORK && !skipForAudioDownload.get()) {
      startDownload(intent);
    }

    if( shouldUseForegroundService(context) ) {
      stopForeground( true );
    }
    notificationUtil.cancel();
  }

  /**
   * Looks in the queue first. Only when the id is missing is the link fetched synchronously on
   * this worker thread and converted by WithinContentLoader; the result is null when the fetch
   * yields no link.
   */
  private DownloadItem getOrCreateDownloadItem(Integer contentId) {
    DownloadItem item = mDownloadQueue.get(contentId);
    if (item == null) {
      WithinContentLinkV1 link = new ContentLinkFetchTask().executeBlocking(contentId);
      if (link != null) {
        item = WithinContentLoader.getInstance().getDownloadItemForContent(link, null);
      }
    }
    return item;
  }


  /**
   * Downloads one item from start to end. It re-reads the item from the queue by id, so it works
   * on the instance that the cancel and network handlers modify, and it proceeds only for QUEUED
   * items. After sizing and a free-space check, it retries downloadUrls in a loop until success, a
   * stop condition or more than five counted failures. It then settles queue, notification, wake
   * lock and service state.
   */
  public void startDownload(Intent intent) {
    DownloadItem item1 = (DownloadItem) intent.getSerializableExtra(EXTRA_DOWNLOAD_ITEM);
    if(item1 == null)
      return;

    DownloadItem item = getDownloadItem(item1.contentId);

    if(!canContinueDownloading(item)){
      return;
    }

    // The audio completion flag is cleared at the start and set again only after a successful
    // download that was not skipped.
    if(item.isAudio)
    {
      ContentManager.setAudioDownloadComplete(context, item.contentId, false);
    }

    if(serviceState != STATE.DOWNLOADING){
      setServiceState(STATE.DOWNLOADING);
    if (callback != null) {
        callback.onServiceStateChanged(STATE.DOWNLOADING.GetValue());
      }
    }

    // Items already DOWNLOADING, CANCELED or in ERROR are left alone, so a duplicate intent for a
    // running item does nothing more.
    if (item.state == DownloadItem.STATE.QUEUED) {
      item.state = DownloadItem.STATE.DOWNLOADING;
      if(callback!=null)
        callback.onContentStateChanged(item.contentId,item.state.GetValue());
      EventBus.getDefault().post(new DownloadEvent(true , item.contentId));
      // The item may start when it is audio, when the Wi-Fi-only rule does not apply now, or when
      // it overrides that rule. Otherwise the else branch hands the queue to notifyNetworkChange.
      if (item.isAudio || !checkIfWaitForWifi(this) || item.setDownloadOnDataOverride) {
        //Start Download here.
        if (item.urls == null) {
          EventBus.getDefault().post(new DownloadFailedEvent(item.contentId, "Failed to get download info"));
          ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_56, new NullPointerException("item.urls"), ErrorSeverity.FATAL);
        } else if (item.urls.isEmpty()) {
          //bail if theres nothing to download
          if (callback != null) {
            callback.onDownloadCompleted(item.contentId ,item.isAudio);
          }
          notificationUtil.cancel();
          mDownloadQueue.remove(item.contentId);
          if(mDownloadQueue.getOrderedList().isEmpty()){
            setServiceState(STATE.INACTIVE);
            if (callback != null) {
              callback.onServiceStateChanged(STATE.INACTIVE.GetValue());
            }
          }
        } else {
          File downloadDirectory;
          // The preference is re-read per item; item.folder, when set, overrides the computed
          // directory.
          useExternalStorage = ContentManager.getExtDownloadPref(context);
          if (item.folder == null) {
            downloadDirectory = ContentManager.getDownloadDirectory(context, item.contentId, item.isAudio, useExternalStorage);
          } else {
            downloadDirectory = new File(item.folder);
          }
          if (downloadDirectory == null) {
            EventBus.getDefault().post(new DownloadFailedEvent(item.contentId, ErrorCode_Plugins.ERROR_CODE_53.name()));
            notificationUtil.cancel();
            mDownloadQueue.remove(item.contentId);
            if(mDownloadQueue.getOrderedList().isEmpty()){
              setServiceState(STATE.INACTIVE);
              if (callback != null) {
                callback.onServiceStateChanged(STATE.INACTIVE.GetValue());
              }
            }
            ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_53, new NullPointerException(), ErrorSeverity.FATAL);
          }
          else {
            // The cancel action is added before posting, so the user can stop this item from the
            // notification.
            if (item.useNotification()) {
              log.d("startDownload : useNotification : notify"  );
              notificationUtil.addAction(R.drawable.ic_download_cancel, getString(R.string.action_cancel), createCancelIntent(context, item.contentId));
              notificationUtil.postNotification();
            }

            // Keeps the CPU running while the screen is off; each return after this point releases
            // the lock.
            final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
              wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                  "Within:Downloader");
              wakeLock.acquire();
            }
            // Sizing queries each distinct URL. Any size of -1 marks the item as not downloadable,
            // and it is cancelled before any bytes are fetched.
            DownloadSizeResult sizeResult = computeDownloadSize(item,downloadDirectory);

            if(sizeResult.cannotDownload == true)
            {
              if (item.isAudio)
              {
                cancelAudioDownloadService(this, item.contentId);
              }
              else
              {
                cancelDownloadService(this, item.contentId);
              }

              if(callback != null)
                callback.onDownloadFailed(item.contentId, "Some files cannot be downloaded");

              if(null != wakeLock && wakeLock.isHeld()) {
                wakeLock.release();
              }
              return;
            }

            long downloadSize = sizeResult.totalSize;
            // Example: a 3,000,000,000-byte item with 1,000,000,000 bytes on disk and
            // 2,600,000,000 usable bytes leaves 2,075,712,000 after the 524,288,000-byte reserve.
            // That exceeds the 2,000,000,000 bytes still needed, so hasFreeSpace is true.
            long existingDownloadSize = computeExistingSize(item, downloadDirectory);

            // Keep 500 MB unallocated after the download
            long usableStorage = downloadDirectory.getUsableSpace() - 524288000L;
            //Use only the amount we need for remainiing files
            long remainingDownloadSize = downloadSize - existingDownloadSize;
            boolean hasFreeSpace = remainingDownloadSize < usableStorage;

            // A total size of zero is treated as already complete: success is posted and the item
            // leaves the queue without any file request.
            if (downloadSize == 0){
              EventBus.getDefault().post(new DownloadSuccessEvent(item.contentId, item.isAudio));
              mDownloadQueue.remove(item.contentId);
              if(mDownloadQueue.getOrderedList().isEmpty()){
                setServiceState(STATE.INACTIVE);
                if (callback != null) {
                  callback.onServiceStateChanged(STATE.INACTIVE.GetValue());
                }
              }
              if(null != wakeLock && wakeLock.isHeld()) {
                wakeLock.release();
              }
              return;
            }

            log.d(String.format(Locale.US,"startDownload : downloadSize=%d, usableStorage=%d", downloadSize, usableStorage));
            DownloadResult result = new DownloadResult(false, ResultState.UNKNOWN);
            Integer tries = 0;
            // Audio and override items may run while others wait for Wi-Fi, so the state is lifted
            // to DOWNLOADING; otherwise the loop below would break at once on its serviceState
            // check.
            if(getServiceState() == STATE.WAITING_FOR_WIFI){
              if(item.isAudio || item.setDownloadOnDataOverride) {
                setServiceState(STATE.DOWNLOADING);
              }
            }
            if (hasFreeSpace){
              log.d("startDownload : hasFreeSpace" );
              item.setSize(downloadSize);

              // Each pass re-checks, under this object's lock, that the item is still queued,
              // still DOWNLOADING and not pre-empted by audio, so a cancel or pause from
              // onStartCommand ends the retries.
              while(true) {
                synchronized (this) {
                  if (!(getDownloadItem(item1.contentId) != null &&
                      isDownloading(item1.contentId) && !skipForAudioDownload.get())) {
                    break;
                  }
                  if((item.isAudio || item.setDownloadOnDataOverride) || !checkIfWaitForWifi(this))
                  {
                    //If we have connection continue with download attempt, otherwise break and wait until connection is restored
                    if (serviceState != STATE.DOWNLOADING || !DownloadService.checkIfCanDownload(this))
                    {
                      if(!item.isAudio){
                        notificationUtil.setTitle(getNotificationMessage(this, item), true);
                      }
                      break;
                    }
                    // Progress is reset to the bytes already on disk before each attempt, so a
                    // retry does not count the same bytes twice.
                    item.setProgress(computeExistingSize(item ,downloadDirectory));
                    result = downloadUrls(item, downloadDirectory);
                    if (result.success) {
                      ContentLocal contentLocal = null;
                      // On success, items flagged writeJson get their local metadata written, and
                      // non-audio items with that metadata are registered with
                      // WithinContentLoader.
                      if (item.writeJson) {
                        contentLocal = item.writeJson(context, useExternalStorage);
                      }
                      item.tries = 0;
                      if( !item.isAudio && contentLocal != null){
                        WithinContentLoader.getInstance().addLocalContent(contentLocal);
                      }
                      if (callback != null) {
                        callback.onDownloadCompleted(item.contentId, item.isAudio);
                      }
                      break;
                    }
                    else
                    {
                      //A timeout does not count as a try
                      if (result.reason == ResultState.TIMED_OUT)
                      {
                        // A timeout while connectivity is also gone moves queued items and the
                        // service into waiting states through notifyNetworkChange.
                        if (!NetworkListeningInterface.checkConnectivity(context))
                        {
                          DownloadService.notifyNetworkChange(context, false);
                        }
                        tries--;
                      }
                      tries++;
                      // item.tries drives the exponential delay in downloadUrls: after the third
                      // counted failure, the next attempt waits 1000 × 2^3 = 8000 ms. The sixth
                      // counted failure makes tries 6, which passes the limit of 5, and ends the
                      // loop with a failure event.
                      item.tries = tries;
                      if(tries >5){
                        EventBus.getDefault().post(new DownloadFailedEvent(item.contentId));
                        if (item.useNotification())
                        {
                          notificationUtil.setTitle(getString(R.string.download_failed), false);
                          notificationUtil.setProgress(NotificationProvider.PROGRESS_NONE, false);
                          notificationUtil.postNotification();
                        }
                        break; //we didn't succeed
                      }
                    }
                  }
                  else
                  {
                    // Waiting for Wi-Fi: the notification shows the waiting or downloading text,
                    // the loop stops, and a later notifyNetworkChange resumes the item.
                    notificationUtil.setTitle(getNotificationMessage(this, item), true);
                    break;
                  }
                }
              }
            }else{
              log.d("startDownload : not enough free space" );
              // Lack of space marks the item ERROR without any request, which also makes
              // canContinueDownloading reject it later.
              item.state = DownloadItem.STATE.ERROR;
              result.reason = ResultState.INSUFFICIENT_STORAGE;
              result.success = false;

              if (item.useNotification())
              {
                notificationUtil.setTitle(getString(R.string.failed_insufficient_storage), false);
                notificationUtil.setProgress(NotificationProvider.PROGRESS_NONE, false);
                notificationUtil.postNotification();
              }
            }
            // Settlement from here on runs after both the retry loop and the insufficient-space
            // branch.
            notificationUtil.cancel();
            // Timeouts, lack of space and server errors end the item through a cancel intent, but
            // only when a listener is registered. Lack of space first cancels every queued item
            // through cancelDownload(null).
            if (!result.success && callback != null) {
              if( result.reason == ResultState.TIMED_OUT ||
                  result.reason == ResultState.INSUFFICIENT_STORAGE ||
                  result.reason == ResultState.SERVER_ERROR) {
                if( result.reason == ResultState.INSUFFICIENT_STORAGE ) {
                  //Stop all downloads we have no more space
                  cancelDownload(null);
                }
                callback.onDownloadFailed(item.contentId, result.reason.toString());
                if (item.isAudio)
                {
                  cancelAudioDownloadService(this, item.contentId);
                } else
                {
                  cancelDownloadService(this, item.contentId);
                }
              }

            }
            // Waiting outcomes keep the item queued, so the notification text is refreshed to show
            // waiting or downloading.
            if (result.reason == ResultState.NO_INTERNET || result.reason == ResultState.WAIT ||
                    result.reason == ResultState.TIMED_OUT) {
              if(!item.isAudio){
                notificationUtil.setTitle(getNotificationMessage(this, item), true);
              }
            }
            // Only a success that was not skipped removes the item; WAIT and NO_INTERNET results
            // leave it queued for a later resume.
            if(!skipForAudioDownload.get() && result.success){
              if(item.isAudio){
                ContentManager.setAudioDownloadComplete(context, item.contentId, true);
              }
              mDownloadQueue.remove(item.contentId);
            }
            // A cancelled result removes any entry still listed under the id.
            if(result.reason == ResultState.CANCELED && inDownloadQueue(item.contentId)){
              mDownloadQueue.remove(item.contentId);
            }
            if(null != wakeLock && wakeLock.isHeld()) {
              wakeLock.release();
            }
            if (item.useNotification() && shouldUseForegroundService(context)) {
              stopForeground(true);
            }
            // With the queue empty, the service goes INACTIVE and stops itself. Otherwise, if
            // Wi-Fi is still required and this item was exempt, notifyNetworkChange re-evaluates
            // the remaining items so they wait for Wi-Fi.
            if(mDownloadQueue.getOrderedList().isEmpty()){
              setServiceState(STATE.INACTIVE);
              if (callback != null) {
                callback.onServiceStateChanged(STATE.INACTIVE.GetValue());
              }

              //Nothing left in the queue
              stopSelf();
            }
            else if(checkIfWaitForWifi(this) && (item.isAudio || item.setDownloadOnDataOverride)){
              DownloadService.notifyNetworkChange(this, NetworkListeningInterface.checkConnectivity(this));
            }
          }
        }
      } else {
        // The Wi-Fi-only rule blocks this item, so notifyNetworkChange updates item and service
        // states instead of downloading.
        DownloadService.notifyNetworkChange(this, DownloadService.checkIfCanDownload(this));
      }
    }
  }

  /**
   * Chooses the notification text: an item in ERROR comes first, then a service waiting for
   * network, and otherwise the downloading text.
   */
  private String getNotificationMessage(Context context, DownloadItem item)
  {
    if (item.state == DownloadItem.STATE.ERROR)
      return context.getString(R.string.error);

    if (getServiceState() == STATE.WAITING_FOR_NETWORK)
      return context.getString(R.string.waiting_to_download);

    return context.getString(R.string.downloading);
  }

  /**
   * Adds up the on-disk length of each URL's target file, counting missing files as zero; every
   * entry in item.urls is counted, repeats included.
   */
  private long computeExistingSize(DownloadItem item, File downloadDirectory) {
    long size = 0;
    for (String url : item.urls) {
      File file = ContentUtil.getContentFileFromUrl(downloadDirectory, url);
      if (file.exists()) {
        size += file.length();
      }
    }
    return size;
  }

  /**
   * Walks item.urls from the last entry to the first, skipping files whose local length already
   * equals the remote size and downloading the rest with downloadFile. Before each incomplete file
   * it re-checks waiting, the Wi-Fi rule, connectivity and cancellation, returning WAIT,
   * NO_INTERNET or CANCELED; the first failed file returns its result at once. An empty list
   * yields UNKNOWN.
   */
  public DownloadResult downloadUrls(DownloadItem item, File downloadDirectory)
  {
    log.d("downloadUrls");
    if (item.tries > 0)
    {
      //exponential delay
      long delay = (int) (1000 * Math.pow(2.0 , item.tries));
      SystemClock.sleep(delay);
    }


    boolean downloaded = false;

    for (int index = (item.urls.size() - 1); index > -1; index--) {

      final String url = item.urls.get(index);
      if( checkIfDownloaded(downloadDirectory, url) ) {
        downloaded = true;

      } else {
        if (serviceState == STATE.WAITING_FOR_NETWORK || skipForAudioDownload.get()) {
          return new DownloadResult(false, ResultState.WAIT);
        }
        if (item.isAudio == false && checkIfWaitForWifi(this) && !item.setDownloadOnDataOverride) {
          return new DownloadResult(false, ResultState.WAIT);
        }

        if (!checkIfCanDownload(this)) {
          DownloadService.notifyNetworkChange(context, false);
          return new DownloadResult(false, ResultState.NO_INTERNET);
        }

        if (item.state != DownloadItem.STATE.CANCELED && url != null && !checkIfDownloaded(downloadDirectory, url)) {

          log.d(String.format("downloadUrls : downloading %s", item.urls.get(index)));
          final File file = ContentUtil.getContentFileFromUrl(downloadDirectory, url);

          DownloadResult downloadResult = downloadFile(item, url, file, item.tries > 0);

          downloaded = downloadResult.success;
          //Stop checking files and just Download immediately
          if (!downloaded) {
            return downloadResult;
          }
        } else if (item.state == DownloadItem.STATE.CANCELED) {
          log.d("downloadUrls : download cancelled");
          return new DownloadResult(false, ResultState.CANCELED);
        }
      }

    }

    if (downloaded)
    {
      log.d("downloadUrls : downloads complete!");
      return new DownloadResult(true, ResultState.SUCCESS);
    }

    return new DownloadResult(false, ResultState.UNKNOWN);
    }

  /**
   * Fetches one URL into file with OkHttp and streams the body in 4096-byte reads. Between reads
   * it returns WAIT when audio pre-empts or the item is blocked by service state, and CANCELED
   * when the item is cancelled, in ERROR or gone from the queue. Codes 200 and 206 write the body.
   * A 416 is logged and returned with success set and SERVER_ERROR, a 404 gives a failed
   * SERVER_ERROR, and other codes return the failed UNKNOWN result.
   */
  public DownloadResult downloadFile(DownloadItem item, String url, File file, boolean retry)  {

    final Request.Builder requestBuilder = new Request.Builder().url(url).get();

    long downloadedLength = 0;
    DownloadResult downloadResult = new DownloadResult(false , ResultState.UNKNOWN);

    Response response = null;
    InputStream inputStream = null;
    if (file.exists()) {
      downloadedLength = file.length();
      // Example: a 10,485,760-byte partial file sends Range: bytes=10485760- to ask for the bytes
      // from that offset to the end.
      requestBuilder.addHeader( "Range", "bytes=" + downloadedLength + "-" );
    }
    Call call = HttpManager.getInstance().getClient().newCall(requestBuilder.build());

    try {
      response = call.execute();
      if (response.code() == 200 || response.code() == 206) {
        log.d("downloadContent response=" + response.code());

        final FileOutputStream fileOutputStream;
        // Append when a partial file exists and the server answered the range, so the bytes
        // already on disk are kept; otherwise the file is truncated.
        if (downloadedLength > 0 && response.code() == 206) {
          fileOutputStream = new FileOutputStream( file, true );
        } else {
          fileOutputStream = new FileOutputStream(file);
        }

        final BufferedOutputStream output = new BufferedOutputStream(fileOutputStream);

        try {
          inputStream = response.body().byteStream();

          final byte data[] = new byte[4096];
          int count, totalCount = 0;
          while (true) {
            if(skipForAudioDownload.get()){
              downloadResult = new DownloadResult(false, ResultState.WAIT);
              return downloadResult;
            }
            if( !canContinueDownloading( item.contentId ) ) {
              DownloadItem downloadItem = getDownloadItem(item.contentId);
              if (downloadItem != null) {
                switch (downloadItem.state) {

                  case CANCELED:
                  case ERROR:
                    downloadResult = new DownloadResult(false , ResultState.CANCELED);
                    break;
                  default:
                    downloadResult = new DownloadResult(false , ResultState.WAIT);
                    break;
                }
              } else {
                downloadResult = new DownloadResult(false , ResultState.CANCELED);
              }
              return downloadResult;
            }

            count = inputStream.read(data);
            if (count == -1) {
              log.d("read == -1");
              break;
            }

            output.write(data, 0, count);
            totalCount += count;
            //need to have some way to call something for custom download indicator
            if(totalCount > 1000){
              try {
                if(serviceState == STATE.DOWNLOADING) {
                  updateDownloadProgress(item, count, false);
                }
              }catch (java.lang.Exception ex){
                ex.printStackTrace();
              }
            }
          }

          // Reaching the end of the stream counts as success; the media scanner is told about the
          // file unless the item was cancelled.
          downloadResult = new DownloadResult(true , ResultState.SUCCESS);
          if( item.state != DownloadItem.STATE.CANCELED ) {
            MediaScannerConnection.scanFile( this, new String[] { file.getAbsolutePath() }, null, null );
          }
          log.d("downloadContent " + item.contentId + " " + file + " download complete");
        }
        catch(SocketTimeoutException timeout)
        {
          // Timeouts during the body read are reported apart from other errors, so startDownload
          // does not count them as a try.
          downloadResult = new DownloadResult(false, ResultState.TIMED_OUT);
        }
        catch (IOException e) {
          downloadResult = new DownloadResult(false, ResultState.NO_INTERNET);
        } finally {
          // The output is flushed and closed even after an early WAIT or CANCELED return, so the
          // partial bytes stay for the next Range request.
          output.flush();
          output.close();
          if( null != inputStream ) {
            inputStream.close();
          }
        }
      } else {
        if( response.code() == 416 ) {
          ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_36, new Exception("HTTP ERROR CODE 416"), ErrorSeverity.SEVERE);
          downloadResult = new DownloadResult(true, ResultState.SERVER_ERROR);
        }
        if (response.code() == 404)
        {
          ErrorCodeManager.logError( ErrorCode_Plugins.ERROR_CODE_47, new Exception("HTTP ERROR CODE 404"), ErrorSeverity.FATAL);
          downloadResult = new DownloadResult(false, ResultState.SERVER_ERROR);
        }
        log.e("downloadContent : unexpected response " + response.code());
      }
    }
    catch (IOException e) {
      e.printStackTrace();
      // Covers failures while executing the call: a socket timeout maps to TIMED_OUT and any other
      // I/O error to NO_INTERNET.
      downloadResult = new DownloadResult(false, e instanceof SocketTimeoutException ? ResultState.TIMED_OUT : ResultState.NO_INTERNET);
    } finally {
      // Once a response exists, it and its body are closed on every path.
      if (null != response) {
        response.body().close();
        response.close();
      }
    }

    if( !downloadResult.success ) {
      log.e("downloadContent " + item.contentId + " " + file + " download failed");
    }
    return downloadResult;
  }

  /**
   * Runs on the caller's thread before the service starts. It ignores intents without a content
   * id, marks any attached item QUEUED, and adds the id. New audio ids go to the front when the
   * queue already has entries; other new ids are appended, and each new id is announced through
   * onDownloadAdded. Ids already queued are appended again with the new item, with no callback.
   */
  public static void addToDownloadQueue( Context context, Intent intent) {
    int contentId = intent.getIntExtra(EXTRA_CONTENT_ID, -1);
    if (contentId == -1)
      return;

    DownloadItem item = (DownloadItem) intent.getSerializableExtra(EXTRA_DOWNLOAD_ITEM);
    if (item != null) {
      item.state = DownloadItem.STATE.QUEUED;
    }

    if (!inDownloadQueue(contentId)) {
      log.d("addToDownloadQueue : added " + contentId);
      boolean isAudio = intent.getBooleanExtra(EXTRA_STREAMING_AUDIO, false);
      // An audio id arriving at an empty queue is simply appended, since nothing needs to give
      // way.
      if( isAudio && (mDownloadQueue.size() != 0) ) {
        addAudioToFrontOfQueue( context, item );
        log.d("addAudioToFrontOfQueue : added " + contentId);
      } else {
        mDownloadQueue.append(contentId, item);
      }

      if (callback != null)
      {
        if (item != null)
          callback.onDownloadAdded(contentId, item.state.GetValue());
        else
          callback.onDownloadAdded(contentId, DownloadItem.STATE.QUEUED.GetValue());
      }

    } else  {

      log.d("addToDownloadQueue : already in " + contentId);
      //TODO: Review how the queue priority we can get an adiences request and have a item added that is already in it
      mDownloadQueue.append(contentId, item);
    }

  }

  /**
   * Raises the skip flag so the running item returns WAIT at its next chunk, puts the audio item
   * first, and re-sends download intents for the whole queue in order. The audio item's own intent
   * lowers the flag in handleDownloadContent.
   */
  public static void addAudioToFrontOfQueue(Context context, DownloadItem item){
    log.d("add audio to front of queue" );
    skipForAudioDownload.getAndSet(true);
    mDownloadQueue.putAtFront(item.contentId, item);
    DownloadService.resumeDownloadService(context, false);//dont need to check for data since this is audio only
  }
  /**
   * @return whether the cancellation was successful
   */
  public boolean cancelDownload( Intent intent ) {
    boolean result = false;

    // A null intent or one without a content id cancels every queued id. The ordered list is
    // copied because cancelDownloadItem removes entries during the loop, and cancel-all reports
    // true whatever the per-item results.
    if( intent == null || !intent.hasExtra(EXTRA_CONTENT_ID) ) {
      for ( Integer key : new ArrayList<>(mDownloadQueue.getOrderedList())) {
        boolean isAudio = false;
        boolean useNotification = false;
        DownloadItem item = getDownloadItem(key);
        if (item != null) {
          isAudio = item.isAudio;
          useNotification = item.useNotification();
        }
        cancelDownloadItem(key, isAudio, useNotification);
      }
      result = true;
    }
    else {
      int contentId = intent.getIntExtra(EXTRA_CONTENT_ID, -1);
      boolean isAudio = intent.getBooleanExtra(EXTRA_STREAMING_AUDIO, false);
      boolean useNotification = intent.hasExtra(NOTIFICATION_CANCEL);
      result = cancelDownloadItem(contentId, isAudio, useNotification);
    }
    // An empty queue after cancelling moves the service to INACTIVE, except while paused, so a
    // pause is not overwritten.
    if (mDownloadQueue.size() == 0 && serviceState != STATE.PAUSED) {
      setServiceState(STATE.INACTIVE);
      if (callback != null) {
        callback.onServiceStateChanged(STATE.INACTIVE.GetValue());
      }
    }
    return result;
  }
  /**
   * Returns false when the id has no item, though the bare id is still removed and reported as
   * cancelled. It also returns false when an audio cancel targets a non-audio item. Otherwise it
   * marks a DOWNLOADING or QUEUED item CANCELED, which the worker loops see on that shared
   * instance, removes it from the queue and reports onDownloadCanceled.
   */
  private boolean cancelDownloadItem(int contentId, boolean isAudio, boolean useNotification) {
    DownloadItem item = getDownloadItem(contentId);
    if(item == null) {
      log.d("cancelDownload", String.valueOf(contentId),"mDownloadQueue.remove(id)");
      mDownloadQueue.remove(contentId);
      if(callback!=null)
        callback.onDownloadCanceled(contentId);
      return false;
    }

    // Resetting tries means a later re-queue of this item starts with no backoff delay.
    item.tries = 0;
    log.d("cancelDownload : " +item.contentId);
    if (isAudio && !isStreaming(item.contentId))
    {
       //Don't do anything if we're canceling an audio stream that is not active
       return false;
    }

    if(inDownloadQueue(item.contentId)) {
      item.state = DownloadItem.STATE.CANCELED;
    }
    mDownloadQueue.remove(item.contentId);
    if(callback!=null)
      callback.onDownloadCanceled(item.contentId);
    // The notification is cleared here only when the id equals what getActiveDownload returns, the
    // head of the queue at this point.
    if (useNotification && notificationUtil != null) {
      if(contentId == getActiveDownload()){
        //removing the cancel option
        notificationUtil.cancel();
      }
    }

    return true;
  }

  public boolean isCanceled(int contentId){
    DownloadItem item = getDownloadItem(contentId);
    return item !=null && item.state == DownloadItem.STATE.CANCELED;
  }

  /**
   * startDownload's retry loop checks this on each pass, so any state other than DOWNLOADING stops
   * retries.
   */
  public static boolean isDownloading(int contentId){
    DownloadItem item = getDownloadItem(contentId);
    return item !=null && item.state == DownloadItem.STATE.DOWNLOADING;
  }

  public static boolean isQueued(int contentId){
    DownloadItem item = getDownloadItem(contentId);
    return item !=null && item.state ==  DownloadItem.STATE.QUEUED;
  }

  public static boolean isStreaming(int contentId){
    DownloadItem item = getDownloadItem(contentId);
    return item !=null && item.isAudio;
  }

  /**
   * An item counts as queued only while DOWNLOADING or QUEUED, so CANCELED or ERROR items still
   * stored are treated as absent. An id with no item, as added by the id-only
   * downloadContentService, falls back to the ordered id list.
   */
  public static boolean inDownloadQueue(int contentId) {
    DownloadItem item = getDownloadItem(contentId);
    if(item!=null){
      return item.state == DownloadItem.STATE.DOWNLOADING || item.state == DownloadItem.STATE.QUEUED;
    }
    //else check for the ID incase the item got flushed
    return mDownloadQueue.getOrderedList().contains(contentId);
  }

  /**
   * The head of the ordered list is taken as the active download; -1 when the queue is empty.
   */
  public int getActiveDownload(){
    if(mDownloadQueue.getOrderedList().size() != 0) {
      return (int) mDownloadQueue.getOrderedList().get(0);
    }else{
      return -1;
    }
  }

  public int getDownloadCount() {
    return mDownloadQueue.size();
  }

  /**
   * Gets specified ContentId order in download Queue
   *
   * Will return -1 if content isn't in download Queue
   * or if download queue isn't initialized

   **/
  public int getPositionInQueue(int contentId)
  {
    if( mDownloadQueue != null )
    {
      return mDownloadQueue.getOrderInQueue(contentId);
    }

    return -1;
  }

  /** may be null **/
  @Nullable
  public static DownloadItem getDownloadItem(int contentId) {
    if( mDownloadQueue != null ) {
      return mDownloadQueue.get(contentId);
    }
    return null;
  }


  /**
   * When full is true the progress is replaced; otherwise the value is added. The notification and
   * onProgressChanged fire only when the item's setter returns true. If the queue holds a
   * different object under the same id, judged by hashCode, the item being downloaded is appended
   * so the queue tracks it.
   */
  public void updateDownloadProgress(DownloadItem item , long value, boolean full) {
    if( full ? item.setProgress(value) : item.addProgress(value) ){
      if (item.useNotification()) {
        notificationUtil.setTitle(item.notify_Title, false);
        notificationUtil.setProgress(item.getPercent(), false);
        notificationUtil.postNotification();
      }
      if( callback != null )
        callback.onProgressChanged(item.contentId, item.getProgress());
    }

    DownloadItem possibleItem = getDownloadItem( item.contentId );
    if( possibleItem != null && (possibleItem.hashCode() != item.hashCode() ) ){
      mDownloadQueue.append(item.contentId, item);
    }
  }


  /**
   * Returns 0 for ids that are not queued or have no item.
   */
  public float getProgress(int contentId){
   if(inDownloadQueue(contentId)){
     DownloadItem item = getDownloadItem(contentId);
     if(item != null){
       return item.getProgress();
     }
   }
    return 0;
  }

  /**
   * Called when the user removes the app's task; the handling depends on the API level.
   */
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      onTaskRemovedV26();
    } else {
      onTaskRemovedV19();
    }
  }

  /**
   * Schedules a resume when background downloading is on, then always releases the wake lock,
   * clears notifications and stops. onDestroy also calls this on API 26 and above.
   */
  private void onTaskRemovedV19() {
    log.d("onTaskRemovedV19");
    if (shouldDownloadInBackground(this)) {
      resumeDownloadAfterAlarm();
    }
    if (null != wakeLock && wakeLock.isHeld()) {
      wakeLock.release();
    }
    NotificationProvider.Companion.cancelAll(this);
    stopSelf();
    stopForeground(true);
  }

  /**
   * With background downloading on, schedules a resume and leaves the service running; otherwise
   * it releases the wake lock, clears notifications and stops, as the older path does.
   */
  private void onTaskRemovedV26() {
    log.d("onTaskRemovedV26");
    if (shouldDownloadInBackground(this)) {
      resumeDownloadAfterAlarm();
    } else {
      if (null != wakeLock && wakeLock.isHeld()) {
        wakeLock.release();
      }
      NotificationProvider.Companion.cancelAll(this);
      stopSelf();
      stopForeground(true);
    }
  }

  /**
   * A one-shot alarm one second ahead on the elapsed-realtime clock fires the
   * ResumeDownloadService launch intent, started as a foreground service on API 26 and above. The
   * request code is random per call. ELAPSED_REALTIME does not wake the device, so a sleeping
   * device receives the alarm only once it wakes.
   */
  private void resumeDownloadAfterAlarm() {
    Intent intent = ResumeDownloadService.getLaunchIntent(getApplicationContext());
    intent.setPackage(getPackageName());
    PendingIntent pendingIntent;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      pendingIntent = PendingIntent.getForegroundService(getApplicationContext(), new Random().nextInt(), intent, PendingIntent.FLAG_ONE_SHOT);
    } else {
      pendingIntent = PendingIntent.getService(getApplicationContext(), new Random().nextInt(), intent, PendingIntent.FLAG_ONE_SHOT);
    }
    AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
    if (alarmManager != null) {
      alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
    } else {
      /**
       * Technically this should be impossible, Context.ALARM_SERVICE is part of the Android SDK as of API 1, so nothing should be lower than API 1
       * But lets just be extra safe
       */
      ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_66, new Exception("Device does not have Context.ALARM_SERVICE, unable to resume downloads after user closed app"), ErrorSeverity.SEVERE);
    }
  }

  /**
   * Adds up remote sizes from ContentUtil.getContentSize over distinct URLs, skipping lookups once
   * the item is CANCELED. A size of -1 sets cannotDownload and is still added to the total, and
   * files already complete on disk add their size to item progress. Example: URLs a, a, b sized
   * 100 and 50 give a total of 150, and a is looked up once.
   */
  public DownloadSizeResult computeDownloadSize(DownloadItem item, File downloadDirectory)
  {
    log.d("computeDownloadSize..");
    boolean cannotDownload = false;
    long downloadSize = 0;
    ArrayList<String> downloadedFiles = new ArrayList<String>();
    HashMap<String, Long> downloadSizes = new HashMap<String, Long>();

    for (String url : item.urls) {
      if (!downloadedFiles.contains(url)) {
        downloadedFiles.add(url);

        if (item.state != DownloadItem.STATE.CANCELED) {
          long contentSize = ContentUtil.getContentSize(url);

          if (contentSize == -1)
          {
            cannotDownload = true;
          }

          downloadSize += contentSize;
          downloadSizes.put(url, contentSize);
          File file = ContentUtil.getContentFileFromUrl(downloadDirectory, url);
          //since we already calculate the size might as well update progress
          if (file.exists() && file.length() == contentSize) {
            log.d("computeDownloadSize : file complete="+ file.getName());
            item.addProgress(contentSize);
          }
        }
      }
    }

    return new DownloadSizeResult(downloadSizes, downloadSize, cannotDownload);
  }

  public static void notifyNetworkChange(Context context, boolean canDownload) {
    // Paused state ignores every network event, so only a resume or cancel changes it.
    if(serviceState==STATE.PAUSED){
      return;
    }
    log.d( "notifyNetworkChange", "canDownload", Boolean.toString( canDownload ) );
    boolean waitForWifi = checkIfWaitForWifi(context);
    log.d( "notifyNetworkChange", "waitForWifi", Boolean.toString( waitForWifi ) );

    boolean somethingDownloaded = false;

    for (Integer contentId : mDownloadQueue.getOrderedList()) {
      DownloadItem item = mDownloadQueue.get(contentId);
      // Each item is classified: audio and override items depend only on canDownload, and other
      // items wait for Wi-Fi whenever the Wi-Fi-only rule applies.
      ConnectionState downloadCondition = canDownload ? ConnectionState.NO_RESTRICTIONS : ConnectionState.NO_INTERNET;
      if(item != null){ //audio never waits for wifi
        if(!item.isAudio && !item.setDownloadOnDataOverride && waitForWifi){
          downloadCondition = ConnectionState.WAIT_FOR_WIFI;
        }
      }

      switch (downloadCondition) {
        case NO_RESTRICTIONS:
          somethingDownloaded = true;
          continue;
        case NO_INTERNET:

          // While DOWNLOADING, blocked items drop back to QUEUED so startDownload will pick them
          // up again, and a WaitDownloadEvent is posted.
          if(serviceState == STATE.DOWNLOADING){
            EventBus.getDefault().post(new WaitDownloadEvent(contentId));
            if (item != null){
              item.state = DownloadItem.STATE.QUEUED;
            }
            if(callback!= null)
              callback.onContentStateChanged(contentId ,DownloadItem.STATE.QUEUED.GetValue());

          }
          continue;
        case WAIT_FOR_WIFI:
          if(serviceState == STATE.DOWNLOADING){
            EventBus.getDefault().post(new WaitDownloadEvent(contentId));
            if (item != null){
              item.state = DownloadItem.STATE.QUEUED;
              if(callback!= null)
                callback.onContentStateChanged(contentId ,DownloadItem.STATE.QUEUED.GetValue());
            }
          }

      }
    }

    // Any downloadable item while WAITING_FOR_NETWORK, or any call while WAITING_FOR_WIFI, returns
    // to DOWNLOADING and re-sends download intents. With no downloadable item while DOWNLOADING,
    // the service enters a waiting state. Example: DOWNLOADING with one video queued, Wi-Fi-only
    // on and only mobile data classifies the video WAIT_FOR_WIFI, so the state becomes
    // WAITING_FOR_WIFI; once Wi-Fi connects, the next call returns to DOWNLOADING.
    if ( (somethingDownloaded && serviceState == STATE.WAITING_FOR_NETWORK) || serviceState == STATE.WAITING_FOR_WIFI) {
      setServiceState(STATE.DOWNLOADING);
      if (callback != null) {
        callback.onServiceStateChanged(STATE.DOWNLOADING.GetValue());
      }
      DownloadService.resumeDownloadService(context, waitForWifi);
    }
    else if (!somethingDownloaded && serviceState == STATE.DOWNLOADING) {
      if(waitForWifi) {
        setServiceState(STATE.WAITING_FOR_WIFI);
        if (callback != null) {
          callback.onServiceStateChanged(STATE.WAITING_FOR_WIFI.GetValue());
        }
      }
      else {
        setServiceState(STATE.WAITING_FOR_NETWORK);
        if (callback != null) {
          callback.onServiceStateChanged(STATE.WAITING_FOR_NETWORK.GetValue());
        }
      }
    }
    else if (waitForWifi && somethingDownloaded)
    {
      // Reached when a downloadable item exists, the Wi-Fi rule applies, and the state is neither
      // waiting state, as with an audio item queued in a wait for Wi-Fi.
      setServiceState(STATE.WAITING_FOR_WIFI);
      if (callback != null) {
        callback.onServiceStateChanged(STATE.WAITING_FOR_WIFI.GetValue());
      }
    }

  }

  public boolean canContinueDownloading(int contentId) {
    DownloadItem downloadItem = getDownloadItem(contentId);
    return canContinueDownloading( downloadItem );
  }

  /**
   * Decides whether work on an item may go on. PAUSED allows only audio with internet,
   * WAITING_FOR_NETWORK allows nothing, and WAITING_FOR_WIFI allows only audio or override items.
   * Remaining cases pass unless the item is CANCELED or in ERROR, and a null item, as after
   * removal from the queue, gives false.
   */
  public boolean canContinueDownloading(DownloadItem downloadItem) {
    boolean canContinue = false;
    if( downloadItem != null ) {
      switch (serviceState) {
        case PAUSED:
          //exception for the audio tracks
          return downloadItem.isAudio && checkIfCanDownload(context);
        case WAITING_FOR_NETWORK:
          return false;
        case WAITING_FOR_WIFI:
          if (downloadItem.isAudio == false && downloadItem.setDownloadOnDataOverride == false ) {
            return false;
          }
          break;
        default:
          break;
      }

      switch( downloadItem.state ) {
        case CANCELED:
        case ERROR:
          return false;
        default:
          return true;
      }
    }
    return canContinue;
  }

  /**
   * Re-evaluates waiting states against current connectivity after a network preference changes.
   */
  public static void notifyNetworkPrefChange(Context context){
    DownloadService.notifyNetworkChange(context,
        DownloadService.checkIfCanDownload(context));
  }

  /**
   * A file counts as complete when it exists and its length equals the remote size, which is
   * looked up on every call.
   */
  private static boolean checkIfDownloaded( File basePath, String url ){
    File file = ContentUtil.getContentFileFromUrl( basePath, url );
    return ( file.exists() && file.length() == ContentUtil.getContentSize(url ) );
  }

  public static boolean checkIfCanDownload(Context context){
    return NetworkListeningInterface.hasInternet(context);
  }

  public static boolean checkIfWaitForWifi(Context context){
    // Wi-Fi must be awaited only when the Wi-Fi-only preference is on and Wi-Fi is not connected.
    return ContentManager.getWifiDownloadOnlyPref(context) && !NetworkListeningInterface.isWifiConnected(context);
  }

  /**
   * Required in order to be able to cancel from excluded notifications
   */
  public static PendingIntent createCancelIntent(Context context, int contentId) {
    PendingIntent pIntent;
    // On API 26 and above with the foreground preference, the cancel intent starts
    // CancelDownloadService as a foreground service. Request code 0 with FLAG_UPDATE_CURRENT means
    // calls of the same kind share one PendingIntent, whose extras are replaced by the latest
    // content id.
    boolean useForegroundService = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && shouldUseForegroundService(context);
    //IN oreo we have to target Foreground Service startup
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && useForegroundService)
    {
      Intent intent = CancelDownloadService.getLaunchIntent(context, contentId, useForegroundService);
      //Foreground service is api 26+
      pIntent = PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    else
    {
      Intent intent = CancelDownloadService.getLaunchIntent(context, contentId, useForegroundService);
      pIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    return pIntent;
  }

  //Sets up - the Notification Channels
  public static void setupDownloadChannel(Context context) {
    // Registers the low-importance download channel through NotificationProvider on API 24 and
    // above; onCreate calls it before any notification is built.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      NotificationProvider.Companion.SetupChannel(context.getApplicationContext(),
          NOTIFICATION_CHANNEL,
          context.getString(R.string.notification_channel),
          context.getString(R.string.notification_channel_description),
          NotificationManager.IMPORTANCE_LOW);
    }
  }

  /**
   * Receives queue and state events. Int states are STATE or DownloadItem.STATE values from
   * GetValue, and calls come from the worker thread, the main thread or the thread that queued the
   * download.
   */
  public interface Listener {
    void onDownloadAdded(int contentId, int state);
    void onDownloadCompleted(int contentId, boolean isAudio);
    void onDownloadFailed(int contentId, String failCase);
    void onProgressChanged(int contentId, float progress);
    void onDownloadCanceled(int contentId);
    void onContentDeleted(int contentId);
    void onServiceStateChanged(int state);
    void onContentStateChanged(int contentId, int state);
  }

  /**
   * Per-item classification used only inside notifyNetworkChange.
   */
  public enum ConnectionState
  {
    WAIT_FOR_WIFI,
    NO_INTERNET,
    NO_RESTRICTIONS
  }
}
