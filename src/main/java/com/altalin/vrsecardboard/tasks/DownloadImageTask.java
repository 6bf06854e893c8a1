/*
 * Fetches one URL through HttpManager on a background thread, turns the URL into a flat file name
 * and streams the body into the cache directory given at construction. The name comes only from
 * the URL, so fetching the same URL again overwrites the earlier file.
 */
package com.altalin.vrsecardboard.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.altalin.vrsecardboard.managers.HttpManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads strings[0] into mCacheDir. Returns the absolute path of the written file, or null if
 * the download failed.
 */
public class DownloadImageTask extends AsyncTask<String, Void, String> {

    private File cacheFile;
    private File mCacheDir;
    private String filename;

    public DownloadImageTask(File cacheDir) {
        mCacheDir = cacheDir;
    }

    @Override
    protected String doInBackground(String... strings) {
        String url = strings[0];

        Log.d("tag", "imageloader doinbackground. image to load: " + strings[0]);

        int count;
        byte data[] = new byte[1024];
        try {
            InputStream input = HttpManager.getInstance().loadUrlSynchronous(url).body().byteStream();


            filename = url;
            // Query strings are dropped, except in URLs containing "drive", where the query stays
            // part of the name.
            if (filename.contains("?") && !filename.contains("drive")) {
                filename = filename.split("\\?")[0];
            }
            if (filename.contains("://")){
                filename = filename.split("://")[1];
            }

            Log.d ("tag", "imageloader after split " + filename);

            // Dots are removed rather than replaced, and the last chunk becomes the extension:
            // cdn.host/img/pic.jpg gives chunks cdn, host/img/pic and jpg, then
            // cdnhost_img_pic.jpg. With no dot at all, the loop adds nothing and the whole name,
            // slashes included, follows a leading dot.
            String[] chunks = filename.split("\\.");
            filename = "";
            for (int i = 0; i < chunks.length - 1; i++){

                Log.d("tag", "chunk "+ i + ": " + chunks[i]);
                filename +=chunks[i];
            }
            filename = filename.replaceAll("/", "_").replaceAll("\\.", "_");
            String ext = chunks[chunks.length - 1];
            filename += ".";
            filename += ext;


            // cacheFile is set before copying so that the catch below can delete a partly written
            // file.
            cacheFile = new File(mCacheDir, filename);
            Log.d("tag", "imageloader cachefile: " + cacheFile);
            BufferedInputStream bufferedInput = new BufferedInputStream(input);
            try {
                OutputStream output = new FileOutputStream(cacheFile);
                try {
                    // Copies in 1024-byte reads until the stream reports -1.
                    while ((count = bufferedInput.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                    output.flush();
                } finally {
                    output.close();
                }
            } finally {
                bufferedInput.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (cacheFile != null) {
                cacheFile.delete();
                cacheFile = null;
            }
        }
        if (cacheFile != null) {
            return cacheFile.getAbsolutePath();
        }
        return null;
    }
}
