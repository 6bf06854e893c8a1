/*
 * Downloads the audio tracks of a piece of content into its Stream folder on a background worker
 * thread, retrying failed files and tracking progress. Callers queue work with
 * startActionDownloadAudio. onStartCommand records the id on the main thread, and then
 * onHandleIntent runs downloadStreamingAudio. That method adds up the sizes of the distinct audio
 * URLs and downloads each file with resume support, over up to four passes. It posts events when
 * enough audio is present or the whole set is done. Cancels come from cancelDownloadService, a
 * notification event or a bound caller and go into mCancelIds, which the download loops poll; byte
 * counts live in the static progressMap so getProgress can read them without binding.
 */
package com.altalin.vrsecardboard.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import com.crittercism.app.Crittercism;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.altalin.contentdownloadplugin.events.CancelDownloadEvent;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.events.AudioDownloadFinished;
import com.altalin.vrsecardboard.events.NotificationCancelEvent;
import com.altalin.vrsecardboard.events.StartMovieEvent;
import com.altalin.vrsecardboard.events.StreamingAudioReadyEvent;
import com.altalin.vrsecardboard.managers.ContentManager;
import com.altalin.vrsecardboard.managers.StoreManager;
import com.altalin.vrsecardboard.models.Camera;
import com.altalin.vrsecardboard.models.ContentLink;
import com.altalin.vrsecardboard.util.ContentUtil;
import com.altalin.vrsecardboard.util.SELogUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBusException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DownloadAudioService extends IntentService  {

  /**
   * Only intents with this action are downloaded in onHandleIntent; cancel intents carry a
   * different action and are handled in onStartCommand instead.
   */
  private static final String ACTION_DOWNLOAD_AUDIO = "com.altalin.vrsecardboard.services.action.Audio";
  private static final String EXTRA_CONTENT_LINK = "com.altalin.vrsecardboard.services.extra.CONTENT_LINK";
  /**
   * Serves both as the action and as the extra key that holds the content id of a cancel request.
   */
  private static final String NOTIFICATION_CANCEL = "dismiss";

  private static final SELogUtil log = new SELogUtil(DownloadAudioService.class.getSimpleName());

  /**
   * Keyed by content id and static, so the static getProgress can read what the worker thread
   * writes. Entries are added when a download starts and removed on cancel or once they are read
   * as complete.
   */
  private static Map<Integer,Progress> progressMap = Collections.synchronizedMap(new HashMap<Integer,Progress>());

  /**
   * When a pass ends with failures, a StartMovieEvent is posted if the least-downloaded file holds
   * at least this share (2%) of the total size.
   */
  double INITIAL_AUDIO_DOWNLOAD_FRACTION = .02;

  /**
   * Both lists are read and changed only under this object's lock. mDownloadIds holds ids that are
   * queued or running, and mCancelIds holds ids whose download should stop.
   */
  volatile ArrayList<Integer> mCancelIds = new ArrayList<Integer>();
  volatile ArrayList<Integer> mDownloadIds = new ArrayList<Integer>();

  // This is the target for our bindings.
  private final IBinder mBinder = new DownloadServiceBinder();

  OkHttpClient httpClient = new OkHttpClient();

  /**
   * Progress class
   */
  public class Progress {
    /**
     * Both values are in bytes; size is the sum over all audio files of the content, not the size
     * of one file.
     */
    public long size, // size of the content
            downloaded;// downloaded bytes
    /**
     * Highest whole percentage seen so far; addProgress never lowers it, even when progress is
     * taken back.
     */
    public int percent = 0;

    /**
     * return download progress
     */
    public float getProgress() {
      // For example, 250,000 of 1,000,000 bytes gives 0.25; a total of 0 yields 0 instead of
      // dividing by zero.
      return size == 0 ? 0 : (float) downloaded / (float) size;
    }
}

  /**
   * Only an id that is still queued or running moves to the cancel list. Repeated or unknown ids
   * do nothing, so the cancel event is posted at most once for each queued download.
   */
  public synchronized void cancelDownload(int contentId) {
    log.d("cancelDownload " + contentId);
    if (mDownloadIds.remove((Integer) contentId)) {
      mCancelIds.add(contentId);
      progressMap.remove(contentId);
      de.greenrobot.event.EventBus.getDefault().post(new CancelDownloadEvent(contentId));
    }
  }

  /**
   * True from onStartCommand until the download finishes or is canceled.
   */
  public synchronized boolean isDownloading(int id){
    return mDownloadIds.contains(id);
  }

  /**
   * Download the AUDIO files for this piece of content.
   * @see IntentService
   */
  public static void startActionDownloadAudio(Context context, ContentLink link) {
    log.d("startActionDownloadContent");
    Intent intent = new Intent(context, DownloadAudioService.class);
    intent.setAction(ACTION_DOWNLOAD_AUDIO);
    intent.putExtra(EXTRA_CONTENT_LINK, link);
    // The link travels as a Serializable extra and is read back both in onStartCommand and on the
    // worker thread.
    context.startService(intent);
  }

  /**
   * Extended {@link Binder} that has a method to get this service.
   */
  public class DownloadServiceBinder extends Binder {
    public DownloadAudioService getService() {
      // Lets a bound caller call cancelDownload and isDownloading directly on this instance.
      return DownloadAudioService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }

  /**
   * Instantiates a new DownloadAudioService with intent redelivery enabled.
   */
  public DownloadAudioService() {
    super("DownloadContentService");
    // With redelivery on, an intent whose handling was cut off by the process being killed is
    // delivered again, so the download restarts and resumes from the partial files.
    setIntentRedelivery(true);
  }

  @Override
  public void onCreate(){
    super.onCreate();
    log.d("onCreate");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    log.d("onStartCommand");
    // Runs on the main thread before the intent is queued, so isDownloading reports the id while
    // it waits behind other downloads.
    if (intent != null && intent.hasExtra(EXTRA_CONTENT_LINK) && !intent.hasExtra(NOTIFICATION_CANCEL)){
      log.d("onStartCommand has link");
      ContentLink cl = (ContentLink) intent.getSerializableExtra(EXTRA_CONTENT_LINK);
      synchronized (this) {
        mDownloadIds.add(cl.getId());
      }
    }
    else if (intent != null && intent.hasExtra(NOTIFICATION_CANCEL)){
      // A missing extra gives -1, and cancelDownload does nothing for it unless -1 itself is
      // queued.
      int contentId = intent.getIntExtra(NOTIFICATION_CANCEL, -1);
      log.d("onStartCommand dismiss " + contentId);
      cancelDownload(contentId);
    }
    // Cancel intents are still passed on to the queue, but onHandleIntent ignores their action.
    return super.onStartCommand(intent, flags, startId);
  }



  @Override
  protected void onHandleIntent(Intent intent) {
    log.d("onHandleIntent");
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_DOWNLOAD_AUDIO.equals(action)) {
        downloadStreamingAudio(intent);
      }
    }
  }

  /**
   * Attempts to download the audio parts of the content.
   * @param intent intent carrying the content link
   */
  private void downloadStreamingAudio(Intent intent){
    log.d("downloadStreamingAudio");
    ContentLink content = (ContentLink)intent.getSerializableExtra(EXTRA_CONTENT_LINK);
    log.d("downloadStreamingAudio", "title=" + content.getTitle());

    Progress progress = new Progress();
    // A cancel that arrived while this intent waited in the queue stops it here. Clearing the flag
    // lets a later request for the same id run.
    if (isCanceled(content.getId())) {
      synchronized (this) {
        mCancelIds.remove((Integer) content.getId());
      }
      return;
    }

    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
    // A partial wake lock keeps the CPU running while the screen is off; both return paths below
    // release it.
    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VRSEDownload");
    wakeLock.acquire();

    long startDownloadTime = SystemClock.uptimeMillis();

    //Get the total content size
    Set<String> audRefs = new HashSet<>();
    // A set, so an audio URL shared by several cameras is sized and downloaded only once.
    for (Camera camera : content.getCameras()) {
      if (camera.getStreaming().getAudio() != null) {
        Collections.addAll(audRefs, camera.getStreaming().getAudio());
      }
    }

    long downloadSize = 0;
    for (String url : audRefs) {
      // getContentSize returns -1 on failure, so a failed lookup adds nothing to the total.
      long contentSize = getContentSize(url);
      if (contentSize > 0) {
        downloadSize += contentSize;
      }
    }

    progress.size = downloadSize;
    // Stored before any download starts, so addProgress finds an entry from the first chunk on.
    progressMap.put(content.getId(), progress);

    try{
      // Registering lets onEvent receive a NotificationCancelEvent while this worker is busy.
      de.greenrobot.event.EventBus.getDefault().register(this); // cancel
    } catch (EventBusException e){
        // already registered
    }

    File streamDir = new File(ContentManager.getContentDir(content).getAbsolutePath() + File.separator + "Stream");
    log.d("Streaming Folder: " + streamDir);
    // If the folder can't be made, nothing is downloaded and only the id and the wake lock are
    // cleaned up.
    if (streamDir.exists() || streamDir.mkdirs()) {
      boolean full = false;
      ArrayList<Integer> dataAmounts = new ArrayList<>();
      long total = downloadSize;
      int x = 0;
      // Up to four passes. Each pass retries only the URLs still left in audRefs, because
      // successful ones are removed through the iterator.
      while (x < 4 && !full){
        full = true;
        Iterator<String> iter = audRefs.iterator();
        while (iter.hasNext()) {
          String aurRef = iter.next();
          // Once the download is canceled, the remaining files are skipped without changing full.
          // If no file failed earlier in the pass, the outer loop ends at once; in any case the
          // cancel branch below runs.
          if (!isCanceled(content.getId()) && aurRef != null) {
            boolean result = downloadAudioContent(content.getId(), aurRef, getContentFileFromUrl(streamDir, aurRef));
            if (result) {
              iter.remove();  // download was successful
            }
            else {
              // For a failed file, the amount StoreManager returns for this URL (with 0 as the
              // default) is gathered to judge whether playback can start.
              int dataAmount = StoreManager.getDownloadDataAmount(this, aurRef, 0);
              dataAmounts.add(dataAmount); //calculate how much was downloaded.

            }
            // full stays true only if every file attempted in this pass succeeded; an empty set
            // leaves it true, so the loop ends after the first pass.
            full = full && result;
          }
        }//end while
        if (full) {
          log.d("downloadStreamingAudio", "full download complete!");
          break;
        }
        log.d("downloadStreamingAudio", "partial audio download " + dataAmounts.toString() + " fileSize " + total);
        // Sorting in ascending order puts the least-downloaded file first. The list is not empty
        // here, because full is false only after a failure was recorded.
        Collections.sort(dataAmounts);
        int leastDownloadedAmount = dataAmounts.get(0);
        float leastDownloadedPercent = ((float) leastDownloadedAmount / (float) total);
        // For example, 30,000 of 1,000,000 bytes is 0.03, which is at least 0.02, so the movie may
        // start; the total > 0 test stops a zero total from triggering it.
        if (total > 0 && leastDownloadedPercent >= INITIAL_AUDIO_DOWNLOAD_FRACTION) {
          de.greenrobot.event.EventBus.getDefault().post(new StartMovieEvent(dataAmounts, total));
        }
        // Cleared so that each pass is judged only on its own failures.
        dataAmounts.clear(); // clear the list
        x++;
      } //end while
      // A cancel ends without recording completion; cancelDownload has already taken the id out of
      // mDownloadIds.
      if (isCanceled(content.getId())){
        synchronized (this) {
          mCancelIds.remove((Integer) content.getId()); // remove from the cancel list
        }
        try{
          de.greenrobot.event.EventBus.getDefault().unregister(this);
        } catch (EventBusException e){
          //Ignore we are unregistered
        }
        wakeLock.release();
        return;
      }
      // Completion is recorded and announced only when every file succeeded; after four passes
      // with failures the method just falls through to cleanup.
      if (full) {
        ContentManager.setAudioDownloadComplete(this, content.getId(), full);
        de.greenrobot.event.EventBus.getDefault().post(new AudioDownloadFinished());
        de.greenrobot.event.EventBus.getDefault().post(new StreamingAudioReadyEvent());

        //track timing and the stream datapoint
        Tracker t = VRSEApplication.getInstance().getTracker(false);
        // The timing value is milliseconds of uptime since the download began, labeled with the
        // content id and title.
        t.send(new HitBuilders.TimingBuilder()
                .setCategory(getString(R.string.analytics_category_streaming))
                .setValue(SystemClock.uptimeMillis() - startDownloadTime)
                .setVariable(getString(R.string.analytics_variable_audio_download))
                .setLabel(content.getId() + " - " + content.getTitle())
                .build());
      }
      try{
        de.greenrobot.event.EventBus.getDefault().unregister(this);
      } catch (EventBusException e){
        //Ignore we are unregistered
      }
    }
   // Reached on success, after four passes with failures, or when the folder can't be made;
   // removing the id here makes isDownloading return false.
   synchronized (this) {
     mDownloadIds.remove((Integer) content.getId());
   }
   wakeLock.release();
  }

  private long getContentSize(String url) {
    // Sends a full GET and reads only the length. The result stays -1 on a reply other than 200 or
    // on an IOException, and OkHttp also reports -1 when the length is unknown.
    long contentLength = -1L;
    if (url != null) {
      log.d("getContentSize " + url);
      OkHttpClient httpClient = new OkHttpClient();
      Request.Builder builder = new Request.Builder();
      builder.url(url).get();
      Call c = httpClient.newCall(builder.build());
      try {
        Response resp = c.execute();
        if (resp.code() == 200) {
          contentLength = resp.body().contentLength();
        }
        // Closing the body without reading it releases the connection instead of downloading the
        // file here.
        resp.body().close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return contentLength;
  }

  private RandomAccessFile createAudioDownloadFile(File audioFile, long downloadSize) throws IOException {
    RandomAccessFile f = new RandomAccessFile(audioFile, "rw");
    if (downloadSize > 0)
      f.setLength(downloadSize);
    return f;
  }

  /**
   * Sort a generic map
   * @param map
   * @return a sorted map.
   */
  public static <K extends Comparable,V extends Comparable>  Map<K,V> sortByValues(Map<K,V> map){
    // Sorts entries by value in ascending natural order. Because the sort is stable, entries with
    // equal values keep the input map's iteration order.
    List<Map.Entry<K,V>> entries = new LinkedList<Map.Entry<K,V>>(map.entrySet());
    Collections.sort(entries, new Comparator<Map.Entry<K,V>>() {
      @Override
      public int compare(Map.Entry<K,V> o1, Map.Entry<K,V> o2) {
        return o1.getValue().compareTo(o2.getValue());
      }
    });
    //LinkedHashMap will keep the keys in the order they are inserted
    //which is currently sorted on natural ordering of the values
    Map<K,V> sortedMap = new LinkedHashMap<K, V>();
    // Putting the entries back into a LinkedHashMap fixes the iteration order to the sorted order;
    // the input map is left as it was.
    for(Map.Entry<K,V> entry: entries){
      sortedMap.put(entry.getKey(), entry.getValue());
    }
    return sortedMap;
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Handle notification cancel events.
   */
  public void onEvent(NotificationCancelEvent evt){
    // Called by EventBus on the posting thread while this service is registered during a download.
    log.d("onEvent : NotificationCancelEvent");
    cancelDownload(evt.contentId);
  }

  /**
   * Synchronized so the worker sees cancels recorded on the main thread or by a bound caller.
   */
  private synchronized boolean isCanceled(int id) {
    boolean cancel = mCancelIds.contains(id);
    return cancel;
  }

  private File getContentFileFromUrl(File folder, String url) {
    // The local file name comes from the URL, so a retry or a later run finds the same partial
    // file.
    return new File(folder, ContentUtil.getFileNameFromURL(url));
  }

  /**
   * Downloads a single audio file, resuming a partial file if one exists.
   * @param contentId
   */
  private boolean downloadAudioContent(int contentId, String url, File destination){
    log.d("downloadAudioContent " + contentId + " " + url);
    boolean result = false;
    Request.Builder builder = new Request.Builder();
    builder.url(url).get();
    long downloaded = 0;
    long counted = 0;
    // An existing file is treated as a partial download: its length counts as progress and is
    // requested as the start offset. For example, 40,000 bytes on disk sends Range: bytes=40000-.
    if (destination.exists()) {
      log.d("downloadContent " + contentId + " " + url + " " + "resumeDownload");
      downloaded = destination.length();
      log.d("destination.length = " + downloaded);
      addProgress(contentId, downloaded);
      counted = downloaded;
      builder.addHeader("Range", "bytes=" + downloaded + "-");
    }
    OkHttpClient httpClient = new OkHttpClient();
    Call c = httpClient.newCall(builder.build());
    try {
      Response resp = c.execute();
      // A 200 reply carries the full body and a 206 reply the requested remainder. A 416 reply
      // means the offset is at or past the end, and it is taken as a file that is already
      // complete.
      if (resp.code() != 200 && resp.code() != 206) {
        if (resp.code() == 416) {
          log.w("downloadAudioContent", "response " + resp.code());
          result = true;
        }
        else {
          log.e("downloadAudioContent", "unexpected response " + resp.code());
        }
        resp.body().close();
      }
      else {
        log.d("downloadAudioContent response=" + resp.code());
        if (resp.code() == 200 && downloaded > 0) {
          // The whole file is sent despite the Range header, so it is written from the start.
          addProgress(contentId, -downloaded);
          counted -= downloaded;
          downloaded = 0;
        }
        // Appends when resuming and truncates otherwise, so a 206 body continues the file while a
        // full body replaces it.
        BufferedOutputStream fos = new BufferedOutputStream(downloaded > 0 ? new FileOutputStream(destination, true) : new FileOutputStream(destination));
        InputStream in = null;
        try {
          in = resp.body().byteStream();
          byte[] buff = new byte[4096];
          int len;
          // The cancel check comes first so a cancel stops reading before the next chunk; each
          // chunk updates both the shared progress and this attempt's own count.
          while (!isCanceled(contentId) && (len = in.read(buff)) != -1) {
            fos.write(buff, 0, len);
            addProgress(contentId, len);
            counted += len;
          }
          // Only a download that was not canceled is handed to the media scanner.
          if(!isCanceled(contentId)) {
            MediaScannerConnection.scanFile(DownloadAudioService.this, new String[]{destination.getAbsolutePath()}, null, null);
          }
          log.d("downloadAudioContent " + contentId + " " + destination + " download complete");
          return true;
        } catch (IOException ie) {
          Crittercism.logHandledException(ie);
          ie.printStackTrace();
        } finally {
          // The finally block closes both streams on success or after an IOException; after an
          // IOException the method falls through to the failure path below.
          fos.flush();
          fos.close();
          if (in != null) {
            in.close();
          }
        }
      }
    }catch(IOException io){
      Crittercism.logHandledException(io);
      io.printStackTrace();
    }
    if (!result) {
      log.e("downloadAudioContent " + contentId + " " + destination + " download failed");
      // The next pass counts the file on disk again, so this attempt's bytes are taken back.
      addProgress(contentId, -counted);
    }
    return result;
  }

  /**
   * Sends the cancel through the service's start path, so onStartCommand handles it on the main
   * thread even while the worker is busy.
   */
  public static void cancelDownloadService(Context c, int contentId) {
    log.d("cancelDownloadService");
    Intent i = new Intent(c, DownloadAudioService.class);
    i.setAction(DownloadAudioService.NOTIFICATION_CANCEL);
    i.putExtra(DownloadAudioService.NOTIFICATION_CANCEL, contentId);
    c.startService(i);
  }

  /**
   * Update the percent complete of a download.
   *
   * @param contentId
   * @param len
   */
  private void addProgress(int contentId, long len) {
    // Canceled downloads stop updating. A missing entry, such as one removed by cancelDownload,
    // throws a NullPointerException that is caught and printed.
    if (!isCanceled(contentId)) {
      try {
        Progress p = progressMap.get(contentId);
        p.downloaded += len;
        // For example, a size of 1,000,000 and 505,000 downloaded give 50; percent only rises, so
        // taking progress back leaves it unchanged.
        int perc = (int) (p.getProgress() * 100f);
        if (perc > p.percent) {
          p.percent = perc;
        }
      } catch(NullPointerException ne){
        ne.printStackTrace();
      }
    }
  }

  /**
   * Returns 0 for an id with no entry. Once an entry reads exactly 1 it is removed, so later calls
   * for that id also return 0.
   */
  public static float getProgress(int contentId){
    float progress = 0;
    try {
      log.d("getProgress");
      progress = progressMap.get(contentId).getProgress();
      if (progress == 1) {
        log.d("progress == 1", "downloaded =" + progressMap.get(contentId).downloaded , "size=" + progressMap.get(contentId).size);
        // it's done!
        progressMap.remove(contentId);
      }
    } catch (NullPointerException e){
      // return 0
      progress = 0;
    }
    return progress;
  }

}
