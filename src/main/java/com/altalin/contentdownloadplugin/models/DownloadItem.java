/*
 * create turns a CMS link into an item. An audio item lists only the streaming audio tracks. A
 * video item collects thumbnail, video and audio urls into urls and keeps, as JSON, a ContentLocal
 * that names each file by its local file name instead of its url. writeJson later points that
 * ContentLocal at the download directory and writes it. setSize with setProgress or addProgress
 * drives getProgress and getPercent, and the return value of setProgress tells whether a
 * whole-percent change is worth reporting.
 */
package com.altalin.contentdownloadplugin.models;

import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.contentdownloadplugin.models.within.Camera;
import com.altalin.contentdownloadplugin.models.within.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.ImageType;
import com.altalin.contentdownloadplugin.models.within.VideoType;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Audio;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Audios;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Image;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;
import com.altalin.contentdownloadplugin.utils.ContentUtil;
import com.altalin.contentdownloadplugin.utils.VideoHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One queued download: the urls of a content's files, where they go, the notification to show,
 * and the progress and state of the download.
 */
public class DownloadItem implements Serializable {
    /**
     * Fixed explicitly, so compatible edits to the class do not change the id and break reading
     * stored items.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each state has a stable int that GetValue and fromValue map to and from. For example,
     * fromValue(3) is ERROR and fromValue(4) is null.
     */
    public enum STATE {
        QUEUED(0),
        DOWNLOADING(1),
        CANCELED(2),
        ERROR(3);

        private final int value;

        STATE(int value) {
            this.value = value;
        }

        public int GetValue() {
            return value;
        }

        /**
         * Null for an unknown value.
         */
        public static STATE fromValue(int value) {
            for (STATE state : values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return null;
        }
    }

    public int contentId;
    public boolean isAudio;
    /**
     * Remote urls to fetch. In create their order is the thumbnails, then the video, then its
     * audio tracks.
     */
    public List<String> urls;
    /**
     * The folder to download into, when it is not the content's usual one.
     */
    public String folder;
    public STATE state = STATE.QUEUED;
    public int tries;
    /**
     * Lets this item download over mobile data although only Wi-Fi is allowed.
     */
    public boolean setDownloadOnDataOverride;
    public boolean writeJson;
    public String notify_Title;
    public String notify_Image;
    public String notify_ResultIntentUri;

    /**
     * The ContentLocal JSON built by create; writeJson(Context, boolean) reads it back.
     */
    private String json;
    /**
     * Total bytes; while it is 0 or less, getProgress stays 0.
     */
    private long size;
    private long progress;

    /**
     * The list is kept rather than rebuilt, so create fills urls through its own reference after
     * construction.
     */
    public DownloadItem(int contentId, ArrayList<String> urls) {
        this.contentId = contentId;
        this.urls = urls;
    }

