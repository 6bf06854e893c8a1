/*
 * Keeps an in-memory catalogue of content in three id-keyed maps: local on-device entries, online
 * CMS links and deeplinked links. Lookups prefer the local entry, then the deeplinked one, then
 * the online one. reloadAllContent either reuses the data it holds or runs a full reload. A full
 * reload starts a category fetch and a content loader task, then a background waiter swaps the
 * loaded maps in and rebuilds the categories. After each load, sendSimpleContentEvent pushes the
 * allowed ids on a new thread, as content objects to CardboardCallback, as one serialized string
 * to DeserializeCallback, and as fresh data to per-id CallbackContent listeners. The static
 * isDataFullyLoaded counter and the reloadNewData flag decide whether the next reload refetches.
 */
package com.altalin.contentdownloadplugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.WorkerThread;
import androidx.collection.SparseArrayCompat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.NetworkListeningInterface;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.events.DownloadSuccessEvent;
import com.altalin.contentdownloadplugin.managers.ConfigurationManager;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.contentdownloadplugin.managers.HttpManager;
import com.altalin.contentdownloadplugin.models.ContentUpdatePackage;
import com.altalin.contentdownloadplugin.models.DownloadItem;
import com.altalin.contentdownloadplugin.models.within.CMSCategories;
import com.altalin.contentdownloadplugin.models.within.Camera;
import com.altalin.contentdownloadplugin.models.within.Configuration;
import com.altalin.contentdownloadplugin.models.within.Content;
import com.altalin.contentdownloadplugin.models.within.ContentLoadingType;
import com.altalin.contentdownloadplugin.models.within.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.ContentObject;
import com.altalin.contentdownloadplugin.models.within.ContentPackage;
import com.altalin.contentdownloadplugin.models.within.DisplayContent;
import com.altalin.contentdownloadplugin.models.within.ImageType;
import com.altalin.contentdownloadplugin.models.within.Platform;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.CMSCategory;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.CMSResponse;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;
import com.altalin.contentdownloadplugin.tasks.CMSInterface;
import com.altalin.contentdownloadplugin.tasks.CategoryFetcherTask;
import com.altalin.contentdownloadplugin.tasks.ContentLoaderTask;
import com.altalin.contentdownloadplugin.tasks.ContentUpdateChecker;
import com.altalin.contentdownloadplugin.tasks.SafeAsyncTask;
import com.altalin.contentdownloadplugin.utils.AudioUtil;
import com.altalin.contentdownloadplugin.utils.CategoryUtil;
import com.altalin.contentdownloadplugin.utils.ContentDateUtil;
import com.altalin.contentdownloadplugin.utils.ContentUtil;
import com.altalin.contentdownloadplugin.utils.VideoHelper;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCodeManager;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCode_Plugins;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorSeverity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class WithinContentLoader implements ConfigurationManager.OnConfigurationChangedListener {
    /**
     * Each constructor overwrites this, so it holds the most recently built loader; getInstance
     * builds one with the no-arg constructor only when none exists.
     */
    private static WithinContentLoader instance;
    /**
     * True only after the context constructor; the no-arg constructor and destroy set it to false.
     */
    public static boolean isActive = false;
    public static HashMap<String, String> URL_LOOKUP_TABLE = new HashMap<>();
    public static boolean contentQA;
    public static String deeplinkData;

    public static String CACHED_CONTENT_PREF_FILE = "cached_content_file";
    public static String CACHED_CONTENT_PREF = "cached_content";
    /**
     * Load state shared by all instances: -2 means nothing usable is loaded, so a refresh is
     * forced. -1 means a full reload is running, so reloadAllContent returns at once. 1 means the
     * last load brought online links, and 0 means it brought none.
     */
    public static final AtomicInteger isDataFullyLoaded = new AtomicInteger(-2);
    SELogUtil log = new SELogUtil(getClass().getSimpleName());

    public boolean isDebug;
    private String loadingUrl;
    private String region;
    private ContentPackage contentPackage;
    private Configuration mConfiguration;
    private ContentLoadingType contentLoadingType = ContentLoadingType.ONLINE;
    private Context context;
    /**
     * The three content maps keep insertion order and are replaced wholesale on a full reload, so
     * a reference taken through getLocalContent() may stop reflecting the loader.
     */
    protected LinkedHashMap<Integer, ContentLocal> localContent = new LinkedHashMap<>();
    protected LinkedHashMap<Integer, WithinContentLinkV1> onlineContent = new LinkedHashMap<>();
    protected LinkedHashMap<Integer, WithinContentLinkV1> deeplinkedContent = new LinkedHashMap<>();
    /**
     * Keyed and valued by the same URL, so injecting a URL twice keeps one entry; the values are
     * snapshotted into each full reload.
     */
    private volatile HashMap<String, String> deeplinkUrls = new HashMap<>();
    /**
     * Ids delivered to the Callback listeners, in this order; a full reload replaces the list with
     * the package's available ids.
     */
    public ArrayList<Integer> allowedContent = new ArrayList<>();
    /**
     * Set when the loading URL or loading type changes, or when deeplinks are cleared;
     * shouldDataRefresh then forces a full reload, and sendSimpleContentEvent clears it.
     */
    private boolean reloadNewData = false;
    protected CMSCategories categories = new CMSCategories();
    private int currentCategory = 0;
    /**
     * Copy-on-write: add and remove publish a new list instead of mutating, so a notifying thread
     * keeps iterating a stable list.
     */
    private volatile ArrayList<Callback> listeners = new ArrayList<>();


    private boolean categoriesComplete;
    private Platform platform;
    /**
     * Per-content-id listener lists; created lazily by the add and remove methods, so it stays
     * null until one of them runs.
     */
    private SparseArray<ArrayList<CallbackContent>> contentListener;

    /**
     * Internet availability recorded when the last full reload finished; if it differs from the
     * current state, shouldDataRefresh asks for a reload.
     */
    private boolean loadedInternetState;
    /**
     * True when the last loaded package was SIDELOADED; getContentLoadingType reports that type
     * while online content exists.
     */
    private boolean bSideloadedJson;

    /**
     * Leaves context null and isDebug false, registers only as the configuration listener (not on
     * EventBus), and marks the loader inactive; getInstance uses this form.
     */
    public WithinContentLoader() {
        this.instance = this;
        this.isActive = false;
        ConfigurationManager.getInstance().setListener(this);
    }

    /**
     * Constructor for the content loader, establishes the applications context and if it is in a
     * debug build, which changes which server the content will load from
     *
     * @param context    application context. Add in as getContext.getApplicationContext().
     * @param isDebug    true for loading data from QA server, false for loading data from production
     * @param contentQA  true for loading extra content typically only used by QA testers for a build
     */
    public WithinContentLoader(Context context, boolean isDebug, boolean contentQA) {
        this.context = context;
        this.isDebug = isDebug;
        WithinContentLoader.contentQA = contentQA;
        log.d("Loader starting", "5.8.1028-15f890c6f", "Release");
        this.instance = this;
        isActive = true;
        ConfigurationManager.getInstance().setListener(this);

        // EventBus registration lets onEventMainThread receive DownloadSuccessEvent; the
        // isRegistered check avoids a double registration, and any failure is only printed.
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // One content link may be cached as JSON in private shared preferences; it is parsed back
        // into onlineContent at startup unless its id is already there. A parse failure is printed
        // and the cache is ignored.
        SharedPreferences sharedPreferences = context.getSharedPreferences(CACHED_CONTENT_PREF_FILE, Context.MODE_PRIVATE);
        String cachedContent = sharedPreferences.getString(CACHED_CONTENT_PREF, null);
        if (cachedContent != null) {
            Content content = null;
            try {
                content = new ObjectMapper().readValue(cachedContent, WithinContentLinkV1.class);
                if (!onlineContent.keySet().contains(content.getId())) {
                    onlineContent.put(content.getId(), (WithinContentLinkV1) content);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets whether the content is local to this device or not
     *
     * @param value id of the content to check
     * @return true, this content is stored locally, false, this content is not stored locally
     */
    public boolean isLocal(int value) {
        // When both maps are empty, local content is first reloaded from disk on the calling
        // thread, so the first query can do disk I/O.
        if (localContent.isEmpty() && onlineContent.isEmpty()) {
            refreshLocalContentInstant();
        }
        return localContent.get(value) != null;
    }

    public boolean isLink(int value) {
        return onlineContent.get(value) != null;
    }

    /**
     * If the video is sideloaded onto the device, this will allow for the video to be retrieved
     * directly from the device.
     *
     * @param value id of the content to check
     * @return true, this is sideloaded content, false, content is not on the device
     */
    public boolean isSideloaded(int value) {
        // isLocal runs first, so a missing id never reaches the isSideloaded call.
        return isLocal(value) && localContent.get(value).isSideloaded();
    }

    /**
     * shuts down any pending events from this plugin
     */
    public void destroy() {
        // Only unregisters from EventBus and clears isActive; loaded maps and listeners stay in
        // place.
        isActive = false;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * REALLY BAD USAGE ONLY IN SPECIFIC LIBRARIES
     * returns a singleton copy of this class
     *
     * @return singleton copy of this plugin
     */
    public static WithinContentLoader getInstance() {
        // A loader created here has no context, so context-dependent methods cannot work on it
        // until a context-built loader replaces it through the constructor or setInstance.
        if (WithinContentLoader.instance == null) {
            WithinContentLoader.instance = new WithinContentLoader();
        }
        return WithinContentLoader.instance;
    }

    public static void setInstance(WithinContentLoader loader) {
        instance = loader;
    }

    @SuppressLint("StaticFieldLeak")
    public void refreshLocalContent() {
        log.d("refreshLocalContent");

        // Loads local content on the shared thread pool. On completion it replaces localContent
        // wholesale, rebuilds categories and notifies listeners. Unlike
        // refreshLocalContentInstant, it does not run the expiry filter.
        new ContentLoaderTask.LocalContentLoaderTask() {
            @Override
            protected void onPostExecute(LinkedHashMap<Integer, ContentLocal> contentLocals) {
                super.onPostExecute(contentLocals);
                WithinContentLoader.this.localContent = contentLocals;
                ContentLoaderTask.populateCategories(categories, localContent, onlineContent, allowedContent);
                sendSimpleContentEvent();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);
    }

    /**
     * Blocking counterpart of refreshLocalContent: reads local content on the calling thread, then
     * drops expired entries.
     */
    public void refreshLocalContentInstant() {
        localContent = ContentManager.getLocalContent(context);
        filterOutContent();
    }

    /**
     * Removes a local id when its online entry or its own local entry says it should be removed;
     * for example, if id 7 is on disk but its online link is expired, 7 leaves localContent.
     */
    private void filterOutContent() {
        if (localContent == null || localContent.isEmpty()) {
            return;
        }
        // Ids are gathered first and removed afterwards, because removing from localContent while
        // iterating its keySet would throw ConcurrentModificationException.
        ArrayList<Integer> idsToRemove = new ArrayList<>();
        for (Integer id : localContent.keySet()) {
            //check if the online content is expired and if so it should be deleted
            if (onlineContent != null && onlineContent.get(id) != null && ContentManager.shouldRemoveContent(onlineContent.get(id))) {
                idsToRemove.add(id);
                continue;
            }

            //check to see if the local content is expired and if so it should be deleted
            if (ContentManager.shouldRemoveContent(localContent.get(id))) {
                idsToRemove.add(id);
                continue;
            }
        }
        for (Integer id : idsToRemove) {
            localContent.remove(id);
        }
    }

    /**
     * The name must match a Platform constant exactly; an unknown name is printed and leaves the
     * current platform unchanged.
     */
    public void setPlatform(String platform) {
        try {
            setPlatform(Platform.valueOf(platform));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    /**
     * sets the loading URL for the content loader. Marks the data for reloading when the URL
     * changes.
     *
     * @param url new url to set
     */
    public void setLoadingURL(String url) {
        // Objects.equals covers null on either side; setting the same URL again does not force a
        // reload.
        if (!Objects.equals(loadingUrl, url)) {
            this.reloadNewData = true;
        }

        log.d("setLoadingURL", url);
        loadingUrl = url;
    }

    /**
     * gets the loading URL for the media content
     *
     * @return the URL set with setLoadingURL, else that of the current CMS interface for the platform
     */
    public String getLoadingURL() {
        // With no explicit URL, the CMS interface for the current loading type and platform
        // supplies it.
        return loadingUrl != null ? loadingUrl : getCMSInterface().getUrl(getPlatform());
    }

    public String getCategoriesUrl() {
        return getCMSInterface().getCategoriesUrl(getPlatform());
    }

    public CMSInterface getCMSInterface() {
        CMSInterface cmsInterface = contentLoadingType.getCMSInterface(context, isDebug, contentQA);
        // Falls back to CMSInterface.RELEASE when the loading type yields no interface.
        return cmsInterface == null ? CMSInterface.RELEASE : cmsInterface;
    }

    /**
     * Will set the content loading type if possible
     *
     * @param type enum value, must be equal to a ContentLoadingType name
     * @return true if set the content to this type successfully, false if the type is unknown
     */
    public boolean setContentLoadingType(String type) {
        // Returns false and keeps the current type when the name is unknown; a null name throws
        // NullPointerException from valueOf, which is not caught here.
        try {
            setContentLoadingType(ContentLoadingType.valueOf(type));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Changes the content loading type
     *
     * @param type the type of content to load
     */
    public void setContentLoadingType(ContentLoadingType type) {

        // Only an actual change of type forces the next reload to refetch; type must be non-null,
        // since toString is called on it next.
        if (this.contentLoadingType != type) {
            this.reloadNewData = true;
        }

        log.d("setContentLoadingType", type.toString());
        this.contentLoadingType = type;
    }

    /**
     * Gets the type of content was just loaded.
     *
     * @return the ContentLoadingType of the data that was just loaded
     */
    public ContentLoadingType getContentLoadingType() {
        // Derived from what is loaded rather than what was requested. With no online links and
        // three local items it reports LOCAL_ONLY; with online links from a sideloaded package it
        // reports SIDELOADED; otherwise it reports the configured type.
        if (!hasOnlineContent() && !hasLocalContent()) {
            return ContentLoadingType.NONE;
        } else if (!hasOnlineContent() && hasLocalContent()) {
            return ContentLoadingType.LOCAL_ONLY;
        } else if (bSideloadedJson) {
            return ContentLoadingType.SIDELOADED;
        } else {
            return contentLoadingType;
        }
    }

    public String getContentLoadingTypeAsString() {
        return getContentLoadingType().toString();
    }

    /**
     * Copies the thumbnails bundled in the assets into the cache directory
     */
    void copyBundledImages() {
        AssetManager am = context.getAssets();
        // Cardboard builds read thumbnails from a different asset folder than other platforms.
        String assetsDir = platform == Platform.CARDBOARD ? "bundled_cardboard_thumbs" : "bundled_unity_thumbs";
        try {
            // Each subfolder of the asset folder holds one content item's images; a subfolder that
            // lists no files is skipped.
            for (String cachedContent : am.list(assetsDir)) {
                String[] cachedImages = am.list(assetsDir + "/" + cachedContent);
                if (cachedImages == null || cachedImages.length <= 0) {
                    continue;
                }
                copyImagesForContent(am, assetsDir, cachedContent, cachedImages);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void copyImagesForContent(AssetManager am, String assetsDir, String cachedContent, String[] cachedImages) {
        // Copies each image to cacheDir/Content_<folder>/<image>, creating the directories when
        // missing.
        String cacheDirPath = context.getCacheDir().getAbsolutePath();
        File cacheDir = new File(cacheDirPath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        for (String cachedImage : cachedImages) {
            String pathToImage = assetsDir + "/" + cachedContent + "/" + cachedImage;
            File cachedContentFile = new File(cacheDir + "/Content_" + cachedContent);
            if (!cachedContentFile.exists()) {
                cachedContentFile.mkdirs();
            }
            File f = new File(cachedContentFile.getAbsolutePath() + "/" + cachedImage);
            if (f.exists()) {
                return;
            }
            try (InputStream in = am.open(pathToImage); OutputStream out = new FileOutputStream(f)) {
                copy(in, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KB chunks until read returns -1, then closes both streams.
        byte[] buffer = new byte[16384];

        int length;
        while ((length = in.read(buffer)) > -1) {
            out.write(buffer, 0, length);
        }
        in.close();
        out.close();
    }

    /**
     * will either hit the server to download new content. Fetch locally stored content, or load
     * cached content data based on the contentLoadingType that was set before this is called
     */
    public void reloadAllContent() {
        reloadAllContent(null);
    }

    /**
     * The order matters: bundled thumbnails are copied first, then the load state is checked,
     * categories are rebuilt from current data, and only then is the choice made between a full
     * reload and reusing cached data.
     */
    public void reloadAllContent(final ContentLoaderTask.OnContentLoadedListener listener) {
        copyBundledImages();
        log.d("reloadAllContent");
        // A full reload is already running; this call neither reloads nor notifies, and its
        // listener is never invoked.
        if (isDataFullyLoaded.get() == -1) return;
        ContentLoaderTask.populateCategories(getCategoryData(), localContent, onlineContent, allowedContent);
        if (shouldDataRefresh()) {
            fullyReloadContent(listener);
        } else {
            // On Daydream, reused data still has its online images cached in the background before
            // listeners are notified.
            if (shouldCacheImages()) {
                startImageCachingAsync();
            } else {
                sendSimpleContentEvent();
            }
        }
    }

    private void startImageCachingAsync() {
        // Receives the onlineContent map as its single parameter; the instanceof check guards the
        // unchecked cast. Listeners are notified after caching finishes.
        new SafeAsyncTask<Object, Void, Void>(new SafeAsyncTask.OnTaskEvent<Object, Void, Void>() {
            @Override
            public Void onTaskDoInBackground(Object... params) {
                if (params[0] instanceof LinkedHashMap) {
                    ContentUpdateChecker.cacheOnlineImages(context, (LinkedHashMap<Integer, WithinContentLinkV1>) params[0]);
                }
                return null;
            }

            @Override
            public void onTaskPostExecute(Void aVoid) {
                sendSimpleContentEvent();
            }

            @Override
            public void onTaskProgress(Void... params) {

            }
        }).execute(onlineContent);
    }

    private void fullyReloadContent(ContentLoaderTask.OnContentLoadedListener listener) {
        // Marking the load as running first makes concurrent reloadAllContent calls return early
        // until the waiter finishes.
        isDataFullyLoaded.set(-1);
        categoriesComplete = false;
        contentPackage = null;
        // Category results are written into the shared categories object as soon as the fetch
        // completes, separately from the content package.
        CategoryFetcherTask taskCategories = getCMSInterface().getCategories(getPlatform(), cmsCategories -> {
            categoriesComplete = true;
            categories.setValues(cmsCategories);
        });

        // Takes a snapshot, so URLs injected after this point wait for the next full reload.
        ArrayList<String> deeplinkUrls = new ArrayList<>(this.deeplinkUrls.values());
        ContentLoaderTask taskContent = new ContentLoaderTask(context, contentLoadingType, getLoadingURL(), deeplinkUrls, isDebug, contentPackage1 -> {
            //results are handled in waitForCompletionAndUpdate
        });
        taskContent.executeTask();
        waitForCompletionAndUpdate(taskContent, taskCategories, listener);
    }

    private void waitForCompletionAndUpdate(ContentLoaderTask task, CategoryFetcherTask taskCategories, final ContentLoaderTask.OnContentLoadedListener listener) {
        // Blocks a background thread on both tasks, categories first, so that populateCategories
        // in post-execute sees the fetched category values. An interruption or a task failure
        // yields a null package.
        new SafeAsyncTask<Void, Void, ContentPackage>(new SafeAsyncTask.OnTaskEvent<Void, Void, ContentPackage>() {
            @Override
            public ContentPackage onTaskDoInBackground(Void... params) {
                ContentPackage contentPackage = null;
                try {
                    taskCategories.get();
                    contentPackage = task.get();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
                return contentPackage;
            }

            @Override
            public void onTaskPostExecute(ContentPackage contentPackage) {
                if (contentPackage == null) {
                    // Nothing was loaded; the load state allows a later reload to run.
                    isDataFullyLoaded.set(-2);
                    return;
                }
                bSideloadedJson = (contentPackage.getType() == ContentLoadingType.SIDELOADED);
                // All three collections are replaced by the package's own objects, not merged, so
                // entries absent from the new package disappear.
                onlineContent = contentPackage.getContentLinks();
                localContent = contentPackage.getContentLocals();
                allowedContent = contentPackage.getAvailableIds();
                loadedInternetState = NetworkListeningInterface.hasInternet(context);
                // Categories are rebuilt after the maps are swapped so category membership matches
                // the new content.
                ContentLoaderTask.populateCategories(getCategoryData(), localContent, onlineContent, allowedContent);

                if (listener != null) {
                    listener.onContentLoaded(contentPackage);
                }
                sendSimpleContentEvent();

                // Example: a package with 12 online links sets 1; with none it sets 0, and
                // shouldDataRefresh still asks for a refresh because hasOnlineContent is false.
                isDataFullyLoaded.set(onlineContent.size() > 0 ? 1 : 0);
            }

            @Override
            public void onTaskProgress(Void... params) {
            }
        }).execute();
    }

    private boolean shouldCacheImages() {
        // Only the Daydream platform pre-caches online images when data is reused.
        return platform == Platform.DAYDREAM;
    }

    public CMSCategories getCategoryData() {
        return categories;
    }

    /**
     * determines if the data needs to reload or if it is okay to load cached information
     *
     * @return true if the data needs to reload
     */
    public boolean shouldDataRefresh() {
        // Any one condition forces a full reload. Example: content loaded while online, with no
        // flag set and state 1, refreshes anyway once the device goes offline, because
        // loadedInternetState no longer matches.
        return (this.reloadNewData || !hasOnlineContent() || isDataFullyLoaded.get() == -2 || loadedInternetState != NetworkListeningInterface.hasInternet(context));
    }

    /**
     * reloads the content, optionally forcing all data to be reloaded
     *
     * @param clearDeeplinks if you want to force a reload and remove all deeplinked content
     */
    public void reloadAllContent(boolean clearDeeplinks) {
        // true clears deeplinked content and forces a refetch; false behaves like the plain
        // reloadAllContent.
        if (clearDeeplinks) {
            this.reloadNewData = true;
            deeplinkedContent.clear();
        }
        reloadAllContent();
    }

    /**
     * Deletes the selected item and refreshes the viewable content
     *
     * @param id of the video to delete
     */
    public void deleteContent(int id) {
        // Files are deleted through ContentDownloader even when the id is not in localContent; the
        // map update, listener calls and reload happen only for known local ids.
        ContentDownloader.getInstance(context).deleteContent(id);
        if (localContent != null && localContent.containsKey(id)) {
            localContent.remove(id);
            // On Cardboard, per-id listeners hear about the change at once, after the local entry
            // is gone, so they receive the deeplinked or online view, or null if none exists.
            if (getPlatform() == Platform.CARDBOARD && contentListener != null) {
                ArrayList<WithinContentLoader.CallbackContent> action = contentListener.get(id, new ArrayList<>());
                for (CallbackContent callbackContent : action) {
                    if (callbackContent instanceof CallbackDisplayContent) {
                        ((CallbackDisplayContent) callbackContent).onUpdate(getContentDisplayData(id));
                    } else if (callbackContent instanceof CallbackContentObject) {
                        ((CallbackContentObject) callbackContent).onUpdate(getContent(id));
                    }
                }
            }
            reloadAllContent(false);
        }
    }

    /**
     * Stores the category and re-notifies; on non-Cardboard platforms sendSimpleContentEvent
     * resets it to 0 before notifying.
     */
    public void setCategory(int currentCategory) {
        this.currentCategory = currentCategory;
        sendSimpleContentEvent();
    }

    /**
     * Prefers local images as absolute paths joined with '|'. For example, path /data/c5 with
     * images a.jpg and b.jpg gives "/data/c5/a.jpg|/data/c5/b.jpg". Online images are joined
     * unchanged, and null comes back when neither source has images.
     */
    public String Get360StaticImagesForContent(int id) {
        WithinContentLinkV1 contentLinkV1 = getOnlineContent(id);
        ContentLocal localContent = getLocalContent(id);

        String staticImagesLocal = null;
        if (localContent != null) {
            String[] staticImageArrayLocal = localContent.get360ImageArray();
            if (staticImageArrayLocal != null) {
                for (int i = 0; i < staticImageArrayLocal.length; i++) {
                    staticImageArrayLocal[i] = localContent.getPath() + "/" + staticImageArrayLocal[i];
                }
                staticImagesLocal = TextUtils.join("|", staticImageArrayLocal);
            }
        }

        if (staticImagesLocal == null && contentLinkV1 != null) {
            String[] staticImageArray = contentLinkV1.get360ImageArray();
            if (staticImageArray != null) {
                return TextUtils.join("|", staticImageArray);
            }
        }

        return staticImagesLocal;
    }

    public String getCategoriesToString() {
        return CategoryUtil.INSTANCE.getCategoryIdsToString(categories);
    }

    /**
     * Serializes the whole categories object with a fresh Jackson mapper; serialization failures
     * propagate as JsonProcessingException.
     */
    public String getCategoriesSerialized() throws JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(categories);
    }

    public String getCategoryName(int id) {
        return getCategoryName(id, true);
    }

    /**
     * Looks up the name of a category.
     *
     * @param id       to use for looking up in the category
     * @param fallback if true will use the default category, if false only returns matching ID,
     *                 potentially returning null
     * @return String value of the category
     */
    public String getCategoryName(int id, boolean fallback) {
        return CategoryUtil.INSTANCE.getCategoryName(categories, id, fallback);
    }

    public void sendSimpleContentEvent() {
        // Only Cardboard keeps a chosen category; every other platform is reset to category 0 on
        // each notification.
        if (platform != Platform.CARDBOARD) {
            currentCategory = 0;
        }
        // The allowed ids are copied on the calling thread, so a reload that replaces
        // allowedContent afterwards does not change what this notification sends.
        final ArrayList<Integer> localAllowedContent = new ArrayList<>(allowedContent);
        // A pending reload flag is consumed on the caller's thread before listeners are notified.
        reloadNewData = false;

        // Each notification runs on a new thread, so listeners are called off the main thread and
        // two notifications may overlap.
        new Thread(() -> sendSimpleContentEvent(localAllowedContent)).start();
    }

    private void sendSimpleContentEvent(ArrayList<Integer> allowedValues) {
        log.d("sendSimpleContentEvent");
        if (listeners.size() == 0) {
            log.d("sendSimpleContentEvent", "listener is empty");
        }
        String serializedContent = null;
        // For Cardboard callbacks, builds content objects for the allowed ids and drops ids with
        // no content. For Deserialize callbacks, builds display data and drops ids that are
        // unknown or expired. Any other Callback type is logged as a severe error.
        for (Callback callback : listeners) {
            if (callback instanceof CardboardCallback) {
                ArrayList<ContentObject> contentObjects = new ArrayList<>();
                if (allowedValues != null) {
                    for (Integer val : allowedValues) {
                        ContentObject contentObject = getContent(val);
                        if (contentObject != null) {
                            contentObjects.add(contentObject);
                        }
                    }
                }
                ContentObject[] contentUpdate = contentObjects.toArray(new ContentObject[0]);
                ContentUpdatePackage updatePackage = new ContentUpdatePackage(contentUpdate, getContentLoadingType());
                ((CardboardCallback) callback).onContentUpdated(updatePackage);
            } else if (callback instanceof DeserializeCallback) {
                ArrayList<DisplayContent> displayContents = new ArrayList<>();
                if (allowedValues != null) {
                    for (Integer val : allowedValues) {
                        DisplayContent contentObject = getContentDisplayData(val);
                        if (contentObject != null) {
                            displayContents.add(contentObject);
                        }
                    }
                }

                DisplayContent[] contents = displayContents.toArray(new DisplayContent[0]);
                // The string is built for the first DeserializeCallback and reused for the others,
                // because deserializeContent only serializes when given null.
                serializedContent = deserializeContent(contents, serializedContent);
                ((DeserializeCallback) callback).onContentUpdated(serializedContent);
            } else {
                ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_46, new IllegalStateException("callback does not match supported types"), ErrorSeverity.SEVERE);
            }
        }

        // Each per-id listener gets freshly computed data for its id; display data may be null
        // when the id is unknown or expired.
        if (contentListener != null && contentListener.size() > 0) {
            for (int val = 0; val < contentListener.size(); val++) {
                ArrayList<WithinContentLoader.CallbackContent> contentToUpdate = contentListener.valueAt(val);
                for (CallbackContent updating : contentToUpdate) {
                    int dex = contentListener.keyAt(val);
                    if (updating instanceof CallbackDisplayContent) {
                        ((CallbackDisplayContent) updating).onUpdate(getContentDisplayData(dex));
                    } else if (updating instanceof CallbackContentObject) {
                        ((CallbackContentObject) updating).onUpdate(getContent(dex));
                    }
                }
            }
        }

        log.d("contentAndroid", "" + serializedContent);
    }

    public void fetchConfigurationData() {
        ConfigurationManager.getInstance().fetchConfiguration();
    }

    /**
     * Returns the given string unchanged when it is non-null, so the display contents are
     * serialized at most once per notification.
     */
    private String deserializeContent(final DisplayContent[] contents, String serializedContent) {
        if (serializedContent == null) {
            serializedContent = DisplayContent.serializeAll(contents);
        }
        return serializedContent;
    }

    /**
     * EventBus calls this on the main thread after each successful download, which re-sends
     * current content to all listeners.
     */
    public void onEventMainThread(DownloadSuccessEvent event) {
        sendSimpleContentEvent();
    }

    @Nullable
    public WithinContentLinkV1 getOnlineContent(Integer value) {
        return onlineContent.get(value);
    }

    @WorkerThread
    @Nullable
    public WithinContentLinkV1 getOnlineContent(Integer value, boolean requestIfNull) {
        WithinContentLinkV1 linkV1 = onlineContent.get(value);
        if (requestIfNull && linkV1 == null) {
            CMSInterface cmsInterface = getCMSInterface();
            String contentUrl = cmsInterface.getContentUrl(getPlatform(), value);
            try {
                CMSResponse response = HttpManager.getInstance().fetchCMS(contentUrl);
                if (response != null && response.status_code == 200) {
                    JSONObject jsonObject;
                    jsonObject = new JSONObject(response.data);
                    linkV1 = WithinContentLinkV1.Deserialize(jsonObject.getJSONObject("content").toString(), new ObjectMapper());
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            if (linkV1 != null) {
                onlineContent.put(value, linkV1);
            }
        }
        return linkV1;
    }


    /**
     * Adding a URL alone does not set reloadNewData; the URL is only fetched during the next full
     * reload.
     */
    public void injectContentUrl(String url) {
        deeplinkUrls.put(url, url);
    }

    public void injectContent(String... ids) {
        CMSInterface cmsInterface = getCMSInterface();
        // The CMS interface turns the ids into per-content URLs for the current platform, and each
        // URL is injected.
        for (String contentUrl : cmsInterface.getContentUrls(getPlatform(), ids)) {
            this.injectContentUrl(contentUrl);
        }
    }

    public void injectContent(Integer... ids) {
        CMSInterface cmsInterface = getCMSInterface();

        for (String contentUrl : cmsInterface.getContentUrls(getPlatform(), ids)) {
            this.injectContentUrl(contentUrl);
        }
    }

    /**
     * The order matters: the update check against the online entry and the preparation happen
     * before insertion; then expired items are filtered and categories rebuilt. Listeners are not
     * notified here.
     */
    public void addLocalContent(ContentLocal content) {
        ContentUpdateChecker.checkContentForUpdate(context, content, getOnlineContent(content.getId()));
        ContentManager.prepareContentForUse(content);
        getLocalContent().put(content.getId(), content); //add to local content to create a media item
        filterOutContent(); //make sure that we do not keep any content that is expired in place
        ContentLoaderTask.populateCategories(categories, localContent, onlineContent, allowedContent);
    }

    public ContentObject getContent(int id) {
        // Lookup priority is local, then deeplinked, then online; null when the id is in none of
        // them.
        if (localContent.get(id) != null) {
            return localContent.get(id);
        } else if (deeplinkedContent.get(id) != null) {
            return deeplinkedContent.get(id);
        }

        return onlineContent.get(id);
    }

    public DisplayContent getContentDisplayData(int id) {
        DisplayContent displayContent;
        Content imageContent;
        // Records local presence before choosing a source, so a local item that needs an update is
        // shown with online data but still flagged local.
        boolean isLocal = (localContent.get(id) != null);

        // A local item is used only when no update is required; otherwise the deeplinked and then
        // the online entry supply the display data.
        if (localContent.get(id) != null && !localContent.get(id).isUpdateRequired()) {
            ContentLocal local = localContent.get(id);
            imageContent = local;
            displayContent = ContentLocal.getDisplayContent(context, local);
        } else if (deeplinkedContent.get(id) != null) {
            WithinContentLinkV1 linkV1 = deeplinkedContent.get(id);
            imageContent = linkV1;
            displayContent = WithinContentLinkV1.getDisplayContent(context, linkV1, platform);
        } else {
            WithinContentLinkV1 linkV1 = onlineContent.get(id);
            imageContent = linkV1;
            // Unknown ids return null before any display object is built.
            if (imageContent == null) {
                return null;
            }
            displayContent = WithinContentLinkV1.getDisplayContent(context, linkV1, platform);
        }

        displayContent.setImages(ContentManager.makeImagePathsAbsolute(context, imageContent));
        displayContent.setLocation(getLocationForContent(id));
        displayContent.setLocal(isLocal);
        // Expiry is judged on the finished display object, so expired content returns null even
        // when it exists locally.
        if (ContentDateUtil.isExpired(displayContent)) {
            return null;
        }

        return displayContent;
    }

    public String getLocationForContent(int id) {
        // The ContentObject from getContent is cast to Content before location lookup.
        return ContentUtil.getLocationForContent((Content) getContent(id), getPlatform());
    }

    public String getImage(int id, ImageType type) {
        // The id must resolve through getContent; an unknown id yields null there before getImage
        // is called.
        String image = getContent(id).getImage(type);
        log.d("GetImage", image);
        return image;
    }

    public ArrayList<Integer> getCategoryIds(int id) {
        // Before categories are loaded, every allowed id is returned as the same list object; an
        // unknown category id, or a category without content ids, gives null.
        SparseArrayCompat<CMSCategory> sparseCategories = categories.getSparseCategories();
        if (sparseCategories == null) {
            return allowedContent;
        }

        CMSCategory category = sparseCategories.get(id);
        return category != null && category.content_ids != null ? category.content_ids : null;
    }

    public boolean prepareStreaming(int id) {
        WithinContentLinkV1 linkV1 = onlineContent.get(id);
        // True only when the streaming audio exists and its download is complete; otherwise a
        // streaming download is queued and false is returned, so the caller must check again
        // later.
        if (AudioUtil.INSTANCE.isStreamingAudioDownloaded(context, linkV1, true) && ContentManager.isAudioDownloadComplete(context, id)) {
            return true;
        }

        DownloadItem item = DownloadItem.create(context, linkV1, true, null);
        DownloadService.downloadContentService(context, item);
        return false;
    }

    /**
     * Returns false for ids without local content and for local content whose files are
     * incomplete; in the second case the record is removed and local content is re-read from disk.
     */
    public boolean validateLocalContent(int id) {
        ContentLocal contentLocal = getLocalContent(id); //get the local content
        if (contentLocal == null) {
            return false;
        }

        if (!ContentManager.ensureAllFilesExist(contentLocal)) { //make sure all videos exist for a local build
            if (!new File(contentLocal.getJsonPath()).delete()) { //content no longer exists so try to delete the json
                deleteContent(id); //the json could not be deleted, so delete the content instead
            }
            refreshLocalContentInstant();
            return false;
        }
        return true;
    }

    public void downloadContent(int id, Intent intent) {
        downloadContent(id, intent, false);
    }

    /**
     * A non-null intent replaces the static ContentDownloader.intent and is used for later
     * downloads too; ids without an online link start nothing.
     */
    public void downloadContent(int id, Intent intent, boolean downloadOnDataOverride) {
        WithinContentLinkV1 content = onlineContent.get(id);
        if (intent != null) {
            ContentDownloader.intent = intent;
        }

        if (content != null) {
            DownloadItem item = getDownloadItemForContent(content, ContentDownloader.intent);
            item.setDownloadOnDataOverride = downloadOnDataOverride;
            DownloadService.downloadContentService(context, item);
        }
    }

    public DownloadItem getDownloadItemForContent(Integer value, @Nullable Intent digestBroadcast) {
        // The id must have an online link, since the overload reads its id directly.
        WithinContentLinkV1 content = onlineContent.get(value);
        return getDownloadItemForContent(content, digestBroadcast);
    }

    public DownloadItem getDownloadItemForContent(WithinContentLinkV1 link, @Nullable Intent digestBroadcast) {
        // Without a digest intent, the shared static intent is used and tagged with this content's
        // id as the notification extra.
        if (digestBroadcast == null) {
            digestBroadcast = ContentDownloader.intent;
            digestBroadcast.putExtra(ContentDownloader.EXTRA_NOTIFICATION, link.getId());
        }
        DownloadItem item = DownloadItem.create(context, link, false, digestBroadcast);
        ContentLocal content = localContent.get(link.getId());
        // When the content already exists locally, the download targets its existing folder, so an
        // update lands in place.
        if (content != null) {
            item.folder = content.getPath(); //add the local path if we are updating content
        }
        return item;
    }

    public String getTitle(int id) {
        // Local titles win over online ones; an id found in neither gives an empty string, not
        // null.
        String title = "";
        if (isLocal(id)) {
            title = localContent.get(id).getTitle();
        } else if (isLink(id)) {
            title = onlineContent.get(id).getTitle();
        }
        return title;
    }

    public String getLocalVideoVersionInfo(int id) {
        return ContentUtil.getContentVersionInfoAsString(getLocalContent(id));
    }

    public boolean hasAudio(int versionId, int value) {
        // A non-null list counts as having audio, even when it is empty.
        return getAudioArrayList(versionId, value) != null;
    }

    /**
     * Requires hasAudio to be true, since a null list is converted directly.
     */
    public String[] getAudio(int versionId, int value) {
        ArrayList<String> audioArray = getAudioArrayList(versionId, value);
        return audioArray.toArray(new String[0]);
    }

    /**
     * Local content picks the camera at index versionId. Online content always uses the streaming
     * camera and ignores versionId. With no camera found, the result is null.
     */
    public ArrayList<String> getAudioArrayList(int versionId, int value) {
        boolean local = isLocal(value);
        boolean online = isLink(value);
        Content content = null;
        Camera camera = null;

        if (local) {
            content = localContent.get(value);
            if (content != null) {
                camera = ((ContentLocal) content).getCameras().get(versionId);
            }
        } else if (online) {
            content = onlineContent.get(value);
            if (content != null) {
                camera = VideoHelper.getStreaming((WithinContentLinkV1) content);
            }
        }

        ArrayList<String> audioPaths = null;
        if (camera != null) {
            boolean isOnlineContent = content instanceof WithinContentLinkV1;
            audioPaths = AudioUtil.INSTANCE.getAudio(context, content, camera, isOnlineContent);
        }

        return audioPaths;
    }

    /**
     * Local content resolves the camera at versionId to a local file path; otherwise the id must
     * have an online link, whose streaming camera supplies the video.
     */
    public String getVideo(int versionId, int id) {
        if (isLocal(id)) { //do not check for online because we only have local
            String localPath = localContent.get(id).getCameras().get(versionId).getVideo(); //get the video of the local camera
            return ContentManager.getLocalVideoPath(context, id, localPath); //get the video that is local
        }

        Camera content = VideoHelper.getStreaming(onlineContent.get(id));
        return content.getVideo();
    }

    public String getVideoFormat(int versionId, int id) {
        // Only the first local camera is read, regardless of versionId.
        if (isLocal(id)) {
            Camera camera = localContent.get(id).getCameras().get(0);
            //TODO protect against a request outside the bounds of the array, Do NOT assume, validate that it exists
            return camera.getVideoFormat();
        } else if (isLink(id)) {
            Camera camera = VideoHelper.getStreaming(onlineContent.get(id));
            return camera.getVideoFormat();
        }

        // Null when the id is neither local nor linked.
        return null;
    }

    /**
     * Checks the video to see if there is an update required
     *
     * @param id that needs checking for update information
     * @return true if there is an update, false if the content is not local or no update exists
     */
    public boolean checkForContentUpdate(int id) {
        return isLocal(id) && localContent.get(id).isUpdateRequired();
    }

    public String getEmbeddedAudioType(int versionId, int id) {
        if (isLocal(id)) {
            // Local content reads the first camera's audio format and online content reads the
            // streaming camera's; versionId is not used, and null means the id is unknown.
            Camera camera = localContent.get(id).getCameras().get(0);
            return camera.getAudioFormat();
        } else if (isLink(id)) {
            Camera camera = VideoHelper.getStreaming(onlineContent.get(id));
            return camera.getAudioFormat();
        }

        return null;
    }

    public ContentLocal getLocalContent(int id) {
        return localContent.get(id);

    }

    public boolean hasLocalContent() {
        return (localContent != null && !localContent.isEmpty());
    }

    public Platform getPlatform() {
        return platform;
    }

    public LinkedHashMap<Integer, ContentLocal> getLocalContent() {
        return localContent;
    }

    public boolean hasOnlineContent() {
        return onlineContent != null && !onlineContent.isEmpty();
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        // Stores the configuration and forwards it to each listener: Cardboard callbacks get the
        // object, Deserialize callbacks get its serialized form, or "" for null. Other Callback
        // types are logged as a warning.
        mConfiguration = configuration;
        for (Callback callback : listeners) {
            if (callback instanceof CardboardCallback) {
                ((CardboardCallback) callback).onConfigurationUpdated(configuration);
            } else if (callback instanceof DeserializeCallback) {
                ((DeserializeCallback) callback).onConfigurationUpdated(configuration != null ? configuration.serialize() : "");
            } else {
                ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_40, new Exception("No valid callback in Callback list"), ErrorSeverity.WARNING);
            }
        }
    }

    /**
     * USAGE IS OUTDATED
     *
     * @param region represents the area this device is in.
     */
    @Deprecated
    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Gets the string ID of the content for tracking purposes
     */
    public String getStringIdForTracking(int id) {
        // Unknown ids yield a readable fallback instead of null, for example "stringId not found;
        // 42" for id 42.
        Content content = (Content) getContent(id);
        if (content == null) {
            return "stringId not found; " + id;
        }

        return getContent(id).getStringId();
    }

    //============================
    //CALLBACK interfaces for the content loader to communicate outside the library
    //============================

    /**
     * Callback to update data when using the media fragments or other fragments from this plugin
     *
     * @param value the listener to add
     */
    public void addListener(Callback value) {
        // The list is recreated if missing before the null listener is rejected.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (value == null) {
            return;
        }

        // Re-adding an existing listener moves it to the end, so none is held twice. null is
        // ignored. A new list is published so a notification thread keeps iterating the old one.
        ArrayList<Callback> updated = new ArrayList<>(listeners);
        try {
            if (updated.contains(value)) {
                updated.remove(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        updated.add(value);
        listeners = updated;
    }

    /**
     * Per-id copy-on-write: a re-added listener moves to the end of its id's list, and the new
     * list replaces the old one for that id, because append falls back to put when the key already
     * exists.
     */
    public void addListener(int id, CallbackContent value) {
        if (contentListener == null) {
            contentListener = new SparseArray<>();
        }

        if (value == null) {
            return;
        }
        ArrayList<CallbackContent> content = contentListener.get(id);

        if (content == null) {
            content = new ArrayList<>();
        } else {
            content = new ArrayList<>(content);
        }

        try {
            content.remove(value);
        } catch (Exception e) {
            e.printStackTrace();
        }

        content.add(value);
        contentListener.append(id, content);
    }

    /**
     * Unknown ids are left alone; otherwise a copy without the listener replaces the id's list,
     * and an empty list stays registered for that id.
     */
    public void removeListener(int id, CallbackContent value) {
        if (contentListener == null) {
            contentListener = new SparseArray<>();
        }
        if (value == null) {
            return;
        }
        ArrayList<CallbackContent> content = contentListener.get(id);

        if (content == null) {
            return;
        }
        content = new ArrayList<>(content);

        try {
            content.remove(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        contentListener.append(id, content);
    }

    /**
     * Drops every listener for the id; creating the array first lets this run before any listener
     * was added.
     */
    public void removeListeners(int id) {
        if (contentListener == null) {
            contentListener = new SparseArray<>();
        }
        contentListener.remove(id);
    }

    public void removeListener(Callback value) {
        // Publishes a new list without the listener, so a notification in progress keeps its old
        // list.
        if (listeners.contains(value)) {
            ArrayList<Callback> updated = new ArrayList<>(listeners);
            updated.remove(value);
            listeners = updated;
        }
    }

    public void removeListeners() {
        // Replaces the callback list and empties all per-id listeners.
        listeners = new ArrayList<>();
        if (contentListener != null) {
            contentListener.clear();
        }
    }

    /**
     * Marker type; only the CardboardCallback and DeserializeCallback subtypes receive data, and
     * any other implementation is logged as an error when notified.
     */
    public interface Callback {

    }

    public interface CardboardCallback extends Callback {
        void onContentUpdated(ContentUpdatePackage content);

        void onConfigurationUpdated(Configuration configuration);
    }

    public interface DeserializeCallback extends Callback {
        void onContentUpdated(String content);

        void onConfigurationUpdated(String configuration);
    }

    /**
     * Per-content listener; notifications dispatch on the CallbackDisplayContent or
     * CallbackContentObject subinterface, so any other implementation receives nothing.
     */
    public interface CallbackContent<T> {
        void onUpdate(T object);
    }

    /**
     * Receives display data for one id; the value is null when the id is unknown or expired.
     */
    public interface CallbackDisplayContent extends CallbackContent<DisplayContent> {
        void onUpdate(DisplayContent displayContent);
    }

    /**
     * Receives the raw content object for one id, resolved with local, then deeplinked, then
     * online priority.
     */
    public interface CallbackContentObject extends CallbackContent<ContentObject> {
        void onUpdate(ContentObject contentObject);
    }

}
