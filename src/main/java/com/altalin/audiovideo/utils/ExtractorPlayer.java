/*
 * Plays a media file with video on extractor track 0 and audio on tracks 1 to 4. It decodes the
 * video to a Surface and mixes selected audio tracks into a 16-bit PCM AudioTrack. start() runs
 * initForPlayBack to create and start one video decoder and four audio MediaCodec decoders, then
 * launches a thread whose run() calls playback(). playback() takes samples from the one shared
 * MediaExtractor in the order the file supplies them, feeds each to its track's decoder, and hands
 * decoded audio chunks to a BinauralMixer or AmbisonicMixer chosen by the embedded audio type.
 * Pause, seek and stop are requested from other threads through volatile flags that the loop
 * polls, and pausing waits on this object's monitor; stop() waits for the playback thread before
 * releasing decoders, AudioTrack and extractor.
 */
package com.altalin.audiovideo.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.SparseArray;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.altalin.audiovideo.SedPlayer;
import com.altalin.audiovideo.audio.AmbisonicMixer;
import com.altalin.audiovideo.audio.AudioMixer;
import com.altalin.audiovideo.audio.BinauralMixer;
import com.altalin.audiovideo.players.BasePlayer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Runnable so that this same instance is the body of the playback thread created in start(); that
 * thread and the callers share the fields below.
 */
public class ExtractorPlayer extends BasePlayer implements Runnable {

    // constants
    private static final long DEQUEUE_TIMEOUT_US = 6000L;

    /**
     * Track that must hold the video; the audio tracks are addressed by the fixed numbers 1 to 4
     * throughout.
     */
    private static final int VIDEO_TRACK_INDEX = 0;
    private SELogUtil log = new SELogUtil ( ExtractorPlayer.class );

    // surface
    private volatile Surface mSurface;

    // stream related
    private volatile MediaExtractor mExtractor;
    /**
     * Set by seekTo on the caller's thread and consumed by playback(), which performs the seek
     * only after handling a sample whose track index is 4, then clears it.
     */
    private volatile boolean mDoSeek = false;
    /**
     * Seek target in milliseconds, read only together with mDoSeek.
     */
    private volatile int mProgress = 0;
    /**
     * Microseconds, taken from audio track 1 only; getDuration divides it by 1000.
     */
    private volatile long mDuration = 0;
    /**
     * Timestamp of the last audio sample queued by extractAudio and the only source of
     * getCurrentPosition; video samples never update it.
     */
    private long mPresentationTimeUs = 0L;

    /**
     * While true and playback is available, waitPlay blocks the loop at the top of each iteration.
     */
    private volatile boolean pause = false;
    /**
     * True while a playback() pass is iterating; reported by playbackLoopActive().
     */
    private volatile boolean playBackLoopActive = false;
    /**
     * Set after each playback() pass ends and passed to onPlayerStart on the next pass.
     */
    private volatile boolean hasCompletedAPlayback = false;
    /**
     * run() enters playback() only while this is true; start and reStart set it, and playback()
     * clears it on exit.
     */
    private volatile boolean startVideoPlayback = false;
    /**
     * Master flag for the thread: initForPlayBack and start set it, stop clears it, and run(),
     * playback() and waitPlay all exit once it is false.
     */
    private volatile boolean playbackIsAvailable = false;
    /**
     * Thread created by start(); stop() joins it unless stop runs on that same thread.
     */
    private volatile Thread playbackThread = null;
    /**
     * Audio decoders keyed by extractor track number 1 to 4, filled by initForPlayBack.
     */
    private volatile SparseArray<MediaCodec> mediaCodecs = new SparseArray<>();
    private volatile MediaCodec videoDecoder = null;
    private volatile AudioTrack audioTrack = null;
    /**
     * Input buffer arrays per audio track, using the same keys as mediaCodecs.
     */
    private SparseArray<ByteBuffer[]> codecInputBuffers = new SparseArray<>();
    /**
     * Output buffer arrays per audio track; decodeAudio replaces an entry when its decoder reports
     * INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private SparseArray<ByteBuffer[]> codecOutputBuffers = new SparseArray<>();
    private ByteBuffer[] videoInputBuffers;
    /**
     * One BufferInfo reused by every dequeueOutputBuffer call, video and audio alike, so its size
     * and flags hold whatever the most recent filling dequeue wrote.
     */
    private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * When false, decoded audio is still collected but neither mixed nor written to the
     * AudioTrack.
     */
    private boolean audioPlayback = true;
    /**
     * Counts loop iterations since the last audio output buffer that carried data; decodeAudio
     * resets it and playback() stops at 1000.
     */
    private int noOutputCounter = 0;

    /**
     * Read once at the start of each playback() pass to choose the mixer.
     */
    private EmbeddedAudioType embeddedAudioType;

