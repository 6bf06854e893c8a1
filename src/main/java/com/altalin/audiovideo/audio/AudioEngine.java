/*
 * Plays several audio files together by decoding each with its own MediaExtractor and MediaCodec
 * on a background thread and mixing the decoded PCM through a BinauralMixer into one streaming
 * AudioTrack. The constructor opens the files; start() builds the codecs and the track, launches
 * the thread and, on API 28+, pre-warms muted playback before pausing. The thread runs playback(),
 * which blocks in waitPlay() while paused and then handles one frame at a time under
 * extractorLock. Callers steer it through volatile fields set by setPlayback, seekTo,
 * setAudioAngle and delay, which the loop reads on its next frame. destroy() releases everything
 * under the same lock.
 */
package com.altalin.audiovideo.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;

import com.altalin.audiovideo.utils.SELogUtil;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCode_Plugins;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * AudioEngine
 * <p>
 * <p>
 * provides audio mixing of up to 4 tracks, based on user view location/angle
 */
public class AudioEngine implements Runnable {
    /**
     * Set false by each frame that finds trackA within 500 ms of the cached duration, and true by
     * every other frame that gets past input extraction.
     */
    public boolean canSyncWithVideo;
    /**
     * Duration of the first file in milliseconds; -1 means unknown, which disables the end-of-file
     * checks.
     */
    private long cachedDuration = -1;
    private SELogUtil log = new SELogUtil(AudioEngine.class);
    private volatile List<MediaExtractor> mediaExtractors = new ArrayList<>();
    /**
     * Milliseconds for waitPlay to keep the track paused before the next frame; reset to 0 once
     * served.
     */
    private volatile int audioDelay  ;
    /**
     * Starts true, so the loop blocks in waitPlay until setPlayback(true) clears it.
     */
    private volatile boolean pause = true;
    /**
     * At most 6 ms of blocking per dequeue call.
     */
    private static final long DEQUEUE_TIMEOUT_US = 6000;
    public volatile boolean playbackIsAvailable ;
    public volatile boolean startVideoPlayback  ;
    private volatile float audioAngleHorizontal  , audioAngleVertical  ;
    /**
     * Static, so it counts start attempts across all instances; it is used only in thread names.
     */
    private static int threadIndex;
    private volatile boolean destroy  ;
    public boolean started  ;
    private volatile boolean mDoSeek  ;
    private int initialSeekPosition = 0;
    /**
     * Frames left before unmuting: a positive value counts down once per frame, 0 unmutes, and -1
     * means no unmute is pending.
     */
    private volatile int mDoUnmute = -1;
    /**
     * Pending seek target in microseconds, applied by seekExtractor.
     */
    private volatile long mProgress  ;
    /**
     * Presentation time of the most recently queued input sample, in microseconds; feeds
     * getPosition and sample-time sync.
     */
    private volatile long mPresentationTimeUs  ;
    private BinauralMixer binauralMixer;
    // Mediacodec Building block's
    private volatile List<MediaCodec> mediaCodecs = new ArrayList<>();
    private volatile AudioTrack audioTrack  ;
    /**
     * Decoded PCM per track index for the current frame; the mixer empties it after each mix.
     */
    private SparseArray<byte[]> audioChunks;  // key val
    /**
     * Filled only below API 21, where buffers come from the cached arrays instead of
     * getInputBuffer/getOutputBuffer.
     */
    private SparseArray<ByteBuffer[]> codecInputBuffers = new SparseArray<>();
    private SparseArray<ByteBuffer[]> codecOutputBuffers = new SparseArray<>();
    /**
     * Reused by every dequeueOutputBuffer call, so its contents are valid only until the next
     * call.
     */
    private MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private boolean sawInputEOS, sawOutputEOS, seekBackNextLoop;
    /**
     * Static, so starting any instance interrupts the thread last started by any instance.
     */
    private static Thread thread  ;
    /**
     * Keeps destroy from releasing extractors and codecs while the playback thread is using them.
     */
    private final Object extractorLock = new Object();
    // AudioMixer build vars
    private boolean preWarming = true;
    public boolean warmupHit = false;
    private int lastVolume = 1;
    /**
     * Frames since a decoder last produced non-empty output; playback stops at 1000.
     */
    private int noOutputCounter;
    /**
     * Output buffers decoded so far for track indices 0–3; used to pull lagging tracks up to the
     * leading one.
     */
    private int[] decodeCount = {0,0,0,0};

