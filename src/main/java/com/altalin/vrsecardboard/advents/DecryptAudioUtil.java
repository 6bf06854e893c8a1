/*
 * Decrypts a content item's audio files into the app's files directory and reports when done. Two
 * public `decryptAudio` overloads, one for each `ContentLocal` model, collect the audio file names
 * from the cameras and hand them to the private `decryptAudio`. That method marks the content id,
 * then runs a background task that decrypts each file with RC4. When the task finishes, the id is
 * unmarked if any output file is missing, and the single listener is notified. `getDecryptedAudio`
 * maps the same names to output paths, returning `null` unless all of them exist.
 */
package com.altalin.vrsecardboard.advents;

import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.models.within.Camera;
import com.altalin.contentdownloadplugin.models.within.ContentLocal;
import com.altalin.vrsecardboard.VRSEApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DecryptAudioUtil {
    static DecryptAudioUtil instance;
    SELogUtil log = new SELogUtil(DecryptAudioUtil.class);
    /**
     * Content ids whose decryption has started or finished with all outputs present; this list
     * keeps the same id from being decrypted twice.
     */
    ArrayList<Integer> decrypted = new ArrayList<>();
    /**
     * A single slot: each call to `setOnAudioDecryptedListener` replaces the previous listener.
     */
    private OnAudioDecryptedListener listener;

    public interface OnAudioDecryptedListener {
        void onAudioDecrypted(int contentId);
    }

    public void setOnAudioDecryptedListener(OnAudioDecryptedListener OnAudioDecryptedListener) {
        this.listener = OnAudioDecryptedListener;
    }


    public static DecryptAudioUtil getInstance() {
        if(instance == null) {
            instance = new DecryptAudioUtil();
        }
        return instance;
    }

    public void decryptAudio(final ContentLocal contentLocal, final String key) {
        decryptAudio(contentLocal.getId(), contentLocal.getPath(), audioFileNames(contentLocal.getCameras()), key);
    }

    /** The older content schema's downloaded content, whose cameras list their audio files. */
    public void decryptAudio(com.altalin.vrsecardboard.models.ContentLocal contentLocal, String key) {
        decryptAudio(contentLocal.getId(), contentLocal.getPath(), oldSchemaAudioFileNames(contentLocal.getCameras()), key);
    }

    private void decryptAudio(final int contentId, final String path, final ArrayList<String> audioFileNames,
                              final String key) {
        log.d("decryptAudio");
        if(decrypted.contains(contentId)) {
            // A repeated id returns without running the task and without calling the listener.
            return;
        }
        // The id is marked before the task starts, so a second call made while decryption runs is
        // skipped.
        decrypted.add(contentId);
        // `THREAD_POOL_EXECUTOR` runs this task in parallel with other `AsyncTask`s instead of
        // queueing it behind them.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (String audioFileName : audioFileNames) {
                    // Sources live under the content path, while outputs are named from the file
                    // name alone.
                    File audioFile = new File(path + File.separator + audioFileName);
                    // `decryptFile` handles its own errors, so one failed file does not stop the
                    // loop.
                    decryptFile(audioFile, key);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                log.d("decryptAudio", "decryption complete");
                if (getDecryptedAudioFiles(audioFileNames) == null) {
                    // Unmarking the id lets a later `decryptAudio` call try again.
                    decrypted.remove(Integer.valueOf(contentId));
                }
                // Called after success and after failure alike; the listener learns the outcome
                // from `getDecryptedAudio`.
                if(listener != null) {
                    listener.onAudioDecrypted(contentId);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public ArrayList<String> getDecryptedAudio(ArrayList<Camera> cameras) {
        return getDecryptedAudioFiles(audioFileNames(cameras));
    }

    /** The older content schema's cameras, which list their audio files. */
    public ArrayList<String> getDecryptedAudio(List<com.altalin.vrsecardboard.models.Camera> cameras) {
        return getDecryptedAudioFiles(oldSchemaAudioFileNames(cameras));
    }

    private ArrayList<String> getDecryptedAudioFiles(ArrayList<String> audioFileNames) {
        // An empty name list yields an empty list, not `null`.
        ArrayList<String> audio = new ArrayList<>();
        for (String audioFileName : audioFileNames) {
            File audioFile = getDecryptedFilePath(audioFileName);
            if (audioFile.exists()) {
                audio.add(audioFile.getAbsolutePath());
            } else {
                return null; //return null if any of the audio is missing
            }
        }
        return audio;
    }

    private static ArrayList<String> audioFileNames(List<Camera> cameras) {
        ArrayList<String> audioFileNames = new ArrayList<>();
        for (Camera camera : cameras) {
            // Only cameras with a non-null `getAudio()` and a non-empty `getAudioArray()`
            // contribute file names.
            if ((camera.getAudio() != null) && (camera.getAudioArray().length > 0)) {
                Collections.addAll(audioFileNames, camera.getAudioArray());
            }
        }
        return audioFileNames;
    }

    private static ArrayList<String> oldSchemaAudioFileNames(List<com.altalin.vrsecardboard.models.Camera> cameras) {
        ArrayList<String> audioFileNames = new ArrayList<>();
        for (com.altalin.vrsecardboard.models.Camera camera : cameras) {
            if (camera.getAudio() != null) {
                Collections.addAll(audioFileNames, camera.getAudio());
            }
        }
        return audioFileNames;
    }

    private void decryptFile(File file, String key) {

        InputStream inputStream = null;
        OutputStream outputStream = null;
        File outFile = null;
        try {
            log.d("decryptFile", file.getAbsolutePath());
            Cipher c = Cipher.getInstance("RC4");
            // The key's bytes come from the platform's default charset. RC4 is a stream cipher, so
            // the output is the same length as the input.
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "RC4"));

            // Data is decrypted as it is read from the file.
            inputStream = new CipherInputStream(new FileInputStream(file), c);
            outFile = getDecryptedFilePath(file.getName());
            outputStream = new FileOutputStream(outFile);

            byte buffer[] = new byte[1024];
            int count;

            // `read` returns -1 at the end of the stream, which ends the loop.
            while ((count = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, count);
            }
            // Tells the media scanner about the finished output file.
            MediaScannerConnection.scanFile(VRSEApplication.getInstance(), new String[]{outFile.getAbsolutePath()}, null, null);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException |
                InvalidKeyException | IOException e) {
            log.e(e, "decryptFile");
            if (outFile != null) {
                // A partly written output is deleted so that `getDecryptedAudioFiles` does not
                // count it as decrypted.
                outFile.delete();
            }
        } finally {
            // Both streams are closed whether decryption succeeded or failed.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                log.e(e, "decryptFile");
            }
        }
    }

    private File getDecryptedFilePath(String name) {
        File externalPath = VRSEApplication.getInstance().getFilesDir();
        // Example: `track.mp3` becomes `decrypted_track.mp3` in the app's private files directory.
        return new File(externalPath, "decrypted_" + name);
    }

}
