package com.altalin.vrsecardboard.managers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.events.ContentVersionUpdate;
import com.altalin.vrsecardboard.models.Content;
import com.altalin.vrsecardboard.models.ContentImage;
import com.altalin.vrsecardboard.models.ContentLink;
import com.altalin.vrsecardboard.models.ContentLocal;
import com.altalin.vrsecardboard.models.FirebaseEvent;
import com.altalin.vrsecardboard.tasks.ProcessContentLinksTask;
import com.altalin.vrsecardboard.tasks.ReadContentTask;
import com.altalin.vrsecardboard.util.ContentUtil;
import com.altalin.vrsecardboard.util.SELogUtil;
import com.altalin.vrsecardboard.util.VRSEUtil;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * Singleton that handles the fetching and retrieval of content stored on the
 * device or downloaded as JSON. The Content and ContentLink lists are fetched
 * asynchronously; use getContent() and getContentLinks() to retrieve them, which
 * start a background fetch when the list is not yet initialized.
 */
public class ContentManager {

    /**
     * The android storage location
     */
    public static final String CONTENT_DIR = "WITHIN";

    private static final String TAG = "ContentManager";


    private static ContentManager instance;
    private static final SELogUtil log = new SELogUtil(ContentManager.class.getSimpleName());

    /**
     * Image type key of the main thumbnail
     */
    public final String thumbnailImageKey = "ac_thumb_main";

    /**
     * Image type key of the thumbnail used in detail view
     */
    public final String thumbnailDetailsImageKey="ac_thumb_detail";

    private ObservableArray<ContentLocal> mContent;
    private ObservableArray<ContentLink> mContentLinks;

    private static String AUDIO_DOWNLOAD_PREFIX = "audio_download_";

    private int updateQueue;
    private int version;
    private int deletedContentId;
    private boolean nullContentLink;


    /**
     * Current status of the download service
     */
    public int serviceState;

    public int downloadedContentId;

    public ArrayList<Integer> cachedWaitingIds;

    private HashMap<Integer, FirebaseEvent> mRegisteredEvents = new HashMap<>();



    /**
     * Both lists start uninitialized with a null array, so the getters return null until a first
     * fetch delivers data.
     */
    public ContentManager() {
        mContent = new ObservableArray<>();
        mContentLinks = new ObservableArray<>();

        cachedWaitingIds = new ArrayList<>();
    }

    /**
     * Get access to the ContentManager singleton
     * @return The static instance of ContentManager
     */
    public static ContentManager getInstance() {
        if (instance == null) {
            instance = new ContentManager();
            // Moves an existing "VRSE" directory to "WITHIN" (the CONTENT_DIR name) only when
            // "WITHIN" is absent, so content stored under "VRSE" is found without overwriting
            // anything.
            File oldVRSEDir = new File(VRSEApplication.getInstance().getExternalFilesDir(null), "VRSE");
            File newVRSEDir = new File(VRSEApplication.getInstance().getExternalFilesDir(null), "WITHIN");
            if(oldVRSEDir.exists() && !newVRSEDir.exists()){
                oldVRSEDir.renameTo(newVRSEDir);
            }
        }

        return instance;
    }

    public int getUpdateQueue(){
        return updateQueue;
    }

    /**
     * Adds to the update queue process e.g. when incremental update
     * is being done then this value will go > 0 to indicate existing
     * update task is being done.
     *
     * @param updateCount number of updates to add
     */
    public void addUpdateQueue(int updateCount){
        // Clamped at zero. Reaching zero reloads local content, so adding zero to an empty queue
        // also triggers a reload.
        updateQueue += updateCount;

        if(updateQueue < 0) {
            updateQueue = 0;
        }

        if(updateQueue == 0) {
            refreshLocalContent();
        }
    }

    /**
     * Removes from the update queue process which indicates
     * how many of the downloaded content has finished downloading
     * and done with the process of incremental update or full
     * download
     *
     * @param updateCount number of updates to remove
     */
    public void subtractUpdateQueue(int updateCount){
        Log.d(TAG, "UpdateQueue: One update removed from queue");
        updateQueue -= updateCount;

        if(updateQueue < 0) {
            updateQueue = 0;
        }

        // When the last update finishes: persist the version, mark both lists stale, announce the
        // update, then reload both. forceInitialized must come before the reloads, or the getters
        // would skip fetching.
        if(updateQueue == 0) {
            // Store version
            StoreManager.putInt(VRSEUtil.getApplicationContext(), "CONTENT_VERSION", getVersion());
            forceInitialized(false);

            EventBus.getDefault().post(new ContentVersionUpdate(true));

            refreshLocalContent();
            getContentLinks();
        }
    }

