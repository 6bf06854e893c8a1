package com.altalin.audiovideo.audio;

import android.media.AudioTrack;
import android.util.SparseArray;

/**
 * NAME
 * AudioMixer
 * Abstract
 * mixes the contents of two audio chunks together
 * is also responsible for deciding what audio tracks get mixed
 */
public abstract class AudioMixer {

    /**
     * Horizontal viewer angle held for subclasses. updateTrackSelection receives its angle as a
     * parameter rather than from here.
     */
    public float horizontalAngle;

    /**
     * mixes the audio for this chunk and write the mixed audio into the track
     * pass by reference so there's only one copy in memory
     *
     * @param audioStreamBank - SparseArray of audio buffers
     * @param track - audio track
     */
    public abstract void mixAudio(SparseArray<byte[]> audioStreamBank, AudioTrack track);

    /**
     * @param angleHoriz - viewer angle parallel to terrain
     * @param angleVert -unused atm
     * @return if audio tracks to mix changed
     */
    public abstract boolean updateTrackSelection(float angleHoriz, float angleVert);

    /**
     * mixes the contents of audio buffers into one
     * correctly deals with little-endian stored audio data
     *
     * @param audioStreamBank - SparseArray of audio buffers
     * @return returns a byte array
     */
    protected abstract byte[] mixAudioBuffers(SparseArray<byte[]> audioStreamBank);
}
