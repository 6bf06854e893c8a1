/*
 * Gives a player the decrypted bytes of an RC4-encrypted video, read from a local path or a URL
 * and decrypted as it streams. open builds the decrypting stream and moves it to the requested
 * position, read passes bytes through, and close releases it, so open must come before read. The
 * key string's bytes are the RC4 key.
 */
package com.altalin.vrsecardboard.models;

import android.net.Uri;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads an advent's video, which is RC4-encrypted under the advent's key, from its file or URL,
 * and gives it decrypted (as DecryptAudioUtil does for its audio).
 */
public class EncryptedVideoDataSource implements DataSource {

    private final String uri;
    private final String key;
    private InputStream input;

    public EncryptedVideoDataSource(String uri, String key) {
        this.uri = uri;
        this.key = key;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Uri parsed = Uri.parse(uri);
        // A URI with no scheme or with the file scheme is opened as a local path; any other scheme
        // is fetched through URL.
        InputStream encrypted = parsed.getScheme() == null || parsed.getScheme().equals("file")
                ? new FileInputStream(parsed.getPath()) : new URL(uri).openStream();
        try {
            Cipher cipher = Cipher.getInstance("RC4");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "RC4"));
            input = new CipherInputStream(encrypted, cipher);
        } catch (GeneralSecurityException e) {
            encrypted.close();
            throw new IOException(e);
        }
        // RC4 is a stream cipher, so the keystream cannot jump ahead: seeking decrypts from the
        // start and throws away the first position bytes. For example, position 10000 reads 4096,
        // 4096, then 1808 bytes, or more rounds if reads come back short.
        long remaining = dataSpec.position;
        byte[] skipBuffer = new byte[4096];
        while (remaining > 0) {
            int read = input.read(skipBuffer, 0, (int) Math.min(skipBuffer.length, remaining));
            // The stream ended before the requested position was reached.
            if (read == -1) {
                throw new EOFException();
            }
            remaining -= read;
        }
        // The length is unknown, so -1 is returned and the player reads until the stream ends.
        return -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return input.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws IOException {
        // input is set to null after closing, so a second close does nothing.
        if (input != null) {
            input.close();
            input = null;
        }
    }
}