    private final String tag;
    private final ArrayList<String> audioFiles;
    /**
     * Holds a setDataSource failure so initForPlayBack can throw it from start instead of from the
     * constructor.
     */
    public Exception constructorError;

    public AudioEngine(Context context, ArrayList<String> audioFiles, String tag) {
        this.audioFiles = audioFiles;
        this.tag=tag;
        MediaExtractor m = null;
        try {
            for (int i = 0; i < audioFiles.size(); i++) {
                m = new MediaExtractor();
                m.setDataSource(audioFiles.get(i));
                mediaExtractors.add(m);
            }
        } catch (IOException e) {
            // The extractor that failed was never added to the list.
            if (m != null) {
                m.release();
            }
            // Every extractor opened before the failure is released and the list emptied.
            for (MediaExtractor created : mediaExtractors) {
                created.release();
            }
            mediaExtractors.clear();
            constructorError=new Exception("setDataSource failed", e);
        }
        // The duration comes from the first file only, parsed from the metadata string as
        // milliseconds; any failure leaves cachedDuration at -1.
        if (context!=null){
            MediaMetadataRetriever retriever = null;
            try {
                Uri uri = Uri.parse(audioFiles.get(0));
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(context.getApplicationContext(), uri);
                cachedDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch(Exception e){
                e.printStackTrace();
            } finally {
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Create an AudioEngine with an initialSeek
     *
     * @param audioFiles
     * @param seekTo
     */
    public AudioEngine(Context context, ArrayList<String> audioFiles, int seekTo) {
        // Tags the thread name with a random UUID; initialSeekPosition is in milliseconds and is
        // consumed by the first frame.
        this(context, audioFiles, UUID.randomUUID().toString());
        this.initialSeekPosition = seekTo;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // playback() clears playbackIsAvailable when its loop ends, so this loop exits after one
        // pass unless the flag is set again. While startVideoPlayback is false, it keeps polling.
        while (playbackIsAvailable) {
                if (startVideoPlayback) {
                    try {
                        this.playback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    public void start() throws Exception {
        start(true);
    }

    public void start(boolean enablePrewarm) throws Exception {
        // A call after a successful start returns immediately; if initForPlayBack throws, started
        // stays false.
        if (started) {
            return;
        }
        threadIndex++;

        if (initForPlayBack()) {
            playbackIsAvailable = true;
            this.startVideoPlayback = true;
            // thread is static, so this interrupts any previous engine's thread; its playback loop
            // checks the interrupt flag.
            if  (thread!=null) {
                thread.interrupt();
            }
            thread = new Thread(this);
            thread.setName(threadIndex + "AudioEngine" + tag);

            thread.start();
            // Pre-warming runs only on API 28 and above and blocks the caller for about 1.2 s.
            if (enablePrewarm) {
                if (Build.VERSION.SDK_INT >= 28) {
                    preWarmAudioBlocking();
                }
            }
            // Leaves the engine paused. mDoUnmute = 1 schedules an unmute on a later frame unless
            // a seek resets the countdown first.
            setPlayback(false, false);
            mDoUnmute = 1;
            warmupHit = true;
        }
        started = true;
    }

    private void preWarmAudioBlocking() throws InterruptedException {
        // Unpauses with preWarming set, so the loop decodes muted without blocking for 1.2 s.
        // seekBackNextLoop then makes the loop rewind to 0 and pause itself.
        setPlayback(true, true);
        mute();
        Thread.sleep(1200);
        seekBackNextLoop = true;
    }

    /**
     * Initializes back-end audio playback
     * Do this once to create a playback loop that can be toggled on/off
     *
     * @return
     * @throws Exception
     */
    private boolean initForPlayBack() throws Exception {
        // if the extractors could not open the files, rethrow that error
        if (constructorError != null)
            throw constructorError;

        // Each extractor's track 0 gets its own decoder, but the AudioTrack is configured from the
        // first file's sample rate and channel count only.
        MediaFormat mediaFormat;
        int sampleRate;
        int numChannels;
        ArrayList<MediaFormat> mediaFormats = new ArrayList<>();
        try {
            for (int i = 0; i < mediaExtractors.size(); i++) {
                mediaFormat = mediaExtractors.get(i).getTrackFormat(0);
                MediaCodec mediaCodec = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
                // No output surface is given, so decoded PCM is read back from the output buffers.
                mediaCodec.configure(mediaFormat, null, null, 0);
                mediaCodec.start();
                mediaFormats.add(mediaFormat);
                mediaCodecs.add(mediaCodec);

                if (Build.VERSION.SDK_INT < 21) {
                    codecInputBuffers.append(i, mediaCodec.getInputBuffers());
                    codecOutputBuffers.append(i, mediaCodec.getOutputBuffers());
                }
            }
            mediaFormat = mediaFormats.get(0);
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            numChannels = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        } catch (Exception e) {
            // Codecs started so far are stopped and released, and the cause is wrapped in an
            // exception carrying ERROR_CODE_48.
            releaseCodecs();
            mediaCodecs.clear();
            throw new Exception(ErrorCode_Plugins.ERROR_CODE_48.toString(), e);
        }


        // A track from an earlier init is stopped and flushed before being replaced.
        if (audioTrack != null) {
            //now stop the current one
            try {
                audioTrack.stop();
                audioTrack.flush();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        audioTrack = null;

        // A channel count of 1 maps to mono and any other count to stereo; the buffer size is the
        // platform minimum for 16-bit PCM.
        int track_channel_config = numChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, track_channel_config, AudioFormat.ENCODING_PCM_16BIT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
            audioAttributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MOVIE);
            AudioFormat.Builder formatBuilder = new AudioFormat.Builder();
            formatBuilder.setSampleRate(sampleRate);
            formatBuilder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);
            formatBuilder.setChannelMask(track_channel_config);
            audioTrack = new AudioTrack(audioAttributesBuilder.build(), formatBuilder.build(), bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        } else {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, track_channel_config, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        }

        audioTrack.play();

        // call select track to cause crash early if needed
        for (MediaExtractor mediaExtractor : mediaExtractors) {
            // An extractor must have a track selected before readSampleData returns samples.
            mediaExtractor.selectTrack(0);
        }
        playbackIsAvailable = true;
        return true;
    }


    /**
     * Runs at the start of each playback() call, giving it a fresh chunk map and mixer seeded with
     * the latest angles.
     */
    private void initGlobals() {
        sawInputEOS = false;
        sawOutputEOS = false;
        audioChunks = new SparseArray<>();
        binauralMixer  = new BinauralMixer(0);
        binauralMixer.updateTrackSelection(audioAngleHorizontal, audioAngleVertical);
    }


    /**
     * Core loop for decoding and mixing audio
     */
    private void playback() {
        initGlobals();
        // stop at end of output, after too many frames without output, or when interrupted
        while (!sawOutputEOS && noOutputCounter < 1000 && !Thread.currentThread().isInterrupted()) {
            if (!this.preWarming)
                this.waitPlay();
            if (this.destroy) {
                break;
            }
            synchronized (extractorLock) {
                // destroy is checked again after taking extractorLock, because destroy() releases
                // extractors and codecs under that lock. Without this check, a frame could run on
                // released objects.
                if (this.destroy) {
                    break;
                }
                handlePlaybackFrame();

                // Set by pre-warming: rewinds to 0 without an extra mute and pauses playback once
                // the current frame is done.
                if (seekBackNextLoop){
                    seekBackNextLoop = false;
                    seekTo(0, false);
                    setPlayback(false);
                }
            }
        }
        playbackIsAvailable = false;
    }

    private void handlePlaybackFrame() {
        noOutputCounter++;

        // initialSeekPosition is in milliseconds, so 5000 becomes mProgress 5,000,000 µs; it is
        // then cleared so it applies once.
        if (initialSeekPosition > 0) {
            mProgress = initialSeekPosition * 1000L;
            seekExtractor();
            initialSeekPosition = 0;
        }
        if (this.mDoSeek) {
            seekExtractor();
        }

        // Countdown example: a seek sets 20, which reaches 0 over twenty frames; the next frame
        // unmutes and leaves -1.
        if (mDoUnmute == 0) {
            unmute();
            mDoUnmute--;
        } else if (mDoUnmute > 0) {
            mDoUnmute--;
        }

        // Extract samples from extractor into input buffers
        if (!sawInputEOS) {
            synchronized (extractorLock) {
                // Feeds one sample to each track that has no pending decoded chunk; a true result
                // from either helper marks the end of input.
                sawInputEOS = this.extractAudioFromActive(audioChunks, binauralMixer.trackA, binauralMixer.trackB);
                sawInputEOS = sawInputEOS || this.extractAudioFromInActive(audioChunks, binauralMixer.unusedTracks);

                // Sample times are in microseconds; only trackA's is compared with the cached
                // duration.
                long t1 = mediaExtractors.get(binauralMixer.trackA).getSampleTime();
                long t2 = mediaExtractors.get(binauralMixer.trackB).getSampleTime();

                // Example: duration 60000 ms and t1 59,700,000 µs leave 300 ms, which is under
                // 500. The frame then returns here without syncing, advancing or decoding.
                if (cachedDuration!=-1 && cachedDuration - (t1 / 1000) < 500) {
                    canSyncWithVideo = false;
                    return;
                }

                canSyncWithVideo=true;

                // Only sync here, as we extract on all tracks just once per loop now
                syncTracks(t1 != t2, audioChunks);
                // Inactive tracks always advance; the active pair advances only while input has
                // not ended.
                for (Integer channel : binauralMixer.unusedTracks) {
                    mediaExtractors.get(channel).advance();
                }

                if (!sawInputEOS) {
                    mediaExtractors.get(binauralMixer.trackA).advance();
                    mediaExtractors.get(binauralMixer.trackB).advance();
                }

            }
        }

        // consume decoded samples for both channels
        for (int i = 0; i < 10; i++) {
            // Up to 10 tries per active track, each waiting up to 6 ms, until a chunk appears or
            // end of stream is reported.
            sawOutputEOS = this.decodeAudio(audioChunks, binauralMixer.trackA);
            if (sawOutputEOS || audioChunks.get(binauralMixer.trackA) != null) {
                break;
            }
        }
        for (int i = 0; i < 10; i++) {
            sawOutputEOS = sawOutputEOS || this.decodeAudio(audioChunks, binauralMixer.trackB);
            if (sawOutputEOS || audioChunks.get(binauralMixer.trackB) != null) {
                break;
            }
        }
        this.decodeAudioInactive(audioChunks, binauralMixer.unusedTracks);

        // mixAudio and write to audio track for playback
        if (audioChunks.size()>=2) {
            // Mixing needs at least two chunks. The angles are handed over after mixing, so they
            // take effect in the next frame's mix.
            binauralMixer.mixAudio(audioChunks, audioTrack);
            binauralMixer.updateTrackSelection(this.audioAngleHorizontal, audioAngleVertical);
        }
    }

    private void syncTracks(boolean timeSync, SparseArray audioChunks){
        // When the active pair's read positions differ, extractors are first realigned to the last
        // queued presentation time; decode-count sync runs every frame regardless.
        if(timeSync){
            syncBySampleTime(mPresentationTimeUs);
        }

        syncByDecodeCount(audioChunks);

    }

    private void syncByDecodeCount(SparseArray<byte[]> audioChunks){
        int value = getTargetDecodeCount();
        //do all tracks to sync to target
        for (int i = 0; i < audioChunks.size()-1; i++) {
            // Decodes each lagging track until it reaches the leading count. It stops early on end
            // of stream or when a call yields no new buffer, so an idle decoder cannot hold the
            // loop.
            while (decodeCount[i] < value) {
                int before = decodeCount[i];
                if (decodeAudio(audioChunks, i) || decodeCount[i] == before) {
                    break;
                }
            }
        }
    }

    private int getTargetDecodeCount(){
        // Largest decode count, e.g. {3, 5, 4, 0} gives 5.
        int output=0;
        for(int i:decodeCount){
            if (output<i)
                output=i;
        }
        return output;
    }

    private boolean extractAudioFromActive(SparseArray<byte[]> audioChunks,  Integer ...channels){
        // status is overwritten for each channel fed, so the result reflects the last channel
        // extracted.
        boolean status = false;
        for (Integer channel:channels) {
            if (audioChunks.get(channel)==null) {
                status = this.extractAudio(channel, true);
            }
        }
        return status;
    }

    private boolean extractAudioFromInActive(SparseArray<byte[]> audioChunks, ArrayList<Integer> unusedTracks){
        boolean status = false;
        for (Integer channel:unusedTracks) {
            if (audioChunks.get(channel)==null) {
                status= this.extractAudio(channel, true);
            }
        }
        return status;
    }


    private void syncBySampleTime(long target){
        boolean syncDone=false;
        int pass = 0;
        // first pass seeks back any extractor ahead of target, later passes advance those behind
        while (!syncDone && pass < 5) {
            if (pass == 0) {
                for (MediaExtractor m : mediaExtractors) {
                    if (m.getSampleTime() > target)
                        m.seekTo(target, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
            } else {
                syncDone=true;
                for (MediaExtractor m : mediaExtractors) {
                    if (m.getSampleTime() < target) {
                        m.advance();
                        syncDone=false;
                    }
                }
            }
            pass++;
        }
    }

    private void seekExtractor() {
        // Mutes and schedules an unmute about 20 frames later to cover the jump.
        // mPresentationTimeUs ends as the last extractor's post-seek sample time.
        mDoUnmute = 20;

        for (MediaExtractor mediaExtractor : mediaExtractors) {
            mediaExtractor.seekTo(mProgress, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            mPresentationTimeUs = mediaExtractor.getSampleTime();
        }
        mute();
        mDoSeek = false;
    }


    public void mute() {
        // lastVolume backs isMuted; setVolume exists from API 21, and older releases use
        // setStereoVolume.
        lastVolume = 0;
        if (Build.VERSION.SDK_INT >= 21) {
            audioTrack.setVolume(0);
        } else {
            audioTrack.setStereoVolume(0, 0);
        }

    }

    public void unmute() {
        lastVolume = 1;
        if (Build.VERSION.SDK_INT >= 21) {
            audioTrack.setVolume(1);
        } else {
            audioTrack.setStereoVolume(1, 1);
        }
    }


    private boolean decodeAudioInactive(SparseArray<byte[]> audioChunks, ArrayList<Integer> unusedTracks){
        boolean extractionSuccess=false;
        // Once any inactive channel reports end of stream, later channels skip decoding in this
        // call; handlePlaybackFrame ignores the result.
        for (Integer channel:unusedTracks) {
            for (int i = 0; i < 10; i++) {
                if (extractionSuccess || this.decodeAudio(audioChunks, channel)) {
                    extractionSuccess = true;
                } else {
                    extractionSuccess=false;
                }
                if (extractionSuccess || audioChunks.get(channel) != null) {
                    break;
                }
            }
        }
        return extractionSuccess;
    }


    private boolean decodeAudio(SparseArray<byte[]> audioChunks, int channel) {
        int index;
        try {
            // A dequeue failure is reported as end of stream, which ends the playback loop.
            index = mediaCodecs.get(channel).dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
        } catch (Exception e) {
            log.e("decodeAudio : dequeueOutputBuffer", e);
            return true;
        }
        if (index >= 0) {
            boolean isEndOfStream = false;
            // Only non-empty output resets the counter that otherwise stops playback after 1000
            // frames.
            if (info.size > 0) {
                noOutputCounter = 0;
            }

            // Codec config buffers carry no PCM; they are returned without being stored or
            // counted.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                mediaCodecs.get(channel).releaseOutputBuffer(index, false);
                return isEndOfStream;
            }

            ByteBuffer buffer;
            if (Build.VERSION.SDK_INT < 21) {
                buffer = codecOutputBuffers.get(channel)[index];
                buffer.clear();
            } else {
                buffer = mediaCodecs.get(channel).getOutputBuffer(index);
                buffer.clear();
            }
            // Copies info.size bytes so the codec buffer can be released at once. append replaces
            // any chunk already stored for this channel.
            byte[] rawData = new byte[info.size];

            buffer.get(rawData);
            audioChunks.append(channel, rawData);
            decodeCount[channel]++;

            // no longer needed, so free it.
            mediaCodecs.get(channel).releaseOutputBuffer(index, false);

            // All decoded frames have been rendered, we can stop playing now
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                isEndOfStream = true;
            }
            return isEndOfStream;
        } else if (Build.VERSION.SDK_INT < 21 && index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Below API 21, the cached output array must be refreshed when the codec reports new
            // buffers.
            codecOutputBuffers.remove(channel);
            codecOutputBuffers.append(channel, mediaCodecs.get(channel).getOutputBuffers());
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The new format is read and ignored; try-again and other negative indices fall
            // through to return false.
            mediaCodecs.get(channel).getOutputFormat();
        }

        return false;
    }


    private boolean extractAudio(int channel, boolean updatePts) {
        // Waits up to 6 ms for an input buffer; if none is available, nothing is queued and false
        // is returned.
        int inputIndex = mediaCodecs.get(channel).dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
        boolean isEndOfStream = false;
        if (inputIndex >= 0) {
            ByteBuffer dstBuf;
            if (Build.VERSION.SDK_INT < 21) {
                dstBuf = codecInputBuffers.get(channel)[inputIndex];
                dstBuf.clear();
            } else {
                dstBuf = mediaCodecs.get(channel).getInputBuffer(inputIndex);
                dstBuf.clear();
            }

            int sampleSize;
            long presentationTimeUs;

            // Reads without advancing; handlePlaybackFrame advances the extractor afterwards.
            sampleSize = mediaExtractors.get(channel).readSampleData(dstBuf, 0);

            // A negative size means there are no more samples, so an empty buffer flagged end of
            // stream is queued with time 0.
            if (sampleSize < 0) {
                sampleSize = 0;
                isEndOfStream = true;
                presentationTimeUs = 0;
            } else {
                presentationTimeUs = mediaExtractors.get(channel).getSampleTime();
            }

            mediaCodecs.get(channel).queueInputBuffer(inputIndex, 0, sampleSize, presentationTimeUs, (isEndOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0));

            // The shared presentation time follows the last queued sample, including 0 at end of
            // stream.
            if (updatePts)
                mPresentationTimeUs = presentationTimeUs;
            return isEndOfStream;
        }
        return false;
    }

    /**
     * if audio delay has been set, wait and reset the delay to 0.
     */
    private synchronized void waitPlay() {
        // Pauses the track for up to audioDelay ms, since a notify can wake it earlier, then
        // resumes and clears the delay.
        if (audioDelay > 0) {
            try {
                audioTrack.pause();
                this.wait(audioDelay);
                audioTrack.play();
                audioDelay = 0;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Loops on pause to cope with spurious wakeups; setPlayback and destroy notify this
        // monitor.
        while (this.pause) {
            try {
                this.wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private synchronized void syncNotify() {
        this.notify();
    }

    public long getPosition() {
        // Last queued presentation time in ms minus 200, e.g. 10,000,000 µs gives 9800 ms.
        return (this.mPresentationTimeUs / 1000) - 200;
    }


    /**
     * Seek to the position in milliseconds
     */
    public void seekTo(int position, boolean mute) {
        // With a known duration, targets within the last second are clamped: duration 60000 ms and
        // position 59500 become 59000.
        if (cachedDuration!=-1 && cachedDuration - position < 1000){
            position = (int) (cachedDuration - 1000);
        }

        mProgress = position * 1000L;
        // The playback thread applies the seek on its next frame.
        this.mDoSeek = true;
        if (mute)
            mute();
    }

    public void setPlayback(boolean b, boolean preWarming) {
        try {
            // pause and preWarming are set before notify, so a thread woken in waitPlay sees the
            // new values.
            this.pause = !b;
            this.preWarming = preWarming;
            this.syncNotify();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (b) {
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                // force from stopped to flushed
                audioTrack.write(new byte[0], 0, 0);
                audioTrack.play();
            }
        } else {
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED) {
                audioTrack.pause();
            }
        }
    }

    public void setPlayback(boolean b) {
        setPlayback(b, false);
    }

    public void delay(int delay) {
        // Read by waitPlay before the next frame.
        this.audioDelay = delay;
    }

    public boolean isPlaying() {
        return !pause;
    }

    public void setAudioAngle(float angle, float angle2) {
        this.audioAngleHorizontal = (float) ((-angle + 100 * Math.PI) % (2d * Math.PI));
        this.audioAngleVertical = angle2;
        // The effective horizontal angle is −angle, plus 2π when negative: π/2 gives 3π/2 and −1
        // gives 1. A negative vertical angle likewise gets 2π added, so −0.5 gives about 5.78.
        float horizontal = -angle;
        if (horizontal < 0) {
            horizontal = (float) (horizontal + 2d * Math.PI);
        }
        audioAngleHorizontal = horizontal;
        if (angle2 < 0) audioAngleVertical = (float) (angle2 + (2d * Math.PI));
    }

    public void destroy() {
        // Clears the loop flags and pause, then notifies, so a thread blocked in waitPlay wakes
        // and leaves at the destroy check.
        playbackIsAvailable = false;
        destroy = true;
        started = false;
        pause = false;
        this.syncNotify();

        // Releasing under extractorLock keeps this from overlapping a frame in progress.
        synchronized (extractorLock) {
            for (MediaExtractor mediaExtractor : mediaExtractors) {
               mediaExtractor.release();
            }

            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }

            releaseCodecs();
        }
    }

    private void releaseCodecs() {
        // IllegalStateException is ignored so that a codec in a bad state does not stop the rest
        // from being released.
        for (MediaCodec mediaCodec : mediaCodecs) {
            try {
                mediaCodec.stop();
                mediaCodec.release();
            } catch (IllegalStateException e) {
            }
        }
    }

    public boolean isMuted() {
        return lastVolume == 0;
    }

    /**
     * Convenience method for checking if AudioEngine is working correctly or not,
     * this will initiate it, start playback, then stop and destroy it and return.
     *
     * @param context
     * @param audioSources
     * @throws Exception
     */
    public static void validateSyncronous(Context context, @Nullable ArrayList<String> audioSources) throws Exception {
        // destroy runs even when start throws, so this check only reports whether start succeeds.
        if (audioSources == null) throw new NullPointerException();
        AudioEngine aE = new AudioEngine(context, audioSources, UUID.randomUUID().toString());
        try {
            aE.start();
        } finally {
            aE.destroy();
        }
    }


}