    /**
     * Radians as stored by setAudioAngle; the mixer reads them before the first mix and after
     * every mix.
     */
    public volatile float audioAngleHorizontal;
    public volatile float audioAngleVertical;

    /**
     * Constructor.
     *
     * @param filename The file to play.
     * @param surface  The surface to which decoded video frames are sent.
     */
    public ExtractorPlayer(Surface surface, String filename, EmbeddedAudioType audioType) {
        super();
        this.embeddedAudioType = audioType;
        log.d ( "constuctor" );
        mSurface = surface;
        // An IOException from setDataSource is only logged, so the object is still built and the
        // failure shows up later, when track formats are read.
        mExtractor = new MediaExtractor ();
        try {
            mExtractor.setDataSource ( filename );
        } catch ( IOException e ) {
            log.e ( e, "constructor setDataSource" );
        }
    }

    /**
     * Constructor. Used when the filename is set after the constructor
     *
     * @param audioType - the embedded audio type of the video
     */
    public ExtractorPlayer(EmbeddedAudioType audioType) {
        super();
        // mExtractor stays null until setDataSource or setMediaExtractor supplies one, so both
        // start() and stop() need that call first.
        this.embeddedAudioType = audioType;
    }

    @Override
    public void setSurface(Surface surface) {
        log.d ( "ExtractorPlayer", "setSurface" );
        // Read only when initForPlayBack configures the video decoder, so a surface set after
        // start() does not reach the running decoder.
        mSurface = surface;
    }

    @Override
    public boolean hasSurface() {
        return mSurface != null;
    }

    public void setEmbeddedAudioType(EmbeddedAudioType type) {
        log.d ( "ExtractorPlayer", "setEmbeddedAudioType : " + type.toString () );
        // Takes effect at the start of the next playback() pass.
        this.embeddedAudioType = type;
    }

    @Override
    public void setDataSource(String filePath) {
        log.d ( "ExtractorPlayer", "setDataSource : " + filePath );
        // A fresh extractor for each call; a failed setDataSource is only logged.
        mExtractor = new MediaExtractor ();
        try {
            mExtractor.setDataSource ( filePath );
        } catch ( IOException e ) {
            log.e ( e, "Construcor setDataSource" );
        }
    }

    @Override
    protected void buildRenderers() {

    }

    @Override
    public void prepare() throws IOException {

    }

    @Override
    public void setDataSource(String video, ArrayList<String> ambiSources) {
        // The audio is embedded in the video file, so no separate ambisonic sources are used
        setDataSource ( video );
        // The caller's list is cleared in place, so the caller sees it empty afterwards.
        if ( ambiSources != null ) {
            ambiSources.clear ();
        }

    }

    @Override
    public void setLooping(boolean looping) {
        log.d ( "looping not supported" );
    }

    @Override
    public void release() {
        // Same path as stop(): the playback thread is joined before the decoders, AudioTrack and
        // extractor are freed.
        stop ();
    }

    public void setMediaExtractor(MediaExtractor extractor) {
        // Used as given; initForPlayBack expects tracks 0 to 4 laid out as one video track
        // followed by four audio tracks.
        mExtractor = extractor;
    }

    /**
     * Wakes a thread blocked in waitPlay; it must be synchronized because notify requires holding
     * the same monitor waitPlay waits on.
     */
    private synchronized void syncNotify() {
        log.d ( "ExtractorPlayer", "syncNotify()" );
        this.notify ();
    }

