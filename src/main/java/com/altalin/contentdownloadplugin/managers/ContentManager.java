/*
 * Finds, creates and deletes the on-disk folders and JSON files for content items, keeps the
 * plugin's download settings in one preferences file, and builds the list of locally available
 * content. Folder and file lookups search a fixed order of places: the path the loader already
 * holds for the content, then app-specific storage, then the last listed external storage
 * directory, then the shared WITHIN folder at the root of external storage. getLocalContent
 * collects JSON files from those places (and MP4 files found in WITHIN folders), deserializes them
 * into ContentLocal objects keyed by id, and rewrites paths so they resolve next to each JSON
 * file. A static list of sideloaded JSON paths is filled while scanning and read during
 * deserialization, so scanning has to happen first. Every preference getter for a migrated key
 * first runs a one-time migration from an older preferences file.
 */
package com.altalin.contentdownloadplugin.managers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.DownloadService;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.models.within.Camera;
import com.altalin.contentdownloadplugin.models.within.Content;
import com.altalin.contentdownloadplugin.models.within.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.ContentObject;
import com.altalin.contentdownloadplugin.models.within.ImageType;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Audios;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Image;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;
import com.altalin.contentdownloadplugin.tasks.CMSInterface;
import com.altalin.contentdownloadplugin.utils.ContentDateUtil;
import com.altalin.contentdownloadplugin.utils.ContentUtil;
import com.altalin.contentdownloadplugin.utils.ThumbnailUtil;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCodeManager;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCode_Plugins;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorSeverity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class ContentManager {


    /**
     * Used both as the folder name under each storage root and as the type argument passed to
     * getExternalFilesDir(s), so every root resolves to a folder with this name.
     */
    public static final String CONTENT_DIR = "WITHIN";
    private static final String KEY_CONTENT_PREVIEW = "contentPreview360";
    private static SELogUtil log = new SELogUtil("ContentManager");
    private static String AUDIO_DOWNLOAD_PREFIX = "audio_download_";
    private static final Object _LOCK = new Object();

    // Shared preferences keys
    private static String OLD_KEY_PREFS = "Prefs";
    private static String KEY_PREFS = "vrsePrefs";
    private static String KEY_PREFS_MERGED = "prefsMerged";
    private static String KEY_USE_WIFI_ONLY = "downloadWifiOnly";
    private static String KEY_PARTNER_ID = "partnerIdKey";
    private static String KEY_WATERMARK = "watermarkIdKey";
    private static String KEY_CONTENT_DIR = "CONTENT_DIR";
    private static String KEY_DIR_PREFIX = "DIR_PREFIX";
    public static final String CONTENT_SAVE_LOCATION = "CONTENT_SAVE_LOCATION";
    private static final String KEY_ENVIRONMENT = "environment";
    private static final String KEY_UNLISTED = "unlistedKey";
    private static final String KEY_COUNTRY_CODE = "countryCodeKey";
    public static String STREAMING_PATH = "Stream";
    /**
     * Shared static state: addSideloadedJsons clears and refills it on each scan, and
     * deserializeContentItem reads it to mark items as sideloaded, so it only reflects the most
     * recent scan.
     */
    private static ArrayList<String> sideloadedJsonPaths = new ArrayList<>();

    /**
     * Asks the content loader for a local entry; any non-null result counts as present, whether or
     * not its files still exist on disk.
     */
    public static boolean listContainsLocalContent(int video) {
        return WithinContentLoader.getInstance().getLocalContent(video) != null;
    }

    /**
     * One-time migration of three settings (wifi-only, content folder name, child prefix) from the
     * older "Prefs" file into "vrsePrefs". A value already present in the new file wins and the
     * old value is discarded; the old key is removed either way. Once the merged flag is stored
     * the method returns at once on later calls.
     */
    @SuppressLint("ApplySharedPref")
    public static void checkOldSharedPrefsAndMerge(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
        if (prefs.contains(KEY_PREFS_MERGED)) {
            return;
        }
        SharedPreferences oldPrefs = context.getSharedPreferences(OLD_KEY_PREFS, Context.MODE_PRIVATE);
        if (oldPrefs != null) {
            if (oldPrefs.contains(KEY_USE_WIFI_ONLY)) {
                if (!prefs.contains(KEY_USE_WIFI_ONLY)) {
                    boolean value = oldPrefs.getBoolean(KEY_USE_WIFI_ONLY, false);
                    // Goes through the public setter, so the download service is also told that
                    // the network preference changed.
                    setWifiDownloadOnlyPref(context, value);
                }
                oldPrefs.edit().remove(KEY_USE_WIFI_ONLY).apply();
            }
            if (oldPrefs.contains(KEY_CONTENT_DIR)) {
                if (!prefs.contains(KEY_CONTENT_DIR)) {
                    setContentDir(context, oldPrefs.getString(KEY_CONTENT_DIR, CONTENT_DIR));
                }
                oldPrefs.edit().remove(KEY_CONTENT_DIR).apply();
            }
            if (oldPrefs.contains(KEY_DIR_PREFIX)) {
                if (!prefs.contains(KEY_DIR_PREFIX)) {
                    setContentDirChildPrefix(context, oldPrefs.getString(KEY_DIR_PREFIX, "Content"));
                }
                oldPrefs.edit().remove(KEY_DIR_PREFIX).apply();
            }
        }
        // this value HAS to be saved synchronously, so no apply()
        prefs.edit().putBoolean(KEY_PREFS_MERGED, true).commit();
    }

    //
    // methods build paths to content on disk
    //

    public static File getValidContentFolder(Context context, int contentId) {
        ContentLocal local = WithinContentLoader.getInstance().getLocalContent(contentId);
        // The loader entry is checked first because its folder name may differ from the prefix_id
        // name the other lookups build.
        if (listContainsLocalContent(contentId) && new File(local.getPath()).exists()) {
            return new File(local.getPath());
        }

        File contentFolder = getContentFileDir(context, contentId);
        File contentExternalSDFolder = getContentFileDirExternalSD(context, contentId);
        File sideloadedFolder = getSideloadFileDir(context, contentId);

        if (contentFolder != null && contentFolder.exists()) {
            return contentFolder;
        } else if (contentExternalSDFolder != null && contentExternalSDFolder.exists()) {
            return contentExternalSDFolder;
        } else if (sideloadedFolder != null && sideloadedFolder.exists()) {
            return sideloadedFolder;
        } else {
            return null;
        }
    }

    /**
     * Returns the absolute path of the existing content folder, or null if none exists.
     */

    public static String getValidContentPath(Context context, int contentId) {
        File folder = getValidContentFolder(context, contentId);
        if (folder == null) return null;
        return folder.getAbsolutePath();
    }

    @Nullable
    public static File getContentFileDirExternalSD(Context context, int contentId) {
        File[] externalStorages = context.getExternalFilesDirs(CONTENT_DIR);
        for (int i = externalStorages.length - 1; i > -1; i--) {
            if (externalStorages[i] != null) {
                return getFullFileForContent(context, externalStorages[i], contentId, false);
            }
        }
        return null;
    }

    /**
     * Builds the file for a content item under the given root. For JSON, a path held by the loader
     * is tried first as given and then relative to root; otherwise root/<prefix>_<id>.json is
     * returned, e.g. prefix "Content" and id 42 give Content_42.json. For folders, the loader's
     * path under root is used only if it exists, otherwise root/<prefix>_<id>. The returned file
     * may not exist.
     */
    private static File getFullFileForContent(Context context, File root,
                                              int contentId, boolean isJson) {
        String directoryName;
        if (isJson) {
            if (listContainsLocalContent(contentId) && WithinContentLoader.getInstance().getLocalContent(contentId).getJsonPath() != null) {
                String jsonPath = WithinContentLoader.getInstance().getLocalContent(contentId).getJsonPath();
                File jsonFile = new File(jsonPath);
                if (jsonFile.exists()) return jsonFile;
                jsonFile = new File(root, jsonPath);
                if (jsonFile.exists()) return jsonFile;
            }
            directoryName = createPathFromId(context, contentId) + ".json";
            return new File(root, directoryName);
        }
        directoryName = getPathFromId(contentId);
        if (directoryName != null) {
            File folderFile = new File(root, directoryName);
            if (folderFile.exists()) return folderFile;
        }
        directoryName = createPathFromId(context, contentId);
        return new File(root, directoryName);
    }

    /**
     * Never null: always a File under the app-specific content root, even when the folder has not
     * been created.
     */
    @NotNull
    public static File getContentFileDir(Context context, int contentId) {
        return getFullFileForContent(context, getContentRoot(context), contentId, false);
    }

    /**
     * Cache location for downloaded images of non-local content, e.g. id 42 gives
     * <cache>/Content_42.
     */
    public static File getImageCacheDir(Context context, int contentId) {
        return new File(context.getCacheDir(), "Content_" + contentId);
    }

    /**
     * Same storage choice as getContentFileDirExternalSD (last non-null external directory), but
     * returns the JSON file for the id instead of its folder.
     */
    public static File getContentFileExternalSD(Context context, int contentId) {
        File[] externalStorages = context.getExternalFilesDirs(CONTENT_DIR);
        for (int i = externalStorages.length - 1; i > -1; i--) {
            if (externalStorages[i] != null) {
                return getFullFileForContent(context, externalStorages[i], contentId, true);
            }
        }
        return null;
    }

    public static File getContentFileExternalSDDir(Context context, int contentId) {
        File[] externalStorages = context.getExternalFilesDirs(CONTENT_DIR);
        for (int i = externalStorages.length - 1; i > -1; i--) {
            if (externalStorages[i] != null) {
                return getFullFileForContent(context, externalStorages[i], contentId, false);
            }
        }
        return null;
    }

    /**
     * Joins an arbitrary name onto the last non-null external content directory; unlike the
     * id-based lookups no .json suffix or prefix is added.
     */
    public static File getContentFileExternalSD(Context context, String directoryName) {
        File[] externalStorages = context.getExternalFilesDirs(CONTENT_DIR);
        for (int i = externalStorages.length - 1; i > -1; i--) {
            if (externalStorages[i] != null) {
                return new File(externalStorages[i], String.format(Locale.US, "%s", directoryName));
            }
        }
        return null;
    }

    public static File getJsonFile(String absoluteFilePath) {
        return new File(absoluteFilePath);
    }

    /**
     * Returns the Content_<id> path from getContentDir, which is built with the fixed "Content_"
     * name rather than the stored prefix.
     */
    public static File getJsonFile(Context context, Content content) {
        return getContentDir(context, content);
    }

    public static File getContentDir(Context context, Content content) {
        return new File(getContentRoot(context), "Content_" + content.getId());
    }

    public static File getContentFile(Context context, int contentId) {
        return getFullFileForContent(context, getContentRoot(context), contentId, true);
    }

    /**
     * Creates the WITHIN folder inside the app's external files directory on first use; mkdir's
     * result is ignored, so the returned folder may still be missing if creation failed.
     */
    public static File getContentRoot(Context context) {
        File contentDir = new File(context.getExternalFilesDir(null), CONTENT_DIR);
        if (!contentDir.exists()) {
            contentDir.mkdir();
        }
        return contentDir;
    }

    public static File[] getContentRootExternalSD(Context context) {
        return context.getExternalFilesDirs(CONTENT_DIR);
    }

    /**
     * Fixed mount roots whose children are scanned as possible storage cards during the sideload
     * scan.
     */
    public static File[] getRootExternalDirs() {
        return new File[]{new File("/storage"), new File("/mnt/")};
    }

    /**
     * Stored with commit, so the choice is on disk before this method returns.
     */
    public static void setDownloadPref(Context context, boolean useExternal) {
        Log.d("setDownloadPref", "useExternal=" + useExternal);
        context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(CONTENT_SAVE_LOCATION, useExternal)
                .commit();
    }

    public static void setCMSEnvironmentPref(Context context, CMSInterface cmsEnvironment) {
        context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_ENVIRONMENT, cmsEnvironment.toString())
                .apply();
    }

    /**
     * An unset preference gives a null name, which makes Enum.valueOf throw; that and any unknown
     * name fall back to defaultCms.
     */
    public static CMSInterface getCMSEnvironmentPref(Context context, CMSInterface defaultCms) {
        String valueName = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ENVIRONMENT, null);
        try {
            return Enum.valueOf(CMSInterface.class, valueName);
        } catch (Exception e) {
            return defaultCms;
        }
    }

    public static void setPartnerIdPref(Context context, String partnerId) {
        context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PARTNER_ID, partnerId)
                .apply();
    }


    public static String getPartnerIdPref(Context context, String defaultEnv) {
        return context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_PARTNER_ID, defaultEnv);
    }

    public static void setWatermarkIdPref(Context context, String watermarkId) {
        context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_WATERMARK, watermarkId)
                .apply();
    }


    public static String getWatermarkIdPref(Context context, String defaultEnv) {
        return context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_WATERMARK, defaultEnv);
    }

    public static void setUnlistedAllowedPref(Context context, boolean isUnlistedAllowed) {
        context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_UNLISTED, isUnlistedAllowed)
                .apply();
    }

    public static boolean getUnlistedAllowedPref(Context context, boolean defaultUnlisted) {
        return context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_UNLISTED, defaultUnlisted);
    }

    public static void setContentPreviewAllowedPref(Context context, boolean isContentPreviewAllowed) {
        context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_CONTENT_PREVIEW, isContentPreviewAllowed)
                .apply();
    }

    public static boolean getContentPreviewAllowedPref(Context context, boolean defaultUnlisted) {
        return context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_CONTENT_PREVIEW, defaultUnlisted);
    }

    public static void setCountryQAPref(Context context, String countryCode) {
        context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_COUNTRY_CODE, countryCode)
                .apply();
    }

    public static String getCountryQAPref(Context context, String defaultUnlisted) {
        return context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_COUNTRY_CODE, defaultUnlisted);
    }

    /**
     * @return true for external storage download; default of internal storage
     */
    public static boolean getExtDownloadPref(Context context) {
        checkOldSharedPrefsAndMerge(context);
        return context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .getBoolean(CONTENT_SAVE_LOCATION, false);
    }

    /**
     * Committed synchronously, then the download service is notified so it can react to the new
     * network rule.
     */
    public static void setWifiDownloadOnlyPref(Context context, boolean wifiDownloadOnly) {
        context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_USE_WIFI_ONLY, wifiDownloadOnly)
                .commit();
        DownloadService.notifyNetworkPrefChange(context);
    }

    /**
     * Defaults to true, so downloads are limited to wifi until the user turns this off.
     */
    public static boolean getWifiDownloadOnlyPref(Context context) {
        checkOldSharedPrefsAndMerge(context);
        return context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_USE_WIFI_ONLY, true);
    }

    public static void setContentDir(Context context, String contentDir) {
        context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CONTENT_DIR, contentDir)
                .commit();
    }

    /**
     * Root-level WITHIN folder on shared external storage, the folder used for sideloaded content
     * and the config file.
     */
    public static File getContentRootExternal() {
        return new File(Environment.getExternalStorageDirectory(), CONTENT_DIR);
    }

    /**
     * Only the top level of the WITHIN folder is searched for a file named exactly content.json.
     * When the folder is missing, listFiles returns null, the loop throws NullPointerException, it
     * is caught, and null is returned.
     */
    public static File getSideloadedJson() {
        File dir = getContentRootExternal();
        File[][] currentStorageDirs = new File[][]{dir.listFiles()};
        for (File[] dirs : currentStorageDirs) {
            try {
                for (File file : dirs) {
                    if ("content.json".equals(file.getName())) {
                        return file;
                    }
                }
            } catch (NullPointerException e) {
                // do nothing, allow loop to continue
            }
        }
        return null;
    }

    /**
     * Stored folder name after migration, defaulting to the CONTENT_DIR value.
     */
    public static String getContentDir(Context context) {
        checkOldSharedPrefsAndMerge(context);
        return context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_CONTENT_DIR, ContentManager.CONTENT_DIR);
    }

    public static void setContentDirChildPrefix(Context context, String childPrefix) {
        context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_DIR_PREFIX, childPrefix)
                .commit();
    }

    /**
     * Prefix used by createPathFromId; defaults to "Content", which with id 42 gives Content_42.
     */
    public static String getContentDirChildPrefix(Context context) {
        checkOldSharedPrefsAndMerge(context);
        return context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE)
                .getString(KEY_DIR_PREFIX, "Content");
    }

    //
    // Delete or check existence of downloaded content
    //

    /**
     * looks to see if we have local content or a local json file for an id
     */
    public static boolean isDownloaded(Context context, int contentId) {
        if (listContainsLocalContent(contentId)) {
            return true;
        } else if (getContentFile(context, contentId).exists()) {
            return true;
        } else if (getContentFileExternalSD(context, contentId) != null && getContentFileExternalSD(context, contentId).exists()) {
            return true;
        }
        return false;
    }

    /**
     * deletes json file and directory associated with contentId
     */
    public static boolean deleteContent(Context context, int contentId) {
        if (isDownloaded(context, contentId)) {
            return removeFromDevice(context, contentId);
        }
        return false;
    }

    //
    // get thumbnail and content info
    //

    public static String getThumbnail(Content content) {
        return (content.getImage(ImageType.MAIN));
    }

    public static String getThumbnail(ContentObject content) {
        return (content.getImage(ImageType.MAIN));
    }

    public static String getDetailThumbnail(Content content) {
        return (content.getImage(ImageType.DETAIL));
    }

    /**
     * Wraps the main image value as a File without checking that it exists; null when the content
     * has no main image.
     */
    public static File getThumbnailFile(Content content) {
        String path = getThumbnail(content);
        if (path != null) {
            return new File(path);
        }
        return null;
    }

    public static File getDetailThumbnailFile(Content content) {
        String detailPath = getDetailThumbnail(content);
        if (detailPath != null) {
            return new File(detailPath);
        }
        return null;
    }

    /**
     * removes the content json file and the files of its content folder; without a json file,
     * removes the first video file instead
     */
    public static boolean removeFromDevice(Context context, int contentId) {
        Log.d("ContentManager", "removeFromDevice");
        File contentFile = getContentFile(context, contentId);
        if (contentFile.exists() == false) {
            final int videoId = 0;
            try {
                File videoFile = new File(WithinContentLoader.getInstance().getVideo(videoId, contentId));
                return (videoFile.exists() && videoFile.delete());
            } catch (NullPointerException e) {
                return false;
            }
        } else {
            contentFile.delete();
            // The folder is looked up beside the JSON file using the fixed "Content_" name, not
            // the stored prefix.
            File contentFolder = new File(contentFile.getParent(), "Content_" + contentId);

            try {
                // list() returns null when the folder is missing; the resulting exception is
                // caught and the method returns false after the JSON file is already gone.
                for (String s : contentFolder.list()) {
                    Log.d("ContentManager", "file=" + s);
                    File tmp = new File(contentFolder, s);
                    if (tmp.exists()) {
                        Log.d("ContentManager", tmp.getAbsolutePath());
                        tmp.delete();
                    } else {
                        Log.e("ContentManager", "can't find in path=" + tmp.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return contentFolder.delete();
        }
    }

    /**
     * Uses the app-specific folder, switching to the external-storage folder only when the first
     * is missing and the second exists. Each direct child is deleted, then the folder; failures
     * are ignored and nothing is returned.
     */
    public static void removeStreamedAudio(Context context, int contentId) {
        Log.d("ContentManager", "removeStreamAudio");
        File contentFolder = new File(getContentFileDir(context, contentId).getAbsolutePath());
        File contentStreamingFolder = getContentFileDirExternalSD(context, contentId);
        if (contentFolder.exists() == false && contentStreamingFolder != null && contentStreamingFolder.exists() == true) {
            contentFolder = new File(contentStreamingFolder.getAbsolutePath());
        }

        try {
            for (String s : contentFolder.list()) {
                File tmp = new File(contentFolder, s);
                tmp.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        contentFolder.delete();
    }


    /**
     * Resolves a video name inside the content's existing folder. Names containing "http" are
     * reduced to the file name taken from the URL. If that file is missing and the loader has the
     * content, the first camera's video is used instead. Returns "" when no folder exists or on
     * any exception.
     */
    public static String getLocalVideoPath(Context context, int contentId, String videoFileName) {
        try {
            ContentLocal local = WithinContentLoader.getInstance().getLocalContent(contentId);
            File contentFolder = ContentManager.getValidContentFolder(context, contentId);
            if (contentFolder == null) return "";
            File videoFile;
            if (videoFileName.contains("http")) {
                videoFile = new File(contentFolder, ContentUtil.getFileNameFromURL(videoFileName));
            } else
                videoFile = new File(contentFolder, videoFileName);
            if (!videoFile.exists() && local != null) {
                videoFile = new File(contentFolder, local.getCameras().get(0).getVideo());
            }

            return videoFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reads the whole config file line by line; each line gets a "\n" appended, so the result
     * always ends with a newline. Returns null when the file is absent or reading fails.
     */
    public static String getConfigContents() {
        File config = getConfigFile();
        if (config == null || config.exists() == false) {
            return null;
        }
        try {
            FileInputStream fis = new FileInputStream(config);
            BufferedReader in = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = in.readLine()) != null) {
                sb.append(line).append("\n");
            }
            in.close();
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * iterates through entire content and makes sure all files exist / readable. Good to verify
     * content can be used even when assuredly downloaded
     */
    public static boolean ensureAllFilesExist(ContentLocal contentLocal) {
        File testFile = new File(contentLocal.getPath());
        if (!testFile.exists()) {
            return false;
        }
        ArrayList<String> filenames = new ArrayList<>();
        for (Camera camera : contentLocal.getCameras()) {
            Audios audios = camera.getAudio();
            if (audios != null) {
                filenames.addAll(audios.getArray());
            }
            filenames.add(camera.getVideo());
        }
        for (String filename : filenames) {
            testFile = new File(contentLocal.getPath(), filename);
            if (!testFile.exists() || !testFile.canRead()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Completion flag stored per content id under "audio_download_" plus the id, e.g.
     * audio_download_42; false until set.
     */
    public static boolean isAudioDownloadComplete(Context context, int contentId) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(AUDIO_DOWNLOAD_PREFIX + contentId, false);
    }

    public static void setAudioDownloadComplete(Context context, int contentId, boolean complete) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFS, Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(AUDIO_DOWNLOAD_PREFIX + contentId, complete)
                .commit();
    }

    /**
     * Picks the app-specific or external-storage content folder, adding a "Stream" subfolder when
     * streaming. Creates the folder if needed and returns null when creation fails or external
     * storage was requested but none is available.
     */
    public static File getDownloadDirectory(Context context, int id, boolean isStreaming, boolean
            useExtDownload) {

        log.d("getDownloadDirectory");
        File contentFolder = null;
        if (isStreaming) {
            if (useExtDownload) {
                File externalFolder = getContentFileDirExternalSD(context, id);
                if (externalFolder != null) {
                    contentFolder = new File(externalFolder.getAbsolutePath() + "/" + STREAMING_PATH);
                }
            } else {
                contentFolder = new File(getContentFileDir(context, id).getAbsolutePath() + "/" + STREAMING_PATH);
            }
        } else {
            if (useExtDownload) {
                contentFolder = getContentFileDirExternalSD(context, id);
            } else {
                contentFolder = getContentFileDir(context, id);
            }
        }

        if (contentFolder == null)
            return null;
        if (!contentFolder.exists() && !contentFolder.mkdirs()) {
            return null;
        }

        return contentFolder;
    }

    /**
     * Deletes files in order and stops trying after the first failure: for [a, b, c] with b
     * failing, c is left untouched and false is returned. A null or empty array also returns
     * false.
     */
    public static boolean deleteFiles(String[] files) {
        if (files == null || files.length == 0) {
            return false;
        }
        boolean anyFailure = false;
        for (String audioFile : files) {
            if (!anyFailure) {
                try {
                    anyFailure = !new File(audioFile).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    anyFailure = true;
                }
            }
        }
        return !anyFailure;
    }

    /**
     * Only the loader's stored path is returned; null means the caller falls back to the prefix_id
     * name.
     */
    @Nullable
    private static String getPathFromId(int contentId) {
        if (listContainsLocalContent(contentId)) {
            return WithinContentLoader.getInstance().getLocalContent(contentId).getPath();
        }
        return null;
    }

    /**
     * Builds "<prefix>_<id>" with the US locale so the id is always written with ASCII digits,
     * e.g. "Content_42".
     */
    private static String createPathFromId(Context context, int contentId) {
        final String format = "%s_%d"; // <prefix>_<id>

        String prefix = getContentDirChildPrefix(context);
        return String.format(Locale.US, format, prefix, contentId);
    }

    /**
     * Keeps the order of the given ids and drops any id for which getJsonForId returns null.
     */
    public static String[] getJsonsForLocalContent(Context context, int[] ids) {

        ArrayList<String> jsons = new ArrayList<>();
        for (int id : ids) {
            String json = getJsonForId(context, id);
            if (json != null) {
                jsons.add(json);
            }
        }

        return jsons.toArray(new String[0]);

    }


    /**
     * Returns copies of the content's images with URLs made absolute to the current storage location
     * where the image file exists.
     */
    public static ArrayList<Image> makeImagePathsAbsolute(Context context, Content original) {
        return makeImagePathsAbsolute(getImageStorageDirectory(context, original), original);
    }

    /**
     * Local content keeps its images in its own content folder; other content uses the per-id
     * cache folder from getImageCacheDir.
     */
    public static File getImageStorageDirectory(Context context, Content original) {
        return original instanceof ContentLocal ? new File(((ContentLocal) original)
                .getPath()) : getImageCacheDir
                (context,
                        original.getId());
    }

    /**
     * Builds copies of each image with a non-null URL. The file name is taken from the URL when it
     * already names an existing file, kept as the relative URL for local content, or taken from
     * the remote URL otherwise, and is then looked up in storageDir. The URL is replaced by the
     * absolute path only when that file exists; either way the copy is marked read-only and
     * included.
     */
    public static ArrayList<Image> makeImagePathsAbsolute(File storageDir, Content original) {
        ArrayList<Image> images = new ArrayList<>();
        for (Image image : original.getImagesArrayList()) {
            Image newImage = new Image(image.getType(), image.getUrl(), image.getResolution());
            newImage.setPlatformCode(image.getPlatformCode());
            if (newImage.getUrl() == null) {
                continue;
            }
            String imagePath;

            // handle local content that has a mixture of relative and absolute pathed images
            if (new File(newImage.getUrl()).exists()) {
                imagePath = new File(newImage.getUrl()).getName();
            } else {
                if (original instanceof ContentLocal) {
                    imagePath = newImage.getUrl();
                } else {
                    imagePath = ContentUtil.getFileNameFromURL(newImage.getUrl());
                }
            }

            File imageFile = new File(storageDir, imagePath);
            String absolutePath = new File(storageDir, imagePath).getAbsolutePath();
            if (imageFile.exists() && imageFile.isFile()) {
                newImage.setUrl(imageFile.getAbsolutePath());
                newImage.setReadOnly(true);
                images.add(newImage);
            } else {
                newImage.setReadOnly(true);
                images.add(newImage);
            }

        }
        return images;
    }

    /**
     * Searches the sideload folder, then app-specific storage, then the last external storage
     * directory. When none exists it still returns a path: the external one if external download
     * is preferred and external storage is present, otherwise the app-specific one, so callers
     * receive the place a download would be written.
     */
    public static String getJsonForId(Context context, int id) {

        File contentFileSideloaded = getSideloadFile(context, id);
        if (contentFileSideloaded != null && contentFileSideloaded.exists()) {
            Log.d("ContentDownloader", "getJsonForId : contentFileSideloaded : exists");
            return contentFileSideloaded.getAbsolutePath();
        }

        File contentFileInternal = getContentFile(context, id);
        if (contentFileInternal.exists()) {
            Log.d("ContentDownloader", "getJsonForId : contentFileInternal : exists");
            return contentFileInternal.getAbsolutePath();
        }

        File contentFileExternal = getContentFileExternalSD(context, id);
        if (contentFileExternal != null && contentFileExternal.exists()) {
            Log.d("ContentDownloader", "getJsonForId : contentFileExternal : exists");
            return contentFileExternal.getAbsolutePath();
        }


        Log.d("ContentDownloader", "getJsonForId : null : exists");
        if (getExtDownloadPref(context) && contentFileExternal != null) {
            return contentFileExternal.getAbsolutePath();
        }
        return contentFileInternal.getAbsolutePath();
    }

    /**
     * Keeps the order of the given paths and skips any path for which getJsonForGivenPath finds no
     * file.
     */
    public static String[] getJsonsForLocalContentPaths(Context context, String[] paths) {
        ArrayList<String> jsons = new ArrayList<>();
        for (String path : paths) {
            String json = getJsonForGivenPath(context, path);
            if (json != null) {
                jsons.add(json);
            }
        }
        return jsons.toArray(new String[0]);
    }

    /**
     * Tries <content root>/<path>.json, then <path> on the last external storage directory
     * (without adding .json), then any top-level sideload file whose absolute path ends with
     * <path>; null when none exists.
     */
    public static String getJsonForGivenPath(Context context, String path) {
        File internal = new File(getContentRoot(context), String.format(Locale.US, "%s.json",
                path));
        if (internal.exists()) {
            return internal.getAbsolutePath();
        }

        File external = getContentFileExternalSD(context, path);
        if (external != null && external.exists()) {
            return external.getAbsolutePath();
        }

        File sideloaded = getSideloadFile(path);
        if (sideloaded != null && sideloaded.exists()) {
            return sideloaded.getAbsolutePath();
        }

        return null;
    }

    /**
     * Get a file within the Within folder.
     */
    private static File getSideloadFile(Context context, int id) {
        // Null when the shared WITHIN folder is missing; otherwise the JSON file for the id under
        // it, which may itself not exist.
        File withinFolder = new File(Environment.getExternalStorageDirectory(), CONTENT_DIR);
        if (withinFolder.exists()) {
            return getFullFileForContent(context, withinFolder, id, true);
        }
        return null;
    }

    /**
     * Get a folder within the Within folder.
     */
    private static File getSideloadFileDir(Context context, int id) {
        File withinFolder = new File(Environment.getExternalStorageDirectory(), CONTENT_DIR);
        if (withinFolder.exists()) {
            return getFullFileForContent(context, withinFolder, id, false);
        }
        return null;
    }

    /**
     * search the Within folder for a file whose path ends with the given text
     */
    private static File getSideloadFile(String searchFor) {
        // Matches only files directly inside the WITHIN folder and returns the first one in
        // listing order whose absolute path ends with the given text.
        File withinFolder = new File(Environment.getExternalStorageDirectory(), CONTENT_DIR);
        if (withinFolder.exists()) {
            File[] files = withinFolder.listFiles();
            if (files == null) return null;
            for (File file : files) {
                if (file.getAbsolutePath().endsWith(searchFor)) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Counts the non-null external files directories; more than one means a second storage volume
     * is mounted.
     */
    public static Boolean hasRemovableStorage(Context context) {

        ArrayList<File> files = new ArrayList<>();

        File[] externalStorages = context.getExternalFilesDirs(CONTENT_DIR);
        for (int i = externalStorages.length - 1; i > -1; i--) {
            if (externalStorages[i] != null) {
                files.add(externalStorages[i]);
            }
        }

        return (files.size() > 1);
    }

    /**
     * Returns the first top-level file in the shared WITHIN folder whose path ends with
     * "config.json", or null.
     */
    public static File getConfigFile() {
        File withinFolder = new File(Environment.getExternalStorageDirectory(), CONTENT_DIR);
        if (withinFolder.exists() && withinFolder.isDirectory() && withinFolder.listFiles() != null) {
            File[] files = withinFolder.listFiles();
            for (File file : files) {
                if (file.getAbsolutePath().endsWith("config.json")) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Collects JSON files from the sideload folders, app storage and the sibling package, in that
     * order, then deserializes them. Items with id 0 are skipped and items whose preparation
     * throws are dropped. MP4-based sideloaded items are applied last with put, so they replace
     * any JSON item with the same id.
     */
    public static LinkedHashMap<Integer, ContentLocal> getLocalContent(Context context) {
        LinkedHashMap<Integer, ContentLocal> finalContent = new LinkedHashMap<>();
        ArrayList<ContentLocal> sideloadedContent = new ArrayList<>();

        ArrayList<File> contentFiles = new ArrayList<>();
        // Must run before deserializeContent, because it refills sideloadedJsonPaths, which
        // deserialization uses to mark items as sideloaded.
        contentFiles = addSideloadedJsons(context, contentFiles, sideloadedContent);
        contentFiles = addDownloadedJsons(context, contentFiles);
        maybeAddOtherPlatformJsons(context, contentFiles);

        // deserializeContent keys by id, so when two JSON files share an id the one found later in
        // the scan order replaces the earlier one.
        LinkedHashMap<Integer, ContentLocal> contentMap = deserializeContent(contentFiles);
        if (contentMap != null && contentMap.size() > 0) {
            for (ContentLocal local : contentMap.values()) {
                if (local.getId() == 0) {
                    continue;
                }
                try {
                    prepareContentForUse(local);
                    if (finalContent.get(local.getId()) == null) {
                        finalContent.put(local.getId(), local);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // add in sideloaded content later, because they will
        // overwrite the main app content if they have the same id
        for (ContentLocal localSideload : sideloadedContent) {
            finalContent.put(localSideload.getId(), localSideload);
        }
        return finalContent;
    }

    /**
     * For the two listed app packages, adds JSON files found in the other package's content
     * folders to the list; any other package adds nothing.
     */
    private static void maybeAddOtherPlatformJsons(Context context, ArrayList<File> contentFiles) {
        switch (context.getPackageName()) {
            case "com.altalin.vrsecardboard": {
                addExternalJsons(context, "com.altalin.vrse",
                        contentFiles);
            }
            case "com.altalin.vrse": {
                addExternalJsons(context, "com.altalin.vrsecardboard",
                        contentFiles);
            }
            break;
            default: {
                // do not try to export other content
            }
        }
    }

    /**
     * Rewrites the content path to sit next to its JSON file: a path containing "/" or "\" is
     * reduced to its last name, e.g. JSON at /sd/WITHIN/Content_7.json with path
     * "videos/Content_7" becomes /sd/WITHIN/Content_7. A null path becomes "CONTENT_" plus the id.
     * Audio formats are then filled in and image links trimmed.
     */
    public static void prepareContentForUse(ContentLocal local) {
        // resolve the content folder relative to the json file
        String jsonFolder = new File(local.getJsonPath()).getParentFile().getAbsolutePath();
        log.d("getLocalContent", "jsonPath", local.getJsonPath());
        String path = local.getPath();
        if (path != null && path.matches(".*[\\\\/]+.*")) {
            path = new File(path).getName();
        }
        local.setPath(new File(jsonFolder, path == null ? "CONTENT_" + local.getId() : path).getAbsolutePath());
        log.d("getLocalContent", "using path", local.getPath());

        // check cameras for audio format
        checkAndFixCameras(local);

        // strip images of folder prefixes
        local.setImages(stripImageUrls(local));
    }

    /**
     * Fills in a missing audio format on each camera: "external" when an audio list is present,
     * "stereo" when it is not. Cameras that already have a format are left as they are.
     */
    private static void checkAndFixCameras(ContentLocal local) {
        for (Camera camera : local.getCameras()) {
            if (camera.getAudioFormat() == null) {
                if (camera.getAudio() != null && camera.getAudio().getList().size() >= 0) {
                    // content where audio file is set but not the format. Assume an external
                    // file, not an embedded file
                    camera.setAudioFormat("external");
                } else {
                    // album content with no audio file
                    camera.setAudioFormat("stereo");
                }
            }
        }
    }


    /**
     * Works on the content's own Image objects: any URL containing a path separator gets its link
     * set to the bare file name, and the same objects are returned in a new list.
     */
    private static ArrayList<Image> stripImageUrls(ContentLocal local) {
        ArrayList<Image> images = new ArrayList<>();
        for (Image image : local.getImagesArrayList()) {
            String url = image.getUrl();
            if (url != null && url.matches(".*[\\\\/]+.*")) {
                image.setLink(new File(url).getName());
            }
            images.add(image);
        }
        return images;
    }

    private static void orderAudio(String[] audioArray) {
        if (audioArray != null) {
            Arrays.sort(audioArray);
            for (String path : audioArray) {
                SELogUtil.log("audio sort " + path);
            }
        }
    }


    /**
     * Returns null when no local content is found, since serializeContentLocal returns null for an
     * empty map.
     */
    public static String[] getJsonValuesForLocalContent(Context context) {
        return serializeContentLocal(getLocalContent(context));
    }

    /**
     * Changes the URLs of the content's own Image objects in place to absolute paths under the
     * existing content folder, skipping images with no URL. Returns null when no content folder
     * exists.
     */
    public static ArrayList<Image> getImagesAbsolutePaths(Context context, ContentLocal content) {

        ArrayList<Image> finalImages = new ArrayList<>();
        File contentPath = getValidContentFolder(context, content.getId());
        if (contentPath == null) {
            return null;
        }
        for (Image image : content.getImagesArrayList()) {
            if (image.getUrl() == null) {
                continue;
            }
            image.setUrl(new File(contentPath, image.getUrl()).getAbsolutePath());
            finalImages.add(image);
        }
        return finalImages;
    }


    ////////////////////////////////////////////////////////////////////////////////
    // private methods
    ////////////////////////////////////////////////////////////////////////////////

    private static ArrayList<File> addSideloadedJsons(Context context, ArrayList<File>
            contentFiles, ArrayList<ContentLocal> sideloadedContentFiles) {
        sideloadedJsonPaths.clear();
        File[] rootFolder = getRootExternalDirs();
        File cacheDir = context.getExternalCacheDir();
        for (File directory : rootFolder) {
            File[] sdCards = directory.listFiles();
            if (sdCards != null) {
                for (File sdCard : sdCards) {
                    File contentFile = new File(sdCard.getAbsolutePath() + "/" + CONTENT_DIR + "/");
                    createNomediaFile(contentFile);
                    File[] files = contentFile.listFiles();
                    Log.d("addSideloadedJsons", "start sideloaded files : " + contentFile.getAbsolutePath());
                    if (files != null && files.length > 0) {
                        loadMp4ContentFromPath(files, contentFiles, sideloadedContentFiles, cacheDir);
                        addJsonFiles(files, contentFiles);
                        // Iterates the whole shared list, so paths found in earlier folders are
                        // added again on each later folder that has files.
                        for (File newFile : contentFiles) {
                            log.d("addSideloadedJsons", "add", newFile.getAbsolutePath());
                            sideloadedJsonPaths.add(newFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
        return contentFiles;
    }

    /**
     * Adds JSON files found recursively under the app-specific content root and then under every
     * external files directory; the same file may be added twice, but deserializeContent keys by
     * id so duplicates collapse.
     */
    private static ArrayList<File> addDownloadedJsons(Context context, ArrayList<File>
            contentFiles) {
        // internal content
        File contentDir = getContentRoot(context);
        File[] files = contentDir.listFiles();
        Log.d("addDownloadedJsons", "start internal files : " + contentDir.getAbsolutePath());
        if (files != null && files.length > 0) {
            addJsonFiles(files, contentFiles);
        }

        // external content JSON
        File[] localFiles = getContentRootExternalSD(context);
        Log.d("addDownloadedJsons", "start external files");
        if (localFiles != null && localFiles.length > 0) {
            addJsonFiles(localFiles, contentFiles);
        }
        return contentFiles;
    }

    /**
     * Any failure while resolving the other package is printed and ignored, leaving the list as it
     * was.
     */
    private static ArrayList<File> addExternalJsons(Context externalContext,
                                                    String externalPackageName,
                                                    ArrayList<File>
                                                            contentFiles) {
        // external content JSON
        try {
            File[] gearvrFiles = getFilesForPackageName(externalContext, externalPackageName);
            Log.d("addGearVrJsons", "start gearVR files");
            if (gearvrFiles != null && gearvrFiles.length > 0) {
                addJsonFiles(gearvrFiles, contentFiles);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentFiles;
    }

    private static ArrayList<File> addGearVrJsons(Context context, ArrayList<File> contentFiles) {
        // external content JSON
        try {
            File[] gearvrFiles = getFilesForPackageName(context, "com.altalin.vrse");
            Log.d("addGearVrJsons", "start gearVR files");
            if (gearvrFiles != null && gearvrFiles.length > 0) {
                addJsonFiles(gearvrFiles, contentFiles);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentFiles;
    }

    private static ArrayList<File> addCardboardJsons(Context context, ArrayList<File>
            contentFiles) {
        // external content JSON
        try {
            File[] gearvrFiles = getFilesForPackageName(context, "com.altalin" +
                    ".vrsecardboard");
            Log.d("addGearVrJsons", "start gearVR files");
            if (gearvrFiles != null && gearvrFiles.length > 0) {
                addJsonFiles(gearvrFiles, contentFiles);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contentFiles;
    }

    /**
     * Recursive walk: files ending in ".json" are added, directories are descended into, and
     * everything else is ignored. Null arrays (from unreadable or missing folders) and null
     * entries are skipped.
     */
    private static ArrayList<File> addJsonFiles(File[] files, ArrayList<File> contentFiles) {
        if (files != null) {
            for (File file : files) {
                if (file != null) {
                    if (file.getAbsolutePath().endsWith(".json")) {
                        Log.d("addJsonFiles", "added file=" + file.getAbsolutePath());
                        contentFiles.add(file);
                    } else {
                        if (file.isDirectory()) {
                            addJsonFiles(file.listFiles(), contentFiles);
                        }
                    }
                }
            }
        }
        return contentFiles;
    }

    /**
     * external files directories of the content folder for the specified package
     *
     * @param context     Context
     * @param packageName the package eg. "com.example" to search on
     * @return File[] array of all the paths for available storage locations, or null if the
     * package is not installed
     */
    public static File[] getFilesForPackageName(Context context, String packageName) {
        // CONTEXT_IGNORE_SECURITY lets a context be created for another installed package so its
        // external files directories can be listed.
        Context otherContext;
        try {
            otherContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException e) {
            // app not installed in device
            return null;
        }
        return otherContext.getExternalFilesDirs(CONTENT_DIR);
    }


    /**
     * Items that fail to load are skipped; a later item with an id already in the map replaces the
     * earlier one while keeping the earlier insertion position, as LinkedHashMap does on put.
     */
    public static LinkedHashMap<Integer, ContentLocal> deserializeContent(ArrayList<File>
                                                                                  contentFiles) {

        LinkedHashMap<Integer, ContentLocal> map = new LinkedHashMap<>();
        for (File jsonFile : contentFiles) {
            ContentLocal content = deserializeContentItem(jsonFile, true);
            if (content != null) {
                int contentId = content.getId();
                map.put(contentId, content);

            }
        }
        return map;
    }

    /**
     * Reads the file as ContentLocal, records its absolute JSON path and marks it sideloaded when
     * the path was collected by the last sideload scan. On a read failure it logs the error, then,
     * when allowed, converts the file from the old format and retries once with conversion
     * disabled, so the recursion stops after one retry; a second failure returns null.
     */
    public static ContentLocal deserializeContentItem(File jsonContentFile,
                                                      boolean upgradeAttemptEnabled) {

        ContentLocal local;
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            local = objectMapper.readValue(jsonContentFile, ContentLocal.class);
            local.setJsonPath(jsonContentFile.getAbsolutePath());
            if (sideloadedJsonPaths.contains(jsonContentFile.getAbsolutePath())) {
                local.setSideloaded(true);
            }
            log.d("deserializeContent", String.valueOf(local.getId()));
        } catch (IOException e) {
            ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_45, e, ErrorSeverity.SEVERE);
            if (upgradeAttemptEnabled) {
                return deserializeContentItem(updateOldJsonFile(jsonContentFile), false);
            }
            local = null;
        }
        return local;
    }

    /**
     * Reads the file as a generic map, converts it with ContentLocal.fromOldJsonFormat and
     * overwrites the same file in pretty-printed new format. Failures are printed and the file is
     * returned unchanged, so the caller's retry simply fails again.
     */
    private static File updateOldJsonFile(File file) {
        ObjectMapper objectMapper = new ObjectMapper();
        TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
        };
        ContentLocal local;
        try {
            HashMap<String, Object> o = objectMapper.readValue(file, typeRef);
            local = ContentLocal.fromOldJsonFormat(o);
            local.setJsonPath(file.getPath());
            // now save the new version back to disk
            objectMapper.writer(new DefaultPrettyPrinter()).writeValue(file, local);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * serialize contentLocal Items found in hash map to an array of serialized strings
     */
    private static String[] serializeContentLocal(LinkedHashMap<Integer, ContentLocal>
                                                          contentLocalItems) {
        if (contentLocalItems == null || contentLocalItems.size() == 0) {
            return null;
        }
        ObjectMapper mapper = new ObjectMapper();
        ArrayList<String> contentSerialized = new ArrayList<>();
        for (Map.Entry<Integer, ContentLocal> localContentEntry : contentLocalItems.entrySet()) {
            try {
                String serializedContent = mapper.writeValueAsString(localContentEntry
                        .getValue());
                contentSerialized.add(serializedContent);
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        return contentSerialized.toArray(new String[0]);
    }

    /**
     * Creates one sideloaded item per MP4 file, titled with the file name, pointing at its parent
     * folder, with a single camera and a generated thumbnail used for both images.
     */
    private static void loadMp4ContentFromPath(File[] files, ArrayList<File> contentFiles,
                                               ArrayList<ContentLocal> sideloadContentFiles, File
                                                       cacheDir) {
        ArrayList<File> mp4Files = listMP4Files(files);
        // Ids start at 1000000, continue after the entries already gathered, and number the mp4
        // files in listing order, e.g. 1000000, 1000001, and so on.
        int id = 1000000 + sideloadContentFiles.size();
        for (File mp4 : mp4Files) {
            Log.d("loadMp4ContentFromPath", "loading content for " + mp4.getAbsolutePath());
            ContentLocal local = new ContentLocal();
            local.setTitle(mp4.getName());
            local.setAuthor("");
            // Post-increment keeps each MP4 in this call on a distinct id.
            local.setId(id++);
            local.setDescription("");
            local.setPath(mp4.getParentFile().getAbsolutePath());
            local.setCameras(createMP4CameraList(mp4));
            local.setSideloaded(true);


            String thumbnail = ThumbnailUtil.createVideoThumbnail(mp4, cacheDir);
            Image image = new Image("main_thumb", thumbnail, Image.resolveResolution("main_thumb"));
            Image detailImage = new Image("main_thumb", thumbnail, Image.resolveResolution("u_main_thumb"));

            ArrayList<Image> images = new ArrayList<>();
            images.add(image);
            images.add(detailImage);
            local.setImages(images);

            sideloadContentFiles.add(local);
        }
    }

    /**
     * Matches ".mp4" anywhere in the lower-cased name, so "clip.MP4" and "clip.mp4.part" both
     * count. Subfolders are not searched.
     */
    private static ArrayList<File> listMP4Files(File[] files) {
        ArrayList<File> mp4s = new ArrayList<>();
        for (File file : files) {
            if (file.getName().toLowerCase().contains(".mp4")) {
                mp4s.add(file);
            }
        }
        return mp4s;
    }

    /**
     * Chooses the video format from the lower-cased file name: "stereo_top_bottom" or "_tab" gives
     * top-bottom, e.g. "trip_tab.mp4"; "stereo_left_right" or "_sbs" gives left-right; anything
     * else is mono. Top-bottom is checked first, so a name with both markers is treated as
     * top-bottom.
     */
    private static ArrayList<Camera> createMP4CameraList(File video) {
        Camera camera = new Camera();
        camera.setVideo(video.getName());
        String videoFormat;
        String videoName = video.getName().toLowerCase();
        if (videoName.contains("stereo_top_bottom") || videoName.contains("_tab")) {
            videoFormat = "stereo_top_bottom";
        } else if (videoName.contains("stereo_left_right") || videoName.contains("_sbs")) {
            videoFormat = "stereo_left_right";
        } else {
            videoFormat = "mono";
        }
        camera.setVideoFormat(videoFormat);

        ArrayList<Camera> list = new ArrayList<>();
        list.add(camera);
        return list;
    }

    /**
     * Creates an empty .nomedia marker only in a folder that already exists; creation errors are
     * ignored.
     */
    private static void createNomediaFile(File file) {
        if (file == null || !file.exists()) return;
        File noMedia = new File(file, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Prefers the JSON file in app-specific storage, falls back to the last external storage
     * directory, and returns null when neither exists. The file is read into ContentLocal and
     * written back out as a compact JSON string; a read failure returns null.
     */
    public static String getJsonValuesForId(Context context, int id) {

        // deserialize
        ObjectMapper objectMapper = new ObjectMapper();

        File localFile = getContentFileExternalSD(context, id);
        File internalFile = getContentFile(context, id);

        // check for json file on local storage
        if (internalFile != null && internalFile.exists()) {
            localFile = getContentFile(context, id);
        } else if (localFile == null || !localFile.exists()) {
            return null;
        }

        ContentLocal local;
        try {
            local = objectMapper.readValue(localFile, ContentLocal.class);
            return objectMapper.writeValueAsString(local);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A version-one link flagged for emergency hiding is always removed; any other content is
     * removed only when it has expired and is not marked as allowed to keep.
     */
    public static boolean shouldRemoveContent(Content content) {

        if (content instanceof WithinContentLinkV1) {
            WithinContentLinkV1 link = (WithinContentLinkV1) content;
            if (link.getExternalData().isEmergencyHide()) {
                return true;
            }
        }
        return ContentDateUtil.isExpired(content) && !content.isAllowKeep();
    }

    public static boolean validateContent(ContentLocal local) {
        return true;
    }


}
