/*
 * Decodes three 16-bit little-endian PCM buffers from a SparseArray, weights them by the stored
 * horizontal and vertical angles, and writes one interleaved stereo buffer to an AudioTrack. The
 * buffers are taken by key order: the first, third and second keys in ascending order become W, X
 * and Y. updateTrackSelection only stores the angles that the next mixAudioBuffers call reads.
 * mixAudio empties the chunk map after every attempt, whether or not the write succeeds.
 */
package com.altalin.audiovideo.audio;

import android.media.AudioTrack;
import android.util.SparseArray;

import com.altalin.audiovideo.utils.SELogUtil;

public class AmbisonicMixer extends AudioMixer {
    private static final SELogUtil log = new SELogUtil(AmbisonicMixer.class);
    /**
     * 1/√2; the mix multiplies W by √2 again, so W reaches the output at unit gain.
     */
    private float wFade = (float) (1f/Math.sqrt(2.0));
    private float verticalAngle;
    @Override
    public void mixAudio(SparseArray<byte[]> audioChunks, AudioTrack audioTrack) {
        byte[] mixedAudioBytes = null;
        try {
            mixedAudioBytes = mixAudioBuffers(audioChunks);

            audioTrack.write(mixedAudioBytes, 0, mixedAudioBytes.length);
            audioChunks.clear();
        } catch (Exception e) {
            log.w("mixAudio", "NULL AUDIO BYTE ARRAY CHUNK");
            e.printStackTrace();
        } finally {
            // Cleared in finally as well, so a failed mix, such as one with a missing buffer,
            // never leaves stale chunks for the next frame.
            audioChunks.clear();
        }
    }

    @Override
    protected byte[] mixAudioBuffers(SparseArray<byte[]> audioChunks) {
        // Needs at least three entries, because keyAt indexes keys in ascending order; with keys
        // 0, 1 and 2 this gives W=0, Y=1 and X=2. The loop length comes from W, so X and Y must be
        // at least as long.
        final byte[] audioBufferW = audioChunks.get(audioChunks.keyAt(0));
        final byte[] audioBufferX = audioChunks.get(audioChunks.keyAt(2));
        final byte[] audioBufferY = audioChunks.get(audioChunks.keyAt(1));
        // Example: horizontal 0 and vertical 0 give xWeight 1 and yWeight 0, so both outputs are
        // W+X; horizontal π/2 gives xWeight ≈ 0 and yWeight 1, so the two channels become W+Y and
        // W−Y.
        float xWeight = (float) (Math.cos(horizontalAngle) * Math.cos(verticalAngle));
        float yWeight = (float) (Math.sin(horizontalAngle) * Math.cos(verticalAngle));

        byte[] mixed_audio = new byte[audioBufferW.length];
        for (int i = 0; i < audioBufferW.length; i += 2) {
            // Combine 2 bytes into a single short sample
            short sWA_1 = (short) ((audioBufferW[i + 1] & 0xff) << 8);
            short sWA_2 = (short) (audioBufferW[i] & 0xff);
            // Adding the shifted high byte to the unsigned low byte rebuilds the signed sample,
            // e.g. bytes 0x01, 0xFF give 0xFF01 = −255.
            short sWA = (short) (sWA_1 + sWA_2);

            short sXA_1 = (short) ((audioBufferX[i + 1] & 0xff) << 8);
            short sXA_2 = (short) (audioBufferX[i] & 0xff);
            short sXA = (short) (sXA_1 + sXA_2);

            short sYA_1 = (short) ((audioBufferY[i + 1] & 0xff) << 8);
            short sYA_2 = (short) (audioBufferY[i] & 0xff);
            short sYA = (short) (sYA_1 + sYA_2);

            float sW = sWA * wFade;
            float sY = sYA * yWeight;
            float sX = sXA * xWeight;

            // Get combined sample and save to buffer
            float mixed = sW * (float) Math.sqrt(2.0) + sX;
            short res = 0;
            // Each 4-byte frame holds two interleaved channels: bytes at i%4==0 form the first
            // sample, which gets +Y, and bytes at i%4==2 form the second, which gets −Y. Both are
            // clamped to the short range before truncation.
            if (i % 4 == 0) {
                res = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed + sY));
            }
            if (i % 4 == 2) {
                res = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed - sY));
            }

            // Convert back to bytes
            mixed_audio[i] = (byte) res;
            mixed_audio[i + 1] = (byte) (res >> 8);
        }

        return mixed_audio;
    }

    @Override
    public boolean updateTrackSelection(float horizontalAngle, float verticalAngle) {
        // Stored only; the next mixAudioBuffers call reads them, and the method always returns
        // false.
        this.horizontalAngle = horizontalAngle;
        this.verticalAngle = verticalAngle;
        return false;
    }
}
