package com.altalin.vrsecardboard.util;

import android.content.Context;

import com.altalin.vrsecardboard.managers.ContentManager;
import com.altalin.vrsecardboard.models.Camera;
import com.altalin.vrsecardboard.models.ContentImage;
import com.altalin.vrsecardboard.models.ContentLink;
import com.altalin.vrsecardboard.models.ContentLocal;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

/**
 * The content plug-in's helpers, and those of the older content schema: the downloaded copy of an
 * online film, and its JSON file.
 */
public class ContentUtil extends com.altalin.contentdownloadplugin.utils.ContentUtil {

    private static final SELogUtil log = new SELogUtil(ContentUtil.class.getSimpleName());

    public static ContentUtil with(Context context) {
        return new ContentUtil();
    }

    /**
     * The film as downloaded: in its content folder, each image, video and audio named by the file
     * that its URL is saved as.
     */
    public static ContentLocal createContentLocal(ContentLink contentLink) {
        ContentLocal local = new ObjectMapper().convertValue(contentLink, ContentLocal.class);
        local.setPath(ContentManager.getContentDir(contentLink).getName());
        for (ContentImage image : local.getImages()) {
            image.setLink(getFileNameFromURL(image.getLink()));
        }
        for (Camera camera : local.getCameras()) {
            camera.setVideo(getFileNameFromURL(camera.getVideo()));
            String[] audio = camera.getAudio();
            for (int i = 0; audio != null && i < audio.length; i++) {
                audio[i] = getFileNameFromURL(audio[i]);
            }
        }
        return local;
    }

    /**
     * Writes the film's JSON file beside its content folder, where ReadContentTask finds it: in
     * the app's storage, or on the SD card.
     */
    public boolean writeContentLocal(ContentLocal contentLocal, boolean storeOnExternalSD) {
        File file = storeOnExternalSD ? ContentManager.getContentFileExternalSD(contentLocal.getId())
                : ContentManager.getContentFile(contentLocal.getId());
        try {
            file.getParentFile().mkdirs();
            new ObjectMapper().writeValue(file, contentLocal);
            return true;
        } catch (IOException e) {
            log.e(e, "writeContentLocal");
            return false;
        }
    }
}
