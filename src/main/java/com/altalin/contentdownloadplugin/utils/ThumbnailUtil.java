package com.altalin.contentdownloadplugin.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailUtil {

    /**
     * Writes a still of the video to cacheDir as "<video name>.jpg" and returns its path; null when
     * no still can be taken.
     */
    public static String createVideoThumbnail(File video, File cacheDir) {
        File thumbnail = new File(cacheDir, video.getName() + ".jpg");
        if (thumbnail.exists()) {
            return thumbnail.getAbsolutePath();
        }
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null || cacheDir == null || (!cacheDir.exists() && !cacheDir.mkdirs())) {
            return null;
        }
        try (FileOutputStream out = new FileOutputStream(thumbnail)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            return thumbnail.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
