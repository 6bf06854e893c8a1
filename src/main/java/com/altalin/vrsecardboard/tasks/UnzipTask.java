/*
 * Extracts a zip archive, from a file path or an AssetFileDescriptor, into a destination folder on
 * a background thread and reports the outcome as a Boolean. Both unzip variants stream entries one
 * at a time, create directories as needed and overwrite existing files. They skip any entry whose
 * canonical path falls outside the destination. The path variant rethrows failures, so
 * doInBackground returns false; the descriptor variant only logs them.
 */
package com.altalin.vrsecardboard.tasks;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

import com.altalin.SELogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipTask extends AsyncTask<Void, Void, Boolean> {

    private static final SELogUtil log = new SELogUtil(UnzipTask.class);

    private static final int BUFFER_SIZE = 8192;
    private final String mDestination;
    /**
     * The constructor that ran sets exactly one of mFileDescriptor and mFilePath, and
     * doInBackground takes the path branch when mFilePath is non-null.
     */
    private AssetFileDescriptor mFileDescriptor;
    private String mFilePath;

    public UnzipTask (String filePath, String destination) {
        mFilePath = filePath;
        mDestination = destination;
    }

    public UnzipTask (AssetFileDescriptor fileDescriptor, String destination) {
        mFileDescriptor = fileDescriptor;
        mDestination = destination;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            if (mFilePath != null) {
                unzip(mFilePath, mDestination);
                // The archive is deleted only after unzip returned without throwing; a failed
                // delete is logged but the task still returns true.
                boolean result = new File(mFilePath).delete();
                log.d("doInBackground deleted=" + result + " " + mFilePath);
            } else {
                // This overload does not rethrow its errors, so this branch returns true unless
                // close throws.
                unzip(mFileDescriptor, mDestination);
                mFileDescriptor.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Errors are caught and logged here, then thrown to the caller as an IOException.
     */
    public static void unzip(String zipFile, String location) throws IOException {
        InputStream is;
        ZipInputStream zis;
        try {
            String filename;
            byte[] buffer = new byte[BUFFER_SIZE];
            // The trailing slash makes location plus an entry name a path inside the folder rather
            // than a sibling with a longer name.
            if (!location.endsWith("/")) {
                location = location + "/";
            }
            File zipFolder = new File(location);
            if (!zipFolder.isDirectory()) {
                zipFolder.mkdirs();
            }
            // Canonical form with a trailing separator, so the prefix check below cannot match a
            // sibling folder such as out2 for out.
            String canonicalLocation = zipFolder.getCanonicalPath() + File.separator;
            is = new FileInputStream(zipFile);
            zis = new ZipInputStream(new BufferedInputStream(is, BUFFER_SIZE));
            ZipEntry ze;
            int count;
            try {
                while ((ze = zis.getNextEntry()) != null) {

                    // An entry named ../x under /data/out resolves to /data/x, fails the prefix
                    // test and is skipped. An empty name resolves to the folder itself, which
                    // lacks the separator, so it is skipped too.
                    filename = location + ze.getName();

                    // skip entries that would resolve outside the destination folder
                    if (!new File(filename).getCanonicalPath().startsWith(canonicalLocation)) {
                        continue;
                    }

                    if (ze.isDirectory()) {
                        File fmd = new File(filename);
                        if (!fmd.isDirectory()) {
                            fmd.mkdirs();
                        }
                        continue;
                    }

                    // Parents are created here because an archive need not list directory entries
                    // before the files inside them.
                    File parentFile = new File(filename).getParentFile();
                    if (parentFile != null && !parentFile.isDirectory()) {
                        parentFile.mkdirs();
                    }
                    FileOutputStream fout = new FileOutputStream(filename, false);
                    BufferedOutputStream bufferOut = new BufferedOutputStream(fout, BUFFER_SIZE);
                    try {
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // this loop copies one entry.
                        while ((count = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            bufferOut.write(buffer, 0, count);
                        }
                        zis.closeEntry();
                    } finally {
                        // Closing in finally releases the output file even when an entry fails;
                        // the exception still reaches the outer catch.
                        bufferOut.flush();
                        bufferOut.close();
                    }
                }
            } finally {
                zis.close();
            }
        }
        catch (Exception e) {
          log.e(e, "unzip");
          throw new IOException(e);
        }
    }

    /**
     * Follows the same steps as the path overload but reads from the descriptor's stream; failures
     * are only logged and never passed to the caller.
     */
    private void unzip(AssetFileDescriptor afd, String location) {
        InputStream is;
        ZipInputStream zis;
        try {
            String filename;
            byte[] buffer = new byte[BUFFER_SIZE];
            if (!location.endsWith("/")) {
                location = location + "/";
            }
            File zipFolder = new File(location);
            if (!zipFolder.isDirectory()) {
                zipFolder.mkdirs();
            }
            String canonicalLocation = zipFolder.getCanonicalPath() + File.separator;
            is = afd.createInputStream();
            zis = new ZipInputStream(new BufferedInputStream(is, BUFFER_SIZE));
            ZipEntry ze;
            int count;
            try {
                while ((ze = zis.getNextEntry()) != null) {

                    filename = location + ze.getName();

                    // skip entries that would resolve outside the destination folder
                    if (!new File(filename).getCanonicalPath().startsWith(canonicalLocation)) {
                        continue;
                    }

                    if (ze.isDirectory()) {
                        File fmd = new File(filename);
                        if (!fmd.isDirectory()) {
                            fmd.mkdirs();
                        }
                        continue;
                    }

                    File parentFile = new File(filename).getParentFile();
                    if (parentFile != null && !parentFile.isDirectory()) {
                        parentFile.mkdirs();
                    }
                    FileOutputStream fout = new FileOutputStream(filename, false);
                    BufferedOutputStream bufferOut = new BufferedOutputStream(fout, BUFFER_SIZE);
                    try {
                        while ((count = zis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            bufferOut.write(buffer, 0, count);
                        }
                        zis.closeEntry();
                    } finally {
                        bufferOut.flush();
                        bufferOut.close();
                    }
                }
            } finally {
                zis.close();
            }
        }
        catch (Exception e) {
            log.e(e, "unzip");
        }
    }

}
