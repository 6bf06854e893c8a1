package com.altalin.audiovideo.audio;

import android.media.AudioTrack;
import android.util.SparseArray;

import com.altalin.audiovideo.utils.SELogUtil;

import java.util.ArrayList;

/**
 * NAME
 * BinauralMixer
 * Abstract
 * segments the full revolution into segments and assigns those segments to specific tracks
 * sets the mix track selection and ratio
 * mixes the contents of two audio chunks together
 */
public class BinauralMixer extends AudioMixer {
    private static final SELogUtil log = new SELogUtil(BinauralMixer.class);
    //region Constants
    public static final float TwoPi = (float)Math.PI * 2f;
    //endregion

    //region Mixer Member Variables
    public ArrayList<Integer> unusedTracks = new ArrayList<>();
    public int trackA;
    public int trackB;
    private int trackOffset;
    private float trackFade;
    private byte[] bufferA;
    private byte[] bufferB;
    private byte[] array;
    byte[] finalChunk;
    //endregion

    /**
     * @param offset - the channel offset
     */
    public BinauralMixer(int offset){
        // Key of the first of four consecutive tracks in the buffer bank. The tracks used are
        // offset through offset+3.
        trackOffset = offset;
    }

    /**
     * @param angleHoriz - the parallel viewer angle
     * @param angleVertUnused - don't need this yet
     * @return if there was a change in track segments
     */
    @Override
    public boolean updateTrackSelection(float angleHoriz, float angleVertUnused){
        // Maps radians in [0, 2π] onto [0, 4). The integer part picks the quadrant and the
        // fraction is the fade. For example, 0.75π gives 1.5: tracks offset+1 and offset+2 at 50%
        // each. 2π is clamped to 3.999. Only the upper end is clamped.
        float value = 4f * angleHoriz / (TwoPi);

        if (value >= 4)
            value = 3.999f;
        int angle = (int) value + trackOffset;

        //if there's no change for compare return false
        boolean changed = (angle != trackA || (((int) value + 1) % 4 + trackOffset) != trackB);

        //assign new values to trackA and trackB, TrackB will be the channel after trackA
        trackA = (angle);
        // Wraps from the last track to the first. Quadrant 3 pairs offset+3 with offset.
        trackB = (((int) value + 1) % 4 + trackOffset);

        //set ratio for mixing the tracks, will be used in mixAudio method
        trackFade = value - (int) value;

        //region update unused tracks
        unusedTracks.clear();
        // The two tracks of the four that are not currently mixed.
        for(int i = trackOffset; i < trackOffset + 4; i++){
            if(i != trackA && i!= trackB)
                unusedTracks.add(i);
        }
        //endregion

        return changed;
    }

    /**
     * mixes the audio for this chunk and write the mixed audio into the track
     * passed by reference so there's only one copy in memory
     * @param audioStreamBank - SparseArray of audio buffers
     * @param track - audio track
     */
    @Override
    public void mixAudio(SparseArray<byte[]> audioStreamBank, AudioTrack track) {
        // Any failure, such as a missing buffer, drops this chunk with a warning. The bank is
        // cleared either way, so the next chunk starts empty.
        try {
            finalChunk = mixAudioBuffers(audioStreamBank);
            track.write(finalChunk, 0, finalChunk.length);

            //region clear the audiostreamBank
            audioStreamBank.clear();
            //endregion
        }
        catch (Exception e){
            log.w("mixAudio", "NULL AUDIO BYTE ARRAY CHUNK");
            e.printStackTrace();
        }
        finally {
            audioStreamBank.clear();
        }

    }

    /**
     * crossfades the contents of 2 audio buffers into one by the ratio trackFade
     * correctly deals with little-endian stored audio data
     *
     * @param audioBufferBank - SparseArray of audio buffers
     * @return returns a byte array
     */
    @Override
    protected byte[] mixAudioBuffers(SparseArray<byte[]> audioBufferBank) {
        // Both tracks must be present in the bank. bufferB must be at least as long as bufferA,
        // and the length must be even.
        bufferA = audioBufferBank.get(trackA);
        bufferB = audioBufferBank.get(trackB);

        array = new byte[bufferA.length];
        // Each byte pair is one little-endian 16-bit sample, low byte first. With trackFade 0.25
        // the sample is 75% A and 25% B.
        for (int i = 0; i < bufferA.length; i += 2) {
            // combine bytes from A and B into consideration of ratio specified by trackFade
            short result = (short) ((short) ((short) ((bufferA[i + 1] & 0x000000FF) << 8) * (1f - trackFade) + (short) ((bufferB[i + 1] & 0x000000FF) << 8) * trackFade)
                    + (short) ((bufferA[i] & 0x000000FF) * (1f - trackFade) + (short) (bufferB[i] & 0x000000FF) * trackFade));
            array[i] = (byte) result;
            array[i + 1] = (byte) (result >> 8);
        }

        return array;
    }
}