    /**
     * Initiates all the codecs and vars
     */
    private boolean initForPlayBack() {
        log.d ( "initForPlayBack" );

        MediaFormat audioFormat1 = null;
        MediaFormat audioFormat2 = null;
        MediaFormat audioFormat3 = null;
        MediaFormat audioFormat4 = null;
        int sampleRate = 0;
        int channelCount = 0;
        int bitrate = 0;
        long duration = 0;

        try {
            // Expects a fixed layout: video on track 0 and audio on tracks 1 to 4. Sample rate,
            // channel count, bitrate and duration come from track 1 only. A failure before the
            // sample rate is read returns false; the other values stay 0 if reading fails.
            audioFormat1 = mExtractor.getTrackFormat ( 1 );
            audioFormat2 = mExtractor.getTrackFormat ( 2 );
            audioFormat3 = mExtractor.getTrackFormat ( 3 );
            audioFormat4 = mExtractor.getTrackFormat ( 4 );

            sampleRate = audioFormat1.getInteger ( MediaFormat.KEY_SAMPLE_RATE );
            channelCount = audioFormat1.getInteger ( MediaFormat.KEY_CHANNEL_COUNT );
            duration = audioFormat1.getLong ( "durationUs" );
            bitrate = audioFormat1.getInteger ( MediaFormat.KEY_BIT_RATE );
        } catch ( Exception ee ) {
            log.e ( ee, "initForPlayBack", "Reading format parameters exception" );
            // sampleRate is still 0 when the failure came before or during its read; for example,
            // a file with only three tracks throws at getTrackFormat(4) and returns false, while a
            // missing bitrate key leaves bitrate 0 and setup continues.
            if ( sampleRate == 0 ) {
                return false;
            }
        }
        // Stored in microseconds; it stays 0 if durationUs could not be read.
        mDuration = duration;

        try {
        // Logging only; a missing key such as aac-profile skips the remaining log lines but does
        // not stop initialisation.
        log.d ( "initForPlayBack",
                "audioTrackInfo1",
                "mime: " + audioFormat1.getString ( MediaFormat.KEY_MIME ) + ", duration: " + audioFormat1.getLong ( "durationUs" ) +
                        ", channels: " + audioFormat1.getInteger ( MediaFormat.KEY_CHANNEL_COUNT ) + ", sampleRate: " +
                        audioFormat1.getInteger ( MediaFormat.KEY_SAMPLE_RATE ) + ", profile: " + audioFormat1.getInteger ( "aac-profile" ) );
        log.d ( "initForPlayBack",
                "audioTrackInfo2",
                "mime: " + audioFormat2.getString ( MediaFormat.KEY_MIME ) + ", duration: " + audioFormat2.getLong ( "durationUs" ) +
                        ", channels: " + audioFormat2.getInteger ( MediaFormat.KEY_CHANNEL_COUNT ) + ", sampleRate: " +
                        audioFormat2.getInteger ( MediaFormat.KEY_SAMPLE_RATE ) + ", profile: " + audioFormat2.getInteger ( "aac-profile" ) );
        log.d ( "initForPlayBack",
                "audioTrackInfo3",
                "mime: " + audioFormat3.getString ( MediaFormat.KEY_MIME ) + ", duration: " + audioFormat3.getLong ( "durationUs" ) +
                        ", channels: " + audioFormat3.getInteger ( MediaFormat.KEY_CHANNEL_COUNT ) + ", sampleRate: " +
                        audioFormat3.getInteger ( MediaFormat.KEY_SAMPLE_RATE ) + ", profile: " + audioFormat3.getInteger ( "aac-profile" ) );
        log.d ( "initForPlayBack",
                "audioTrackInfo4",
                "mime: " + audioFormat4.getString ( MediaFormat.KEY_MIME ) + ", duration: " + audioFormat4.getLong ( "durationUs" ) +
                        ", channels: " + audioFormat4.getInteger ( MediaFormat.KEY_CHANNEL_COUNT ) + ", sampleRate: " +
                        audioFormat4.getInteger ( MediaFormat.KEY_SAMPLE_RATE ) + ", profile: " + audioFormat4.getInteger ( "aac-profile" ) );
        } catch ( Exception e ) {
            log.e ( e, "initForPlayBack", "Reading track info exception" );
        }

        log.d ( "initForPlayBack", "Track info: channels:" + channelCount + " bitrate:" + bitrate + " duration:" + duration );

        // initiate the audio decoder
        MediaCodec audioDecoder1 = null;
        MediaCodec audioDecoder2 = null;
        MediaCodec audioDecoder3 = null;
        MediaCodec audioDecoder4 = null;

        try {
            // One decoder per track MIME type; if any creation throws, every decoder created so
            // far is released before returning false.
            audioDecoder1 = MediaCodec.createDecoderByType ( audioFormat1.getString ( MediaFormat.KEY_MIME ) );
            audioDecoder2 = MediaCodec.createDecoderByType ( audioFormat2.getString ( MediaFormat.KEY_MIME ) );
            audioDecoder3 = MediaCodec.createDecoderByType ( audioFormat3.getString ( MediaFormat.KEY_MIME ) );
            audioDecoder4 = MediaCodec.createDecoderByType ( audioFormat4.getString ( MediaFormat.KEY_MIME ) );

        } catch ( Exception e ) {
            log.e ( "initForPlayBack", e );
            releaseDecoders ( audioDecoder1, audioDecoder2, audioDecoder3, audioDecoder4 );
            return false;
        }

        // initiate the video track
        videoDecoder = null;
        // This read sits outside any try, so an exception here leaves initForPlayBack and start()
        // by throwing.
        MediaFormat videoFormat = mExtractor.getTrackFormat ( VIDEO_TRACK_INDEX );
        String mime = videoFormat.getString ( MediaFormat.KEY_MIME );
        try {
            videoDecoder = MediaCodec.createDecoderByType ( mime );
            // Configured with mSurface so that releasing an output buffer with render true draws
            // the frame straight onto that surface.
            videoDecoder.configure ( videoFormat, mSurface, null, 0 );

        } catch ( Exception e ) {
            e.printStackTrace ();
            releaseDecoders ( videoDecoder, audioDecoder1, audioDecoder2, audioDecoder3, audioDecoder4 );
            videoDecoder = null;
            return false;
        }

        // getInputBuffers gives the array that playback() indexes with the dequeued input index.
        videoDecoder.start ();
        videoInputBuffers = videoDecoder.getInputBuffers ();

        // The audio decoders get no surface, so their PCM output is read back through
        // codecOutputBuffers.
        audioDecoder1.configure ( audioFormat1, null, null, 0 );
        audioDecoder1.start ();
        ByteBuffer[] codecInputBuffers1 = audioDecoder1.getInputBuffers ();
        ByteBuffer[] codecOutputBuffers1 = audioDecoder1.getOutputBuffers ();

        audioDecoder2.configure ( audioFormat2, null, null, 0 );
        audioDecoder2.start ();
        ByteBuffer[] codecInputBuffers2 = audioDecoder2.getInputBuffers ();
        ByteBuffer[] codecOutputBuffers2 = audioDecoder2.getOutputBuffers ();

        audioDecoder3.configure ( audioFormat3, null, null, 0 );
        audioDecoder3.start ();
        ByteBuffer[] codecInputBuffers3 = audioDecoder3.getInputBuffers ();
        ByteBuffer[] codecOutputBuffers3 = audioDecoder3.getOutputBuffers ();

        audioDecoder4.configure ( audioFormat4, null, null, 0 );
        audioDecoder4.start ();
        ByteBuffer[] codecInputBuffers4 = audioDecoder4.getInputBuffers ();
        ByteBuffer[] codecOutputBuffers4 = audioDecoder4.getOutputBuffers ();

        log.d ( "initForPlayBack", " buffer 1 length " + codecInputBuffers1.length + " limit " + codecOutputBuffers1[ 0 ].limit () +
                " capaticy " + codecOutputBuffers1[ 0 ].capacity () );
        log.d ( "initForPlayBack", " buffer 2 length " + codecInputBuffers2.length +
                " " + codecOutputBuffers2.length );
        log.d ( "initForPlayBack", " buffer 3 length " + codecInputBuffers3.length +
                " " + codecOutputBuffers3.length );
        log.d ( "initForPlayBack", " buffer 4 length " + codecInputBuffers4.length +
                " " + codecOutputBuffers4.length );
        // configure audio track player;
        audioTrack = null;
        // The channel mask comes from track 1 only: a count of 1 gives mono, and any other value,
        // including 0 when it could not be read, gives stereo.
        int channels = AudioFormat.CHANNEL_OUT_MONO;
        if ( channelCount != 1 ) {
            channels = AudioFormat.CHANNEL_OUT_STEREO;
        }
        // The track is sized to the platform's minimum buffer for this rate and mask, so
        // stream-mode writes made through it block until space frees up.
        int buf = AudioTrack
                .getMinBufferSize ( sampleRate, channels,
                                    AudioFormat.ENCODING_PCM_16BIT );
        audioTrack = new AudioTrack ( AudioManager.STREAM_MUSIC, sampleRate, channels,
                                      AudioFormat.ENCODING_PCM_16BIT, buf,
                                      AudioTrack.MODE_STREAM );
        // Playing before any data arrives; in stream mode, sound starts as soon as the mixer
        // writes PCM.
        audioTrack.play ();

        // Put in sparse arrays
        mediaCodecs.append ( 1, audioDecoder1 );
        mediaCodecs.append ( 2, audioDecoder2 );
        mediaCodecs.append ( 3, audioDecoder3 );
        mediaCodecs.append ( 4, audioDecoder4 );
        codecInputBuffers.append ( 1, codecInputBuffers1 );
        codecInputBuffers.append ( 2, codecInputBuffers2 );
        codecInputBuffers.append ( 3, codecInputBuffers3 );
        codecInputBuffers.append ( 4, codecInputBuffers4 );
        codecOutputBuffers.append ( 1, codecOutputBuffers1 );
        codecOutputBuffers.append ( 2, codecOutputBuffers2 );
        codecOutputBuffers.append ( 3, codecOutputBuffers3 );
        codecOutputBuffers.append ( 4, codecOutputBuffers4 );

        // select tracks
        mExtractor.selectTrack ( 1 );
        mExtractor.selectTrack ( 2 );
        mExtractor.selectTrack ( 3 );
        mExtractor.selectTrack ( 4 );
        mExtractor.selectTrack ( VIDEO_TRACK_INDEX );

        playbackIsAvailable = true;

        return true;
    }