    /**
     * Returns a list of content downloaded in the local device
     *
     * @return ArrayList of ContentLocal
     */
    public ArrayList<ContentLocal> getContent() {
        // The flag is set before the async read starts, so calls made while it runs start no
        // second read. The returned list may still be null or stale until onPostExecute.
        if(!mContent.initialized) {
            mContent.initialized = true;
            new ReadContentTask(){
                @Override
                protected void onPostExecute(ArrayList<ContentLocal> content) {
                    // The existing list is cleared and refilled in place, so callers holding the
                    // array see the new items. Observers are notified once, by addAll.
                    if(mContent.getArray() != null) {
                        mContent.getArray().clear();
                    }
                    mContent.addAll(content);
                }
            }.execute();
        }

        return mContent.getArray();
    }

    public void forceInitialized(boolean state){
        mContentLinks.initialized = state;
        mContent.initialized = state;
    }

    /**
     * Starts downloading the content links if they are not initialized yet and
     * returns the links currently held.
     *
     * @return List of ContentLinks
     */
    public ArrayList<ContentLink> getContentLinks() {
        // Same pattern as getContent: the first call starts the download and returns whatever is
        // held now, possibly null.
        if(!mContentLinks.initialized) {
            mContentLinks.initialized = true;

            try {
                HttpManager.getInstance().downloadContentLinks(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        EventBus.getDefault().post(new DownloadEvent(false));

                        e.printStackTrace();
                        // Both flags are reset on failure so the next getContentLinks or
                        // getContent retries.
                        mContentLinks.initialized = false;
                        mContent.initialized = false;
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            EventBus.getDefault().post(new DownloadEvent(false));
                            mContentLinks.initialized = false;
                            mContent.initialized = false;
                            response.body().close();
                            throw new IOException("Unexpected code " + response);
                        }

                        new ProcessContentLinksTask() {
                            @Override
                            protected void onPostExecute(ArrayList<ContentLink> contentLinks) {
                                // The existing list is cleared and refilled in place, so callers
                                // holding the array see the new links.
                                if(mContentLinks.getArray() != null) {
                                    mContentLinks.getArray().clear();
                                }
                                mContentLinks.addAll(contentLinks);
                                EventBus.getDefault().post(new DownloadEvent(true));
                            }
                        }.execute(response);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "getContentLinks", e);
                EventBus.getDefault().post(new DownloadEvent(false));
                Crittercism.logHandledException(e);
            }
        }

