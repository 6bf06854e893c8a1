/*
 * Builds the list of locally stored videos on a background thread by scanning storage for bare MP4
 * files and JSON content descriptors. doInBackground first looks in the WITHIN folder under each
 * child of every content root, where it loads MP4 entries and then JSON entries. After that it
 * reads JSON descriptors from the app-specific WITHIN directories of this app and of the package
 * "com.altalin.vrse". Every directory it scans gets a .nomedia marker. A JSON entry is skipped
 * when its id is already in the list, so sources scanned earlier win. Finally, each camera's audio
 * names are sorted in place.
 */
package com.altalin.vrsecardboard.tasks;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.managers.ContentManager;
import com.altalin.vrsecardboard.models.Camera;
import com.altalin.vrsecardboard.models.ContentImage;
import com.altalin.vrsecardboard.models.ContentLocal;
import com.altalin.vrsecardboard.util.SELogUtil;
import com.altalin.contentdownloadplugin.utils.ThumbnailUtil;
import com.altalin.vrsecardboard.util.VRSEUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ReadContentTask extends AsyncTask<Void, Void, ArrayList<ContentLocal>> {
    private static final SELogUtil log = new SELogUtil(ReadContentTask.class.getSimpleName());

    /**
     * Generated ids for MP4 entries start at 1000000 and go up by one per file for the life of
     * this task instance. These ids are in the list before JSON entries are compared by id.
     */
    int mp4FileID = 1000000;

    /**
     * Returns quietly for a null or missing directory. A failed marker creation is ignored, so
     * scanning goes on regardless.
     */
    private void createNomediaFile(File path) {
        if(path == null) return;
        if(!path.exists()) return;

        // add a file that prevents external files from showing up in the gallery
        File nomedia = new File(path, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected ArrayList<ContentLocal> doInBackground(Void... nada) {
        ArrayList<ContentLocal> contents = new ArrayList<>();

        Context c = VRSEApplication.getInstance();
        // This may be null when external storage is unavailable; it is passed on unchanged to
        // thumbnail creation.
        File cacheDir = c.getExternalCacheDir();
        File[] arrayExternalDirs = ContentManager.getContentRootExternalDirs();
        for (File startPath : arrayExternalDirs) {
            File[] contentPaths = startPath.listFiles();
            if (contentPaths == null) continue;
            for (File contentPathTemp : contentPaths) {
                // Every child of a root gets "/WITHIN/" appended, files as well as directories;
                // paths that don't exist are dropped in loadContentFromPath.
                File contentPath = new File(contentPathTemp.getAbsolutePath() + "/WITHIN/");
                loadContentFromPath(contents, contentPath, cacheDir);
            }
        }

        // content may also be stored in the app-specific storage of this app and of the GearVR app
        addContentFromContext(VRSEUtil.getApplicationContext(), contents);
        try {
            // If the package is not installed, the exception is logged and only this source is
            // skipped.
            addContentFromContext(VRSEUtil.getApplicationContext().createPackageContext(
                    "com.altalin.vrse", Context.CONTEXT_IGNORE_SECURITY), contents);
        } catch (PackageManager.NameNotFoundException e) {
            log.e(e, "doInBackground","read content from gearvr context");
        }

        for (ContentLocal content : contents) {
            for (Camera camera : content.getCameras()) {
                orderAudio(camera.getAudio());
            }
        }

        return contents;
    }

    private void loadMp4ContentFromPath(ArrayList<ContentLocal> contents, File contentPath, File cacheDir) {
        ArrayList<File> mp4Files = listMP4Files(contentPath);

        for (File mp4File : mp4Files) {
            log.d("loadMp4ContentFromPath","loading content for " + mp4File.getAbsolutePath());
            ContentLocal localContent = new ContentLocal();

            localContent.setTitle(mp4File.getName());
            localContent.setAuthor("");

            // Post-increment, so the first file gets 1000000 and the next gets 1000001.
            localContent.setId(mp4FileID++);
            localContent.setDescription("");
            // The path holds only the parent directory; the file name is stored on the camera, so
            // consumers must join the two.
            localContent.setPath(mp4File.getParentFile().getAbsolutePath());
            localContent.setCameras(createMP4CameraList(mp4File));

            ContentManager.setThumbnail(localContent, ThumbnailUtil.createVideoThumbnail(mp4File, cacheDir));

            contents.add(localContent);
        }
    }

    private ArrayList<File> listMP4Files(File contentPath) {
        ArrayList<File> mp4Files = new ArrayList<>();

        try {
            if (contentPath.exists()) {
                // If listFiles returns null for an unreadable directory, the loop throws a
                // NullPointerException, which is caught, and the list collected so far is
                // returned. Matching is case-insensitive and looks for ".mp4" anywhere in the
                // name.
                for (File file : contentPath.listFiles()) {
                    if (file.getName().toLowerCase().contains(".mp4")) mp4Files.add(file);
                }
            }
        } catch (NullPointerException ignored) { }

        return mp4Files;
    }

    private ArrayList<Camera> createMP4CameraList(File mp4File) {
        Camera cam = new Camera();
        cam.setVideo(mp4File.getName());
        String fname = mp4File.getName().toLowerCase();
        // Top-bottom is checked first, so "trip_tab_sbs.mp4" becomes stereo_top_bottom, and a name
        // with neither marker falls back to mono.
        if (fname.contains("stereo_top_bottom") || fname.contains("_tab")) {
            cam.setVideoFormat("stereo_top_bottom");
        } else if (fname.contains("stereo_left_right") || fname.contains("_sbs")) {
            cam.setVideoFormat("stereo_left_right");
        } else {
            cam.setVideoFormat("mono");
        }

        ArrayList<Camera> cams = new ArrayList<>();
        cams.add(cam);

        return cams;
    }

    private void loadContentFromPath(ArrayList<ContentLocal> contents, File contentPath, File cacheDir) {
        if (contentPath == null) return;
        if(!contentPath.exists()) return;

        // MP4 entries are added before JSON ones, so their generated ids take part in the JSON
        // duplicate check.
        createNomediaFile(contentPath);
        loadMp4ContentFromPath(contents, contentPath, cacheDir);
        loadJsonContentFromPath(contents, contentPath);
    }

    private void addContentFromContext(Context ctx, ArrayList<ContentLocal> contents) {
        try {
            // Android returns one entry per storage volume, and an entry can be null when that
            // volume is unavailable. A SecurityException is dropped silently, while other failures
            // are logged.
            File[] contentExternalDataPath = ctx.getExternalFilesDirs("WITHIN");
            for (File contentPath : contentExternalDataPath) {
                if (contentPath == null) continue;
                if (!contentPath.exists()) continue;

                createNomediaFile(contentPath);
                loadJsonContentFromPath(contents, contentPath);
            }
        } catch(SecurityException ignored) { }
        catch(Exception e) {
            log.e(e, "addContentFromContext");
        }
    }

    private void loadJsonContentFromPath(ArrayList<ContentLocal> contents, File contentPath) {
        ObjectMapper mapper = new ObjectMapper();
        ArrayList<File> jsonFiles = listJsonFiles(contentPath);
        for (File json : jsonFiles) {
            try {
                ContentLocal c = mapper.readValue(json, ContentLocal.class);
                // Three skips happen in order: a duplicate id, a missing relative path, then a
                // match through ContentLocal's equals. A failure while resolving paths drops just
                // this entry.
                if(contentExists(c, contents)) continue;
                try {
                    if(c.getPath() == null) continue;
                    if(contents.contains(c)) continue;
                    // The content path must become absolute first, because image and thumbnail
                    // links are resolved against it.
                    setContentPath(c, contentPath);
                    makeImagePathsAbsolute(c);
                    c.setJsonPath(json.getAbsolutePath());
                    contents.add(c);
                } catch (Exception e) {
                    log.e(e, "loadJsonContentFromPath","setContentPath, etc. ");
                }
            } catch (IOException e) {
                log.e(e, "loadJsonContentFromPath","mapper.readValue");
            }
        }
    }

    private void makeImagePathsAbsolute(ContentLocal content) {
        log.d("makeImagePathsAbsolute", content.getTitle());
        for (ContentImage contentImage : content.getImages()) {
            String imagePath = contentImage.getLink();
            File imageFile = new File(imagePath);
            // Only links that don't exist as given are treated as relative; for example,
            // "img/a.jpg" under "/sd/WITHIN/film" becomes "/sd/WITHIN/film/img/a.jpg". Thumbnails
            // below are joined whether or not they already exist.
            if(!imageFile.exists()) {
                File newFile = new File(content.getPath(), contentImage.getLink());
                contentImage.setLink(newFile.getAbsolutePath());
            }
        }
        
        if(content.getThumbnail() != null && !content.getThumbnail().isEmpty()) {
            File newPath = new File(content.getPath(), content.getThumbnail());
            content.setThumbnail(newPath.getAbsolutePath());
        }
        
        if(content.getDetailThumbnail() != null && !content.getDetailThumbnail().isEmpty()) {
            File newPath = new File(content.getPath(), content.getDetailThumbnail());
            content.setDetailThumbnail(newPath.getAbsolutePath());
        }
    }

    private ArrayList<File> listJsonFiles(File contentPath) {
        ArrayList<File> jsonFiles = new ArrayList<>();
        try {
            // listFiles can still return null after these checks, and the catch below handles
            // that.
            if (contentPath != null && contentPath.exists() && contentPath.isDirectory() && contentPath.canRead()) {
                for (File file : contentPath.listFiles()) {
                    // Unlike the MP4 match, this one is case-sensitive.
                    if (file.getName().contains(".json")) jsonFiles.add(file);
                }
            }
        } catch (Exception e) {
            // Any failure is reported as an analytics event carrying the directory and stack
            // trace, and the files found before the failure are still returned.
            Context c = VRSEUtil.getApplicationContext();
            Tracker mTracker = VRSEApplication.getInstance().getTracker(false);
            mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(c.getString(R.string.analytics_category_caught_error))
                            .setAction(c.getString(R.string.analytics_npe_read_content_task))
                            .setLabel("Load failed; Directory Location: " + contentPath.getAbsolutePath()
                                            + "\n" +  Arrays.toString(e.getStackTrace()))
                            .build());
        }

        return jsonFiles;
    }

    private void setContentPath(ContentLocal c, File contentPath) {
        // The descriptor's path is relative to its folder, so "film" read in "/sd/WITHIN" becomes
        // "/sd/WITHIN/film".
        File newFile = new File(contentPath, c.getPath());
        c.setPath(newFile.getAbsolutePath());

        try {
            // When the subtitle path is null, the File constructor throws a NullPointerException;
            // it is caught, so the subtitle path stays null.
            File subtitleFile = new File(c.getPath(), c.getSubtitlePath());
            c.setSubtitlePath(subtitleFile.getAbsolutePath());
        } catch (Exception e) {
            SELogUtil.log("No subtitles");
        }
    }

    private boolean contentExists(ContentLocal c, ArrayList<ContentLocal> contents) {
        // A linear scan over the collected list, run once per JSON file.
        for (ContentLocal econtent : contents)
            if(c.getId() == econtent.getId()) return true;

        return false;
    }

    private void orderAudio(String[] audioStrings) {
        if(audioStrings == null) return;

        // The camera's own array is reordered in natural String order, so "audio_10" sorts before
        // "audio_2".
        Arrays.sort(audioStrings);
        for (String audioString : audioStrings) {
            SELogUtil.log("audio sort " + audioString);
        }
    }
}