    /**
     * The files of the clip to download: for audio, the streaming audio tracks; otherwise the
     * downloadable video, its audio tracks and the thumbnails, with the content's JSON to write
     * once they are all there.
     */
    public static DownloadItem create(Context context, WithinContentLinkV1 link, boolean isAudio, Intent digestBroadcast) {
        ArrayList<String> urls = new ArrayList<>();
        DownloadItem item = new DownloadItem(link.getId(), urls);
        item.isAudio = isAudio;
        // Audio items get no JSON, title or result intent, so useNotification is false for them.
        if (isAudio) {
            Camera streaming = VideoHelper.getStreaming(link);
            // Without a streaming camera or its audio, the audio item ends up with an empty url
            // list.
            if (streaming != null && streaming.getAudioArray() != null) {
                urls.addAll(Arrays.asList(streaming.getAudioArray()));
            }
            return item;
        }

        // When this is null, the item carries only thumbnails.
        Camera camera = VideoHelper.getVideoDownload(link.getCameras(), link.getAudio(), null, VideoType.PROGRESSIVE, 30.0);
        ArrayList<Image> images = new ArrayList<>();
        for (Image image : Image.getDownloadableThumbnails(link.getImagesArrayList())) {
            // A thumbnail with several urls adds all of them; otherwise it adds its single url.
            String[] imageUrls = image.getUrls() != null ? image.getUrls() : new String[]{image.getUrl()};
            urls.addAll(Arrays.asList(imageUrls));
            // The local image keeps type and resolution but names its files via
            // getFileNameFromURL, so the JSON refers to file names, not remote urls.
            Image local = new Image(image.getType(), ContentUtil.getFileNameFromURL(image.getUrl()), image.getResolution());
            if (image.getUrls() != null) {
                String[] names = new String[imageUrls.length];
                for (int i = 0; i < names.length; i++) {
                    names[i] = ContentUtil.getFileNameFromURL(imageUrls[i]);
                }
                local.setUrls(names);
            }
            images.add(local);
        }
        Camera localCamera = null;
        if (camera != null) {
            urls.add(camera.getVideo());
            // Remote audio urls go into urls first; audio is then replaced by tracks whose url is
            // the file name.
            Audios audio = camera.getAudio() == null ? null : new Audios(camera.getAudio().getList());
            if (audio != null) {
                urls.addAll(audio.getArray());
                ArrayList<Audio> named = new ArrayList<>();
                for (Audio track : audio.getList()) {
                    named.add(new Audio(track.getAudioType(),
                            track.getPlatformCode(), track.getDirection(), ContentUtil.getFileNameFromURL(track.getUrl())));
                }
                audio = new Audios(named);
            }
            // The new Camera holds the renamed audio, and its video url is swapped for the video's
            // file name.
            localCamera = Camera.create(camera, audio);
            localCamera.setVideo(ContentUtil.getFileNameFromURL(camera.getVideo()));
        }

        ContentLocal local = ContentUtil.createContentLocal(context, link, null, localCamera);
        local.setImages(images);
        // With no downloadable rendition, cameras is set empty, so the JSON describes thumbnails
        // only.
        if (localCamera == null) {
            local.setCameras(new ArrayList<>());
        }
        // If serialization fails, setWriteJson is never called, so json stays null and
        // writeJson(Context, boolean) returns null.
        try {
            item.setWriteJson(true, new ObjectMapper().writeValueAsString(local));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        item.setNotificationInfo(link.getTitle(), link.getImage(ImageType.MAIN));
        item.setResultIntent(digestBroadcast);
        return item;
    }

    public void setNotificationInfo(String title, String imageUrl) {
        notify_Title = title;
        notify_Image = imageUrl;
    }

    /**
     * Kept as the intent's URI, which the notification parses back.
     */
    public void setResultIntent(Intent intent) {
        // A null intent clears the result intent.
        notify_ResultIntentUri = intent == null ? null : intent.toUri(Intent.URI_INTENT_SCHEME);
    }

    public void setWriteJson(boolean writeJson, String json) {
        this.writeJson = writeJson;
        this.json = json;
    }

    /**
     * Writes the content's JSON beside its download folder and returns the content it describes;
     * null when it cannot be written.
     */
    public ContentLocal writeJson(Context context, boolean useExternalStorage) {
        // folder, when set, takes precedence over the content's download directory.
        File directory = folder != null ? new File(folder)
                : ContentManager.getDownloadDirectory(context, contentId, false, useExternalStorage);
        if (json == null || directory == null) {
            return null;
        }
        try {
            ContentLocal local = new ObjectMapper().readValue(json, ContentLocal.class);
            // Only the folder's name is stored as the path, and the JSON file sits in the parent
            // as that name plus .json; a folder .../123 gives .../123.json.
            local.setPath(directory.getName());
            local.setJsonPath(new File(directory.getParentFile(), directory.getName() + ".json").getAbsolutePath());
            // Null is also returned when ContentUtil fails to write the file.
            return ContentUtil.with(context).writeContentLocal(local) ? local : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean useNotification() {
        // Video items notify only once a non-null title is set; create takes it from the link's
        // title.
        return !isAudio && notify_Title != null;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Sets the bytes done; true when the whole percentage changed.
     */
    public synchronized boolean setProgress(long bytes) {
        // Synchronized with addProgress so concurrent reports neither lose bytes nor misjudge the
        // change. For example, with size 1000 and progress 14 (1%), setting 19 returns false
        // (still 1%), and setting 20 returns true (2%).
        int before = getPercent();
        progress = bytes;
        return getPercent() != before;
    }

    /**
     * The lock is reentrant, so the nested setProgress call takes the lock this method already
     * holds.
     */
    public synchronized boolean addProgress(long bytes) {
        return setProgress(progress + bytes);
    }

    public int getPercent() {
        // Truncates, so 0.999 gives 99 and 100 appears only at full size.
        return (int) (getProgress() * 100);
    }

    /**
     * Done as a fraction from 0 to 1.
     */
    public float getProgress() {
        // Capped at 1 when more bytes arrive than size. For example, 250 of 1000 gives 0.25.
        return size <= 0 ? 0 : Math.min(1f, (float) progress / size);
    }
}
