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

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class DecryptAudioUtil {
    static DecryptAudioUtil instance;
    SELogUtil log = new SELogUtil(DecryptAudioUtil.class);
    ArrayList<Integer> decrypted = new ArrayList<>();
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
        log.d("decryptAudio");
        if(decrypted.contains(contentLocal.getId())) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (Camera camera : contentLocal.getCameras()) {
                    if ((camera.getAudio() != null) && (camera.getAudioArray().length > 0)) {
                        for (String audioFileName : camera.getAudioArray()) {
                            File audioFile = new File(getContentFilePath(contentLocal, audioFileName));
                            decryptFile(audioFile, key);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                log.d("decryptAudio", "decryption complete");
                if(listener != null) {
                    listener.onAudioDecrypted(contentLocal.getId());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public ArrayList<String> getDecryptedAudio(ArrayList<Camera> cameras) {
        ArrayList<String> audio = new ArrayList<>();
        for (Camera camera : cameras) {
            if ((camera.getAudio() != null) && (camera.getAudioArray().length > 0)) {
                for (String audioFileName : camera.getAudioArray()) {
                    File audioFile = getDecryptedFilePath(audioFileName);
                    if (audioFile.exists()) {
                        audio.add(audioFile.getAbsolutePath());
                    } else {
                        return null; //return null if any of the audio is missing
                    }
                }
            }
        }
        return audio;
    }


    private void decryptFile(File file, String key) {

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            log.d("decryptFile", file.getAbsolutePath());
            Cipher c = Cipher.getInstance("RC4");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "RC4"));

            inputStream = new CipherInputStream(new FileInputStream(file), c);
            File outFile = getDecryptedFilePath(file.getName());
            outputStream = new FileOutputStream(outFile);

            byte buffer[] = new byte[1024];
            int count;

            while ((count = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, count);
            }
            MediaScannerConnection.scanFile(VRSEApplication.getInstance(), new String[]{outFile.getAbsolutePath()}, null, null);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException |
                InvalidKeyException | IOException e) {
            log.e(e, "decryptFile");
        } finally {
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
        return new File(externalPath, "decrypted_" + name);
    }

    private String getContentFilePath(ContentLocal contentLocal, String audioFileName) {
        return contentLocal.getPath() + File.separator + audioFileName;
    }
}