        return mContentLinks.getArray();
    }

    /**
     * Marks content stale and starts a fresh read; the list returned is the one held before that
     * read finishes.
     */
    public ArrayList<ContentLocal> refreshLocalContent() {
        mContent.initialized = false;
        return getContent();
    }

    /**
     * Folder name is "Content_" plus the id, e.g. id 12 gives Content_12.
     */
    public static File getContentDir(Content content) {
        return new File(getContentRoot(), "Content_" + content.getId());
    }

    public static File getContentDirExternal(Content content) {
        return new File(getContentRootExternal(), "Content_" + content.getId());
    }

    //Uses the last available external files dir; returns null if none is available
    public static File getContentDirExternalSD(Content content) {
        // Searched from the last entry back; getExternalFilesDirs holds null for volumes that are
        // currently unavailable.
        File[] dirs = VRSEApplication.getInstance().getExternalFilesDirs(CONTENT_DIR);
        for ( int i = dirs.length - 1; i > -1; i-- ) {
            if ( dirs[i] != null ) {
                return new File(dirs[i], "Content_" + content.getId());
            }
        }
        return null;
    }

    /**
     * True when more than one storage volume currently returns a usable directory.
     */
    public static Boolean hasRemovableStorage() {
        File[] dirs = VRSEApplication.getInstance().getExternalFilesDirs(CONTENT_DIR);
        ArrayList<File> dirList = new ArrayList<>();
        for ( int i = dirs.length - 1; i > -1; i-- ) {
            if ( dirs[i] != null ) {
                dirList.add(dirs[i]);
            }
        }
        if ( dirList.size() > 1 ) {
            return true;
        }
        return false;
    }

    public static File getJsonFile(String path) {
        File dir = new File(path);
        return dir;
    }

    public static File getJsonFile(Content c) {
        File dir = getContentDir(c);
        return dir;
    }

    public static File getContentRoot() {
        return new File(VRSEApplication.getInstance().getExternalFilesDir(null), CONTENT_DIR);
    }

    public static File getContentRootExternal() {
        return new File(Environment.getExternalStorageDirectory(), CONTENT_DIR);
    }
    public static File getContentRootExternalSD() {
        Context context = VRSEUtil.getApplicationContext();
        File[] dirs = context.getExternalFilesDirs(CONTENT_DIR);
        // Returns the last entry, which is null when that volume is unavailable.
        return dirs[dirs.length - 1];
    }

    public static File[] getContentRootExternalDirs() {
        String[] rootDirs = { "/storage", "/mnt/" };

        return new File[] { new File(rootDirs[0]), new File(rootDirs[1]) };
    }


    /**
     * Removes a piece of content from the device including its json and contents.
     * @param content Accepts only local content as it contains where the json is stored.
     */
    public static void removeFromDevice(ContentLocal content) {

        File file;
        // Content without a stored JSON path falls back to content_<id>.json in the content root.
        if(content.getJsonPath() == null) {
            file = getContentFile(content.getId());
        } else {
            file =  getJsonFile(content.getJsonPath());
        }

        file.delete();
        File dir = new File(content.getPath());
        try {
            // Only files directly inside the directory are deleted. dir.list() returns null when
            // the path is not a directory, which the catch absorbs. File.delete removes only empty
            // directories, so a remaining subdirectory keeps the folder.
            for (String f : dir.list()) {
                File t = new File(dir, f);
                t.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dir.delete();

        // Update content
        ContentManager.getInstance().resetLocal();
    }

    public static void removeStreamedAudio(ContentLink audioContentLink) {
        // Deletes the files directly under this content's Stream folder, then the folder itself if
        // it ended up empty.
        File dir = new File(getContentDir(audioContentLink).getAbsolutePath() + File.separator + "Stream");
        if (dir.exists()) {
            try {
                for (String f : dir.list()) {
                    File t = new File(dir, f);
                    t.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        dir.delete();
    }

    public void resetLocal() {
        // The list is emptied in place so holders of the array see it empty.
        if (getInstance().mContent.array != null) {
            getInstance().mContent.array.clear();
        }
        mContent.initialized = false;
    }

    public static File getContentFileExternalSD(int contentId) {
        return new File(getContentRootExternalSD(), "content_" + contentId + ".json");
    }

    /**
     * E.g. id 12 gives content_12.json in the content root; the JSON file is named in lowercase,
     * unlike the Content_ folder.
     */
    public static File getContentFile(int contentId) {
        return new File(getContentRoot(), "content_" + contentId + ".json");
    }

    /**
     * Copies the warning and both thumbnails from cl into local, and keeps only the last segment
     * of cl's path, e.g. "a/b/Content_7" becomes "Content_7". Returns the same local object.
     */
    public static ContentLocal updateLocalContent(ContentLocal local, ContentLocal cl) {
        local.setContentWarning(cl.getContentWarning());
        setThumbnail(local, getThumbnail(cl));
        setDetailThumbnail(local, getDetailThumbnail(cl));
        String[] p = cl.getPath().split("/");
        local.setPath(p[p.length - 1]);
        return local;
    }

    /**
     * Sets the version of the content
     *
     * @param _version version of the content
     */
    public void setVersion(int _version){
        version = _version;
    }

    /**
     * @return the version of the content
     */
    public int getVersion(){
        return version;
    }

    public boolean getInitialized(){
        // True only when a fetch has been started for both lists, not necessarily completed.
        return mContentLinks.initialized && mContent.initialized;
    }

    public void removeContent(){
        forceInitialized(false);

        // New lists replace the old ones, so observers registered earlier are dropped and get no
        // further notifications.
        mContent = new ObservableArray<>();
        mContentLinks = new ObservableArray<>();
    }

    public int getRecentlyDeleted(){
        return deletedContentId;
    }

    public boolean isRecentlyDeletedNull(){
        return nullContentLink;
    }

    public void setRecentlyDeleted(int id,boolean isContentLinkNull){
        deletedContentId = id;
        nullContentLink = isContentLinkNull;
    }

    /**
     * Find whether content is in the device
     *
     * @param id id of the content
     * @return True if in local storage
     */
    public static boolean isLocalContent(int id){
        // A null content list, before local content has loaded, counts as not local through the
        // caught exception.
        try {
            for (Content c : ContentManager.getInstance().getContent()) {
                if (c.getId() == id) {
                    return true;
                }
            }
        }catch(NullPointerException e){
        }
        return false;
    }

    public void addContentObserver(Observer o) {
        mContent.addObserver(o);
    }

    public void removeContentObserver(Observer o) {
        mContent.deleteObserver(o);
    }

    public void addContentLinksObserver(Observer o) {
        mContentLinks.addObserver(o);
    }

    public void removeContentLinksObserver(Observer o) {
        mContentLinks.deleteObserver(o);
    }

    /**
     * Returns the main thumbnail link of the content, falling back to the
     * thumbnail stored on local content.
     *
     * @param content the content
     * @return the thumbnail link or null
     */
    public static String getThumbnail(Content content) {
        // The image entry wins; the thumbnail field is only consulted for local content.
        String link = getImageLink(content, ContentManager.getInstance().thumbnailImageKey);
        if(link == null) {
            if (content instanceof ContentLocal) {
                link = ((ContentLocal)content).getThumbnail();
            }
        }
        return link;
    }


    /**
     * Sets the main thumbnail link of the content, adding an image entry if none exists.
     *
     * @param content the content
     * @param thumbnail the thumbnail link
     */
    public static void setThumbnail(Content content, String thumbnail) {
        // Updates the first matching image entry only, and adds a new entry when none matches.
        boolean exists = false;
        for (ContentImage ci : content.getImages()) {
            if(ci.getType().equals(getInstance().thumbnailImageKey)) {
                ci.setLink(thumbnail);
                exists = true;
                break;
            }
        }

        if(!exists) {
            content.getImages().add(new ContentImage(getInstance().thumbnailImageKey, thumbnail));
        }
    }

    /**
     * Returns the detail thumbnail of the content item parsed.
     *
     * @param content the content
     * @return the detail thumbnail link or null
     */
    public static String getDetailThumbnail(Content content) {
        String link = getImageLink(content, ContentManager.getInstance().thumbnailDetailsImageKey);
        if(link == null) {
            if (content instanceof ContentLocal) {
                link = ((ContentLocal)content).getDetailThumbnail();
                // An empty detail thumbnail is reported as null.
                if(link != null && link.isEmpty()) {
                    link = null;
                }
            }
        }
        return link;
    }

    public static void setDetailThumbnail(Content content, String thumbnail) {
        boolean exists = false;
        for (ContentImage ci : content.getImages()) {
            if(ci.getType().equals(getInstance().thumbnailDetailsImageKey)) {
                ci.setLink(thumbnail);
                exists = true;
                break;
            }
        }

        if(!exists) {
            content.getImages().add(new ContentImage(getInstance().thumbnailDetailsImageKey, thumbnail));
        }
    }

    private static String getImageLink(Content content, String key) {
        // Returns the first matching link. A null image list or an entry with a null type yields
        // null through the caught exception.
        String link = null;
        try {
            for (ContentImage ci : content.getImages()) {
                if(ci.getType().equals(key)) {
                    link = ci.getLink();
                    break;
                }
            }
        } catch (NullPointerException e) {}
        return link;
    }

    public static File getThumbnailFile(ContentLocal content) {
        String thumb = getThumbnail(content);
        return (thumb != null) ? new File(thumb) : null;
    }

    public static File getDetailThumbnailFile(ContentLocal content) {
        String thumbDetails = getDetailThumbnail(content);
        return (thumbDetails != null) ? new File(thumbDetails) : null;
    }

    public static boolean isAudioDownloadComplete(Context context, ContentLink content)
    {
        // Check StoreManager value
        boolean isMarkedComplete = StoreManager.getBoolean(context, AUDIO_DOWNLOAD_PREFIX + content.getId(), false);
        if(isMarkedComplete)
        {
            log.d("isAudioDownloadComplete", "StoreManager reports download complete");
            // Check that all files are present
            if(content.getCameras().get(0).getStreaming().getAudio() != null &&
                    content.getCameras().get(0).getStreaming().getAudio().length > 0)
            {
                File dir = new File(getContentDir(content).getAbsolutePath() + File.separator + "Stream");
                for (String aUrl : content.getCameras().get(0).getStreaming().getAudio())
                {
                    File file = new File(dir, ContentUtil.getFileNameFromURL(aUrl));
                    if (!file.exists()) {
                        setAudioDownloadComplete(context, content.getId(), false);
                        log.d("isAudioDownloadComplete", "files are missing");
                        return false; // Quick exit, one file is missing
                    }
                }

                log.d("isAudioDownloadComplete", "all files present");
                return true;

            }
            else
            {
                // No audio in content
                log.d("isAudioDownloadComplete", "no audio in content");
                return true;
            }
        }
        else if(content.getCameras().get(0).getStreaming().getAudio() != null &&
                content.getCameras().get(0).getStreaming().getAudio().length != 0)
        {
            log.d("isAudioDownloadComplete", "false");
            return false;
        }
        else
        {
            // No audio in content
            log.d("isAudioDownloadComplete", "no audio in content");
            return true;
        }
    }

    public static void setAudioDownloadComplete(Context context, int contentId, boolean value)
    {
        StoreManager.putBoolean(context, AUDIO_DOWNLOAD_PREFIX + contentId, value);
    }

    public ArrayList<Integer> getCachedWaitingIds(){
        return cachedWaitingIds;
    }

    /**
     * Current download state
     *
     * @return the service state
     */
    public int getServiceState() {
        return serviceState;
    }

    public void setServiceState(int serviceState) {
        this.serviceState = serviceState;
    }

    /**
     * initialized means a fetch has been started, not that data arrived. Observers receive the
     * backing ArrayList on every change, which is null after setArray(null).
     */
    public class ObservableArray<T> extends Observable {

        private ArrayList<T> array = null;
        public boolean initialized = false;


        public ArrayList<T> getArray() {
            return array;
        }

        public void setArray(ArrayList<T> array) {
            this.array = array;
            triggerObservers();
        }

        /**
         * The backing list is created on the first add.
         */
        public void add(T object) {
            if(this.array == null) {
                this.array = new ArrayList<>();
            }
            this.array.add(object);
            triggerObservers();
        }

        public void addAll(ArrayList<T> list) {
            if(this.array == null) {
                this.array = new ArrayList<>();
            }
            this.array.addAll(list);
            triggerObservers();
        }

        private void triggerObservers() {
            setChanged();
            notifyObservers(this.array);
        }



    }

    /**
     * Retrieves content from its Id
     * @return {@link com.altalin.vrsecardboard.models.ContentLink}
     */
    public ContentLink getContentLinkById(int id){
        // getContentLinks may start a download; until it completes, this returns null.
        if(getContentLinks() != null) {
            for (ContentLink c : getContentLinks()) {
                if (c.getId() == id) {
                    return c;
                }
            }
        }
        return null;
    }

    /**
     * Get local downloaded content by id
     * @param id id of the content
     * @return ContentLocal
     */
    public ContentLocal getContentLocalById(int id) {
        // Call only after local content has loaded: getContent returns null before then, and
        // iterating it throws NullPointerException.
        for (ContentLocal cL : getContent()) {
            if (cL.getId() == id) {
                log.d("DEBUG : getContentLocalById : " + id);
                return cL;
            }
        }
        log.d("DEBUG : getContentLocalById : returning null");
        return null;
    }

    public static class DownloadEvent {
        public boolean resultCode;

        public DownloadEvent(boolean resultCode) {
            this.resultCode = resultCode;
        }
    }

    public void registerFirebaseEvent(int contentId, FirebaseEvent event) {
        // One event per content id; registering again replaces the earlier event.
        mRegisteredEvents.put(contentId, event);
    }

    public FirebaseEvent getFirebaseEvent(int id) {
        return mRegisteredEvents.get(id);
    }

    public static boolean isRegionLocked(String country, ContentLink content) {
        boolean locked = false;

        // Without a restriction list, a restriction type or a country, content is never locked,
        // and unknown filter types also leave it unlocked. Countries are compared by exact,
        // case-sensitive string equality.
        if(content.getGeoRestrList() != null
                && content.getGeoRestrType() != null
                && country != null) {

            ArrayList<String> loc = content.getGeoRestrList();
            String filterType = content.getGeoRestrType();

            if(filterType.equals("whitelist")) {
                // Whitelist means the content is locked
                // if the users location is not found in list
                if(!loc.contains(country)) {
                    locked = true;
                }
            } else if(filterType.equals("blacklist")) {
                // Blacklist means content is locked if
                // location is found in the list
                locked = loc.contains(country);
            }
        }

        return locked;
    }
}