    /**
     * One pass on the playback thread: each iteration handles exactly the extractor's current
     * sample, so audio and video advance in the file's interleaved order. Video frames are
     * rendered as soon as they are dequeued, while decoded audio chunks collect in audioData until
     * the mixer has one chunk from each track it needs.
     */
    private void playback() {
        boolean output_Ended = false;
        boolean input_Ended = false;
        AudioMixer mixer;
        // The binaural path decodes only the mixer's trackA and trackB; the ambisonic path decodes
        // tracks 1, 2 and 4 and skips track 3.
        if ( embeddedAudioType == EmbeddedAudioType.AMBISONIC ) {
            mixer = new AmbisonicMixer ();
        } else {
            mixer = new BinauralMixer ( 1 );
        }
        // Gives the mixer the current angles before the first mix.
        mixer.updateTrackSelection ( audioAngleHorizontal, audioAngleVertical );
        SparseArray<byte[]> audioData = new SparseArray<> ();

        onPlayerStart ( hasCompletedAPlayback );
        // Reset so that each new pass gets its full 1000 iterations.
        noOutputCounter = 0;
        // The loop ends on audio output end of stream, at 1000 iterations without audio output,
        // when stop() clears playbackIsAvailable, or through the break on video end of stream.
        while ( !output_Ended && noOutputCounter < 1000 && playbackIsAvailable ) {
            waitPlay (); // pause method support
            playBackLoopActive = true;
            // Returns -1 once no samples remain; that value falls into the audio branch.
            int trackIndex = mExtractor.getSampleTrackIndex ();
            // Counted on every iteration, video ones included; for example, 1000 consecutive video
            // samples with no audio output end the loop.
            noOutputCounter++;
            if ( trackIndex == VIDEO_TRACK_INDEX ) { // video track
                // input_Ended is also assigned from extractAudio's result, so an audio end of
                // stream stops video input as well, and a later audio call can set it back to
                // false.
                if ( !input_Ended ) {// feed the pending frame
                    // Waits up to 10 ms; when no buffer is free, the extractor is not advanced,
                    // and the same sample comes back on the next iteration.
                    int inputIndex = videoDecoder
                            .dequeueInputBuffer ( 10000 );
                    if ( inputIndex >= 0 ) {
                        ByteBuffer buffer = videoInputBuffers[ inputIndex ];
                        int sampleSize = mExtractor.readSampleData ( buffer, 0 );
                        // -1 means no sample is left; an empty buffer flagged END_OF_STREAM tells
                        // the decoder to flush its remaining frames.
                        if ( sampleSize == -1 ) {
                            log.d ( "playback", "Video Input", "InputBuffer BUFFER_FLAG_END_OF_STREAM" );
                            videoDecoder.queueInputBuffer ( inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM );
                            input_Ended = true;
                        } else {
                            videoDecoder.queueInputBuffer ( inputIndex, 0, sampleSize,
                                                            mExtractor.getSampleTime (), 0 );
                            // Advancing only after queueing keeps a sample from being lost when no
                            // input buffer was free.
                            mExtractor.advance ();
                        }
                    }
                }

                // Drains at most one output buffer per iteration, waiting up to 10 ms.
                int outputIndex = videoDecoder.dequeueOutputBuffer ( info,
                                                                     10000 );
                switch ( outputIndex ) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        log.d ( "VideoOutput", "INFO_OUTPUT_BUFFERS_CHANGED" );
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        log.d ( "VideoOutput", "New format " + videoDecoder.getOutputFormat () );
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default:
                        // render true sends the frame to the configured surface at once, without
                        // waiting for its presentation time.
                        videoDecoder.releaseOutputBuffer ( outputIndex, true );
                        break;
                }
                if ( ( info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM ) != 0 ) { // All decoded frames have been
                    // rendered, we can
                    // stop playing now
                    log.d ( "playback", "video output", "OutputBuffer BUFFER_FLAG_END_OF_STREAM" );
                    break;
                }
            } else { // audio track

                // A sample from track 1 starts a new set of audio chunks
                if ( trackIndex == 1 )
                    audioData.clear ();

                // Samples from tracks other than the mixer's trackA and trackB are skipped by
                // advancing the extractor without decoding them.
                if ( mixer instanceof BinauralMixer && (trackIndex == ( (BinauralMixer) mixer ).trackA || trackIndex == ( (BinauralMixer) mixer ).trackB) ) {
                    // A second chunk from a track that already has one discards every collected
                    // chunk, so a mix only combines chunks gathered in the same round.
                    if ( audioData.get ( trackIndex ) != null )
                        audioData.clear ();
                    // extractAudio queues this track's sample; decodeAudio then dequeues at most
                    // one output buffer from the same decoder, which may hold an earlier sample.
                    input_Ended = extractAudio ( trackIndex );
                    output_Ended = decodeAudio ( audioData, trackIndex );
                } else if ( mixer instanceof BinauralMixer ) {
                    mExtractor.advance ();
                }

                // trackIndex >= 0 keeps the no-sample value -1 away from mediaCodecs.get, which
                // would return null for it.
                if ( mixer instanceof AmbisonicMixer && trackIndex != 3 && trackIndex >= 0 ) {
                    if ( audioData.get ( trackIndex ) != null )
                        audioData.clear ();
                    input_Ended = extractAudio ( trackIndex );
                    output_Ended = decodeAudio ( audioData, trackIndex );
                } else if ( mixer instanceof AmbisonicMixer ) {
                    mExtractor.advance ();
                }

                // Mixes only when exactly two chunks, one per binaural track, are present;
                // audioData is cleared later, by a track-1 sample or a repeated track.
                if ( mixer instanceof BinauralMixer && audioPlayback && audioData.size () == 2 ) {
                    mixer.mixAudio ( audioData, audioTrack );
                    mixer.updateTrackSelection ( audioAngleHorizontal, audioAngleVertical );
                }
                // The ambisonic mix needs three chunks, from tracks 1, 2 and 4.
                if ( mixer instanceof AmbisonicMixer && audioPlayback && audioData.size () == 3 ) {
                    mixer.mixAudio ( audioData, audioTrack );
                    mixer.updateTrackSelection ( audioAngleHorizontal, audioAngleVertical );
                }
            }

            // For example, seekTo(2500) lands here as 2,500,000 µs: the first seek goes to the
            // sync sample before it, and the second re-seeks to that sample's own time. The long
            // multiply keeps large millisecond values from overflowing, and collected audio chunks
            // are kept across the jump.
            if ( mDoSeek && trackIndex == 4 ) {
                mExtractor.seekTo ( mProgress * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC );
                mExtractor.seekTo ( mExtractor.getSampleTime (), MediaExtractor.SEEK_TO_CLOSEST_SYNC );
                mDoSeek = false;
            }
        }
        // Cleared so run() does not start another pass until start or reStart sets it again.
        startVideoPlayback = false;
        hasCompletedAPlayback = true;
        // stop() also ends the loop; that is no completed playback.
        if ( playbackIsAvailable ) {
            // Listeners hear of completion only when the pass ended on its own.
            onPlayerStop ();
        }
        playBackLoopActive = false;
        log.d ( "playBackComplete" );
    }

    /**
     * Extracts a chunk of audio out of the mExtractor
     *
     * @param trackIndex the audio track to read from
     * @return boolean output_Ended
     */
    private boolean extractAudio(int trackIndex) {
        boolean output_Ended = false;
        // Waits up to DEQUEUE_TIMEOUT_US (6 ms); when no buffer is free, nothing is read and the
        // extractor stays on this sample, so playback() sees the same track again.
        int inputIndexA = mediaCodecs.get ( trackIndex )
                .dequeueInputBuffer ( DEQUEUE_TIMEOUT_US );
        if ( inputIndexA >= 0 ) {
            ByteBuffer buffer = codecInputBuffers.get ( trackIndex )[ inputIndexA ];
            ( (Buffer) buffer ).clear ();

            int sampleSize = mExtractor.readSampleData ( buffer, 0 );
            // A negative size means end of input: an empty buffer flagged END_OF_STREAM is queued
            // with the previous presentation time.
            if ( sampleSize < 0 ) { // Input Stream EOF
                sampleSize = 0;
                output_Ended = true;
            } else {
                // This also feeds getCurrentPosition; for example, 1,234,567 µs reports 1234 ms.
                mPresentationTimeUs = mExtractor.getSampleTime ();
            }

            mediaCodecs.get ( trackIndex ).queueInputBuffer (
                    inputIndexA,
                    0,
                    sampleSize,
                    mPresentationTimeUs,
                    output_Ended ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0 );

            // At end of stream the extractor is not advanced.
            if ( !output_Ended ) {
                mExtractor.advance ();
            }
        }
        return output_Ended;
    }

    /**
     * decode available audio data (audio stream only!)
     *
     * @return boolean - Output eos
     */
    private boolean decodeAudio(SparseArray<byte[]> audioData, int trackIndex) {
        boolean output_Ended = false;
        // Uses the shared info object, so after a successful dequeue info.size is this buffer's
        // decoded byte count.
        int outputIndexA = mediaCodecs.get ( trackIndex ).dequeueOutputBuffer (
                info, DEQUEUE_TIMEOUT_US );
        if ( outputIndexA >= 0 ) {
            // A zero-size buffer, such as a bare end-of-stream marker, is still appended as an
            // empty chunk but does not reset the counter.
            if ( info.size > 0 ) { // I have data
                noOutputCounter = 0;
            }

            ByteBuffer buf = codecOutputBuffers.get ( trackIndex )[ outputIndexA ];

            // Copied into a fresh array because the codec buffer goes back to the decoder below;
            // the copy takes info.size bytes from the buffer's current position.
            final byte[] chunk = new byte[ info.size ];
            buf.get ( chunk );
            // append replaces an earlier chunk from the same track.
            audioData.append ( trackIndex, chunk );
            ( (Buffer) buf ).clear ();

            // false because audio output goes to the mixer, not to a surface.
            mediaCodecs.get ( trackIndex ).releaseOutputBuffer ( outputIndexA, false );

            if ( ( info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM ) != 0 ) {
                log.d ( "decodeAudio", "index=" + trackIndex, "saw output EOS." );
                output_Ended = true;
            }

        } else if ( outputIndexA == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ) {
            // Swaps in the new array so that later indexes address the decoder's current buffers.
            codecOutputBuffers.remove ( trackIndex );
            codecOutputBuffers.append ( trackIndex, mediaCodecs.get ( trackIndex ).getOutputBuffers () );
            log.d ( "decodeAudio", "index=" + trackIndex, "output buffers have changed." );
        } else if ( outputIndexA == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ) {
            MediaFormat outputFormat = mediaCodecs.get ( trackIndex ).getOutputFormat ();
            log.d ( "decodeAudio", "output format has changed to " + outputFormat );
        } else {
            // Covers INFO_TRY_AGAIN_LATER, when no output was ready within the timeout.
            log.d ( "decodeAudio", "index=" + trackIndex, "dequeueOutputBuffer returned " + outputIndexA );
        }
        return output_Ended;
    }

    /**
     * Body of the playback thread at urgent-audio priority; it enters playback() whenever
     * startVideoPlayback is set and otherwise keeps looping without waiting until stop clears
     * playbackIsAvailable.
     */
    @Override
    public void run() {
        android.os.Process.setThreadPriority ( android.os.Process.THREAD_PRIORITY_URGENT_AUDIO );

        while ( playbackIsAvailable ) {
            if ( startVideoPlayback ) {
                playback ();
            }
        }
    }

    /**
     * Releases each non-null decoder, so a setup that failed partway can be undone whatever point
     * it reached.
     */
    private static void releaseDecoders(MediaCodec... decoders) {
        for ( MediaCodec decoder : decoders ) {
            if ( decoder != null ) {
                decoder.release ();
            }
        }
    }

    /**
     * Blocks until the playback thread ends; skipped when called on that thread itself, where join
     * would never return, and an interrupt restores the flag and returns without waiting.
     */
    private void joinPlaybackThread() {
        Thread thread = playbackThread;
        if ( thread != null && thread != Thread.currentThread () ) {
            try {
                thread.join ();
            } catch ( InterruptedException e ) {
                Thread.currentThread ().interrupt ();
            }
        }
    }

    /**
     * Releases all local resources to this media extractor
     */
    private void releaseCodecs() {
        log.d ( "ExtractorPlayer", "finish()" );

        if ( mediaCodecs != null ) {
            try {
                // Entries stay in mediaCodecs after release; only videoDecoder and audioTrack are
                // set to null.
                for ( int i = 0; i < mediaCodecs.size (); i++ ) {
                    int key = mediaCodecs.keyAt ( i );
                    mediaCodecs.get ( key ).release ();
                }
            } catch ( Exception e ) {
                e.printStackTrace ();
            }
        }

        if ( videoDecoder != null ) {
            try {
                videoDecoder.release ();
                videoDecoder = null;
            } catch ( Exception e ) {
                e.printStackTrace ();
            }
        }

        if ( audioTrack != null ) {
            try {
                // flush drops PCM still queued in the track before it is released.
                audioTrack.flush ();
                audioTrack.release ();
                audioTrack = null;
            } catch ( Exception e ) {
                e.printStackTrace ();
            }
        }
    }

    /**
     * restart is ignored; the seek is only queued here and carried out by playback() at its next
     * track-4 sample, so nothing moves while no pass is running.
     */
    @Override
    public void seekTo(int msec, boolean restart) {
        log.d ( "ExtractorPlayer", "seekTo()" );
        // Stores milliseconds; playback() converts them to microseconds as a long for
        // MediaExtractor. For example, 90,000 ms becomes 90,000,000 µs.
        mProgress = msec;
        mDoSeek = true;
    }

    @Override
    public void start(boolean playWhenReady) {
        log.d ( "ExtractorPlayer", "start()" );

        // A paused playback resumes on its running thread.
        if ( playbackIsAvailable && pause ) {
            // Resuming wakes waitPlay on the existing thread; no decoders are rebuilt.
            pauseExtractor ( false );
            return;
        }
        // initForPlayBack returns true, false when a format or decoder cannot be set up, or throws.
        if ( initForPlayBack () ) {
            // startVideoPlayback lets run() enter playback() as soon as the new thread starts.
            playbackIsAvailable = true;
            startVideoPlayback = true;
            playbackThread = new Thread ( this );
            playbackThread.start ();
        } else {
            throwError ( "Player not ready" );
        }
    }

    public void reStart(int msec) {
        log.d ( "ExtractorPlayer", "restart" );
        // Computed in int, which holds msec values up to 2,147,483; for example, 5000 ms gives
        // 5,000,000 µs.
        int posUs = msec * 1000;

        try {
            // Unlike seekTo, the seek happens right here on the calling thread, and this flag
            // makes run() begin a new pass from the new position.
            startVideoPlayback = true;
            playBackLoopActive = true;

            // seek to the requested position
            mExtractor.seekTo ( posUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC );
            // The second seek snaps to the closest sync point around the sample the first seek
            // found.
            mExtractor.seekTo ( mExtractor.getSampleTime (), MediaExtractor.SEEK_TO_CLOSEST_SYNC );

        } catch ( Exception e ) {
            e.printStackTrace ();
        }
    }

    /**
     * Get current playback position.
     *
     * @return Current position
     */
    @Override
    public int getCurrentPosition() {
        // Tracks audio only; for example, 3,500,000 µs reports 3500 ms, and the value holds still
        // while paused or between passes.
        return (int) ( mPresentationTimeUs / 1000 );
    }

    /**
     * Pause playback.
     */
    @Override
    public void pause(boolean playWhenReady) {
        pauseExtractor ( true );
    }

    public void pauseExtractor(boolean pause) {
        log.d ( "pause()", ":" + pause );

        try {
            // Set before notifying, so the woken waitPlay sees the new value in its loop
            // condition.
            this.pause = pause;
            syncNotify (); // call syncNotify for wait/notify useage

        } catch ( Exception e ) {
            e.printStackTrace ();
        }
    }

    public void setAudioPlayback(boolean audioPlayback) {
        this.audioPlayback = audioPlayback;
    }

    public boolean isPaused() {
        return pause;
    }

    @Override
    public void stop() {
        log.d ( "stop" );
        // The loop flags are cleared and the playback thread is awaited before codecs and
        // AudioTrack are released; the extractor goes last.
        playbackIsAvailable = false;
        // Wakes a paused loop so waitPlay sees playbackIsAvailable false and returns.
        syncNotify ();
        // Without this wait, the decoders could be released while the playback thread is still
        // dequeuing from them.
        joinPlaybackThread ();
        releaseCodecs ();
        playBackLoopActive = false;
        // mExtractor must be non-null here, and after release a new setDataSource is needed before
        // playing again.
        mExtractor.release ();
    }

    public boolean playbackLoopActive() {
        return playBackLoopActive;
    }

    @Override
    public long getDuration() {
        // Microseconds to milliseconds; for example, 125,000,000 µs gives 125,000 ms, and it is 0
        // until initForPlayBack reads the duration.
        return mDuration / 1000;
    }

    @Override
    public boolean isPlaying() {
        // True whenever not paused, including before start and after stop.
        return !isPaused ();
    }

    @Override
    public boolean maybeThrowError() {
        return false;
    }

    @Override
    public void setAudioAngle(float horizontalAngle, float verticalAngle) {
        //Make angle counter clockwise
        horizontalAngle = -horizontalAngle;

        // For example, an input of 0.5 rad becomes −0.5 and then 2π − 0.5 ≈ 5.78 rad; inputs from
        // −2π to 2π end up between 0 and 2π.
        if ( horizontalAngle < 0 ) {
            horizontalAngle = horizontalAngle + 2 * (float) Math.PI;
        }

        // The vertical angle is shifted but not negated, so −0.25 becomes about 6.03 rad.
        if ( verticalAngle < 0 ) {
            verticalAngle = verticalAngle + 2 * (float) Math.PI;
        }

        // The playback thread picks these up at its next updateTrackSelection call.
        audioAngleHorizontal = horizontalAngle;
        audioAngleVertical = verticalAngle;
    }

    /**
     * Utility method to pause & await notification to continue
     */
    private synchronized void waitPlay() {
        // Both flags are rechecked after every wake-up, so either a resume or stop() ends the
        // wait; an interrupt is printed and the wait resumes.
        while ( pause && playbackIsAvailable ) {
            try {
                this.wait ();
            } catch ( Exception e ) {
                e.printStackTrace ();
            }
        }
    }

    public void onPlayerStart(boolean isRestart) {
        log.d ( "onPlayerStart" );
        // Runs on the playback thread, so listeners are called from that thread rather than the
        // caller's.
        for ( SedPlayer.Listener listener : listeners ) {
            listener.onPlayerStateChanged ( false, SedPlayer.STATE_PLAYBACK_STARTED );
        }
    }

    public void onPlayerStop() {
        log.d ( "onPlayerStop" );
        for ( SedPlayer.Listener listener : listeners ) {
            listener.onPlayerStateChanged  ( false, SedPlayer.STATE_PLAYBACK_COMPLETE );
        }
    }

    /**
     * The player event callbacks are left empty; this class reaches its listeners only through
     * onPlayerStart and onPlayerStop.
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onTimelineChanged(  Timeline timeline, Object manifest,  int reason) {

    }

    /**
     * playback() uses AmbisonicMixer for AMBISONIC and BinauralMixer for any other value.
     */
    public enum EmbeddedAudioType {
        BINAURAL,
        AMBISONIC
    }

}
