/*
 * Wraps a single BasePlayer so that Unity, or any caller, can drive video playback from its own
 * thread. Public calls either queue a Message to a private HandlerThread, where handleMessage
 * applies it to the player in arrival order, or act directly on the calling thread (quality,
 * looping, position, duration and listener queries). A prepare builds a LOCAL or STREAMING player
 * from a PlayerData snapshot and sets the initialized flag. Until then, most queued commands are
 * dropped. A release sets setForDestroy, and other messages are pushed behind the pending release
 * until it resets the flags. Player events come back through a Listener, which by default forwards
 * them to Unity as comma-separated strings.
 */
package com.altalin.audiovideo;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.util.Util;
import com.altalin.audiovideo.enums.AudioType;
import com.altalin.audiovideo.enums.PlayerType;
import com.altalin.audiovideo.models.AudioAngleData;
import com.altalin.audiovideo.models.PlayerData;
import com.altalin.audiovideo.players.BasePlayer;
import com.altalin.audiovideo.players.ContentPlayer;
import com.altalin.audiovideo.utils.ExtractorPlayer;
import com.altalin.models.HardcodedDeviceVideoCapabilities;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controller for a Player instance. Exposes playback control functions to Unity.
 */
public class SedPlayer implements Handler.Callback {
    /**
     * Message codes carried in msg.what and dispatched by handleMessage on the handler thread.
     */
    public static final int HANDLE_PREPARE = 0;
    public static final int HANDLE_RELEASE = 1;
    public static final int HANDLE_PLAYBACK_CHANGE = 2;
    public static final int HANDLE_SEEK = 3;
    public static final int HANDLE_AUDIO_ANGLE = 4;
    public static final int HANDLE_RECOVER = 5;

    public static final int STATE_PREPARED = 0;
    public static final int STATE_PLAYBACK_ERROR = 5;
    public static final int STATE_PLAYBACK_COMPLETE = 6;
    public static final int STATE_PLAYBACK_STOPPED = 7;
    public static final int STATE_BUFFER_STARTED = 8;
    public static final int STATE_BUFFER_ENDED = 9;
    public static final int STATE_PREPARING = 10;
    public static final int STATE_PLAYBACK_IDLE = 11;

    // Playback Event Constants
    public static final int STATE_PLAYBACK_STARTED = 2;
    public static final int STATE_PLAYBACK_PAUSED = 3;
    /**
     * RESUMED, PAUSED and STOPPED also serve as the msg.obj payload of HANDLE_PLAYBACK_CHANGE,
     * which handlePlaybackEvent maps to start, pause or stop-and-release.
     */
    public static final int STATE_PLAYBACK_RESUMED = 4;

    private final String TAG = "SedPlayer";
    private Context mContext;
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call made by the default
     * listener.
     */
    private String eventMessageId;
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * Set only after a prepare completes without IOException, and cleared by handleRelease; read
     * from both the caller and handler threads.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * True from the first release() call until handleRelease runs, so that only one HANDLE_RELEASE
     * is queued at a time.
     */
    private AtomicBoolean setForDestroy = new AtomicBoolean(false);
    private BasePlayer mPlayer;
    private PlayerType playerType;
    private AudioType audioType;
    private String video;
    private ArrayList<String> audioList;
    private Listener mListener;
    /**
     * Static and shared by every instance; it is replaced once per process by the wrapped form
     * built in initPlayer.
     */
    public static String userAgent = "com.altalin.audiovideo";
    private static boolean userAgentWrapped;
    private Surface surface;

    public SedPlayer(Context context) {
        // The default listener turns callbacks into Unity messages. For example, a size change of
        // 1920x1080 at 5000000 bps becomes "1920,1080,5000000", and a state change becomes
        // "true,3"-style text.
        mListener = new Listener() {
            @Override
            public void onStreamError(Exception e) {
                String error = e.getMessage();
                UnityPlayer.UnitySendMessage(eventMessageId, "onPlayerErrorMessage", error != null ? error : "Not specified");
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                String state = playWhenReady + "," + playbackState;
                UnityPlayer.UnitySendMessage(eventMessageId, "onPlayerStateChangedMessage", state);
            }

            @Override
            public void onPlayerError(Exception playbackError) {
                String error = SedPlayer.parseError(playbackError);
                // Walks the cause chain so that a socket timeout or an unknown host anywhere
                // inside the exception gets a "NETWORK_SLOW:" prefix, which lets Unity tell
                // network trouble apart from other failures.
                if (isNetworkOrBandwidthError(playbackError)) {
                    UnityPlayer.UnitySendMessage(eventMessageId, "onPlayerErrorMessage", "NETWORK_SLOW:" + error);

                } else {
                    UnityPlayer.UnitySendMessage(eventMessageId, "onPlayerErrorMessage", error);
                }
            }

            @Override
            public void onPlayerSizeChanged(int width, int height, int bitrate) {
                String size = String.format("%s,%s,%s", width, height, bitrate);
                Log.d(TAG, "onVideoSizeChanged : " + size);
                UnityPlayer.UnitySendMessage(eventMessageId, "onPlayerVideoSizeChangedMessage", size);
            }

        };
        mContext = context;
        // Starts the handler thread inside the constructor, so every instance owns a live thread
        // until destroy() quits it.
        initPlayer();
    }

    /**
     * Constructor. Creates a new player on a HandlerThread using a custom Handler.Callback
     *
     * @param playerType String representation of {@link PlayerType} value.
     * @param audioType  String representation of {@link AudioType} value.
     */
    @Deprecated
    public SedPlayer(Context context, String playerType, String audioType) {
        this(context);
        setPlayerType(playerType);
        setAudioType(audioType);
    }

    /**
     * The listener is set last, which replaces the Unity-forwarding default. It must be set before
     * a prepare, because handlePrepare adds mListener to the new player at that moment.
     */
    @Deprecated
    public SedPlayer(Context context, PlayerType playerType, AudioType audioType, Listener listener) {
        this(context);
        setAudioType(audioType);
        setPlayerType(playerType);
        setListener(listener);
    }

    /**
     * Runs on the calling thread and requires a prepared player with mapped track info. An index
     * of -1 removes overrides and lets the selector choose freely. Any other index pins track
     * index of group 0 on renderer 0, matching the first number of each entry from
     * getQualityOptions.
     */
    public void setStreamingQuality(int index) {
        DefaultTrackSelector trackSelector = mPlayer.getTrackSelector();
        DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();
        if (index == -1) {
            parametersBuilder.clearSelectionOverrides();
        } else {
            parametersBuilder.setSelectionOverride(0, mPlayer.getTrackSelector().getCurrentMappedTrackInfo().getTrackGroups(0), new DefaultTrackSelector.SelectionOverride(0, index));
        }
        trackSelector.setParameters(parametersBuilder);
    }

    /**
     * Returns one "index,width,height,bitrate;" entry per allowed track of renderer 0. For
     * example, "0,1920,1080,5000000;1,1280,720,2500000;". The index is the position inside its own
     * group, and an empty string means no track info yet.
     */
    public String getQualityOptions() {
        DefaultTrackSelector trackSelector = mPlayer.getTrackSelector();
        MappingTrackSelector.MappedTrackInfo currentMappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (currentMappedTrackInfo == null) {
            return "";
        } else {
            TrackGroupArray trackGroups = currentMappedTrackInfo.getTrackGroups(0);
            HardcodedDeviceVideoCapabilities hardcodedDeviceVideoCapabilities = HardcodedDeviceVideoCapabilities.getHardcodedVideoCapabilities(Build.MODEL);
            int maxWidth = Integer.MAX_VALUE;
            int maxHeight = Integer.MAX_VALUE;
            Pair<Integer, Integer> maxSupportedResolution;
            // When the device model has a known capability entry with a non-null resolution pair,
            // that pair caps both dimensions. Otherwise every track passes the filter.
            if (hardcodedDeviceVideoCapabilities != null && (maxSupportedResolution = hardcodedDeviceVideoCapabilities.getMaxResolutionPair(true)) != null) {
                maxWidth = maxSupportedResolution.first;
                maxHeight = maxSupportedResolution.second;
            }

            String result = "";
            for (int i = 0; i < trackGroups.length; i++) {
                TrackGroup trackGroup = trackGroups.get(i);
                for (int j = 0; j < trackGroup.length; j++) {
                    Format format = trackGroup.getFormat(j);
                    boolean supported = format.width <= maxWidth && format.height <= maxHeight;
                    if (supported) {  // Only show options within the device's maximum supported resolution.
                        result += j + "," + format.width + "," + format.height + "," + format.bitrate + ";";
                    }
                }
            }

            return result;
        }
    }

    /**
     * Prepares instance on a handler thread using a custom Handler.Callback
     */
    private void initPlayer() {
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper(), this);
        // The static flag makes the user-agent wrapping happen once per process, so later
        // instances don't wrap an already-wrapped string again.
        if (!userAgentWrapped) {
            userAgent = Util.getUserAgent(mContext, userAgent);
            userAgentWrapped = true;
        }
    }

    /**
     * Handle player tasks on the player's own thread.
     *
     * @param msg Message containing info regarding the task at hand.
     * @return Always false.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // While a release is pending, any other message is copied and sent to the back of the
        // queue. It runs after HANDLE_RELEASE has reset the flags, and is then dropped unless it
        // is a prepare.
        if (setForDestroy.get() && msg.what != HANDLE_RELEASE && handlerThread.isAlive()) {
            Message.obtain(msg).sendToTarget();
            return false;
        }
        // Until a prepare has succeeded, only HANDLE_PREPARE and HANDLE_RELEASE get through and
        // every other message is dropped. A dropped HANDLE_RECOVER never calls its ResultListener.
        if (!initialized.get() || mPlayer == null) {
            if (msg.what == HANDLE_PREPARE || msg.what == HANDLE_RELEASE) {
            } else {
                Log.d(TAG, "Player not initialized, so event is being dropped");
                return false;
            }
        }

        switch (msg.what) {
            case HANDLE_PREPARE:
                handlePrepare((PlayerData) msg.obj);
                break;
            case HANDLE_RELEASE:
                handleRelease();
                break;
            case HANDLE_PLAYBACK_CHANGE:
                handlePlaybackEvent((int) msg.obj);
                break;
            case HANDLE_SEEK:
                handleSeek((int) msg.obj);
                break;
            case HANDLE_AUDIO_ANGLE:
                AudioAngleData audioAngle = (AudioAngleData) msg.obj;
                mPlayer.setAudioAngle(audioAngle.getHorizontal(), audioAngle.getVertical());
                break;
            case HANDLE_RECOVER:
                // arg1 carries the playWhenReady boolean as 1 or 0, and msg.obj carries the
                // callback. See tryRecover.
                handleRecover(msg.arg1 == 1, (ResultListener) msg.obj);
                break;
        }

        return false;
    }

    /**
     * STOPPED stops and then releases the underlying player, but mPlayer and initialized are left
     * untouched here. Only handleRelease or a new prepare replaces them.
     */
    private void handlePlaybackEvent(int msg) {
        switch (msg) {
            case STATE_PLAYBACK_RESUMED:
                mPlayer.start(true);
                break;
            case STATE_PLAYBACK_PAUSED:
                mPlayer.pause(true);
                break;
            case STATE_PLAYBACK_STOPPED:
                mPlayer.stop();
                mPlayer.release();
                break;
        }
    }

    public boolean isInitialized() {
        // Reports false as soon as release() is requested, even before the handler thread has
        // actually released the player.
        return initialized.get() && !setForDestroy.get();
    }

    /**
     * Set the Player type using string representation
     *
     * @param playerType String representation of {@link PlayerType} value.
     */
    private void setPlayerType(String playerType) {
        // The name is upper-cased before lookup, so "local" and "LOCAL" match the same constant.
        // Any unknown name throws IllegalArgumentException from valueOf.
        setPlayerType(PlayerType.valueOf(playerType.toUpperCase()));
    }

    /**
     * Set the audio type
     *
     * @param audioType The {@link AudioType} to use.
     */
    public void setAudioType(AudioType audioType) {
        this.audioType = audioType;
    }

    /**
     * Set the player type
     *
     * @param playerType The {@link PlayerType} to use.
     */
    public void setPlayerType(PlayerType playerType) {
        this.playerType = playerType;
    }

    /**
     * Set the audio using string representation
     *
     * @param audioType String representation of {@link AudioType} value.
     */
    public void setAudioType(String audioType) {
        setAudioType(AudioType.valueOf(audioType.toUpperCase()));
    }

    public boolean hasSurface() {
        return mPlayer != null && mPlayer.hasSurface();
    }

    /**
     * The ResultListener is called back on the handler thread. It is never called if the message
     * is dropped because no prepare has succeeded.
     */
    public void tryRecover(boolean playWhenReady, ResultListener listener) {
        Message.obtain(handler, HANDLE_RECOVER, playWhenReady ? 1 : 0, 0, listener).sendToTarget();
    }

    public void setAudioAngle(float horizontal, float vertical) {
        Message.obtain(handler, HANDLE_AUDIO_ANGLE, new AudioAngleData(horizontal, vertical)).sendToTarget();
    }

    /**
     * Set the player surface
     *
     * @param mSurface The {@link Surface} to attach to the player.
     */
    public void setSurface(Surface mSurface) {
        this.surface = mSurface;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Only the video URL is replaced. Any audio list from an earlier call stays and is used by the
     * next prepare.
     */
    public void setDataSource(String videoUrl) {
        this.video = videoUrl;
    }

    /**
     * Set the video and audio for the native player to load when preparing.
     *
     * @param videoUrl  URL of the video to load.
     * @param audioUrls URLs of the audio to load.
     */
    public void setDataSource(String videoUrl, String... audioUrls) {
        Log.d(TAG, "setDataSource : external audio");
        Log.d(TAG, "setDataSource : " + videoUrl);
        this.video = videoUrl;
        ArrayList<String> urls = new ArrayList<>();
        for (String audioUrl : audioUrls) {
            Log.d(TAG, "setDataSource : audio=" + audioUrl);
            urls.add(audioUrl);
        }
        // The varargs are copied into a fresh list, while the ArrayList overload below stores the
        // caller's list itself.
        this.audioList = urls;
    }

    /**
     * Set the video and audio for the native player to load when preparing.
     *
     * @param videoUrl  URL of the video to load.
     * @param audioUrls URLs of the audio to load.
     */
    public void setDataSource(String videoUrl, ArrayList<String> audioUrls) {
        Log.d(TAG, "setDataSource : external audio");
        this.video = videoUrl;
        this.audioList = audioUrls;
    }

    @Deprecated
    public void prepare() {
        prepareAndRequestVideoData();
    }

    /**
     * Builds a snapshot of the current settings with no extra data and a start time of 0, then
     * queues it. The same object is returned so the caller can keep it for a later
     * prepare(PlayerData).
     */
    public PlayerData prepareAndRequestVideoData() {
        PlayerData playerData = new PlayerData(playerType, audioType, video, surface, audioList, null, 0L);
        Message.obtain(handler, HANDLE_PREPARE, playerData).sendToTarget();
        return playerData;
    }

    /**
     * Copies the snapshot into the fields first, so a later prepareAndRequestVideoData or
     * tryRecover state reflects this data too.
     */
    public void prepare(PlayerData data) {
        playerType = data.getPlayerType();
        audioType = data.getAudioType();
        video = data.getVideoUrl();
        surface = data.getSurface();
        audioList = data.getAudioUrls();
        Message.obtain(handler, HANDLE_PREPARE, data).sendToTarget();
    }

    public void handlePrepare(PlayerData data) {
        AudioType audioType = data.getAudioType();
        PlayerType playerType = data.getPlayerType();
        // Any earlier player is released before it is replaced. Its failures are only printed, so
        // a broken old player cannot block the new prepare.
        if (mPlayer != null) {
            try {
                mPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null player type throws NullPointerException at this switch. Local ambisonic or
        // binaural audio uses ExtractorPlayer, and every other LOCAL or STREAMING case uses
        // ContentPlayer.
        switch (playerType) {
            case LOCAL:
                if (audioType == AudioType.AMBISONIC || audioType == AudioType.BINAURAL) {
                    Log.d(TAG, "Selecting ExtractorPlayer for playback");
                    // The embedded-audio constant is looked up by the AudioType name, so the two
                    // enums must share these constant names or valueOf throws.
                    mPlayer = new ExtractorPlayer(ExtractorPlayer.EmbeddedAudioType.valueOf(audioType.toString()));
                    break;
                }
                mPlayer = new ContentPlayer(mContext, audioType);
                break;
            case STREAMING:
                mPlayer = new ContentPlayer(mContext, audioType);
                break;
        }
        mPlayer.setDataSource(data.getVideoUrl(), data.getAudioUrls());
        mPlayer.setSurface(data.getSurface());
        mPlayer.addListener(mListener);

        try {
            mPlayer.prepare();
            // The start time is a long narrowed to int milliseconds, and values above
            // Integer.MAX_VALUE would wrap.
            mPlayer.seekTo((int) data.getStartTime(), true);
            initialized.set(true);
        } catch (IOException e) {
            // On failure, the error is reported through the current listener and the player is
            // dropped. The mPlayer == null check in handleMessage then drops later commands until
            // a new prepare.
            throwError(e);
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Rebuilds the same player at its current position. A position of -1 means no position is
     * available, and recovery reports false without touching the player.
     */
    private void handleRecover(boolean playWhenReady, ResultListener listener) {
        if (mPlayer == null) {
            listener.onResult(false);
            return;
        }
        try {
            int currentPosition = mPlayer.getCurrentPosition();
            if (currentPosition == -1) {
                listener.onResult(false);
                return;
            }
            mPlayer.release();
            mPlayer.prepare();
            mPlayer.seekTo(currentPosition, true);
            // prepare alone does not pause, so an explicit pause is needed when the caller asked
            // to not resume playback.
            if (!playWhenReady) mPlayer.pause(true);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onResult(false);
            return;
        }

        listener.onResult(true);
    }

    /**
     * Inform controller listener of IOException error on listener
     *
     * @param e The error to report.
     */
    private void throwError(IOException e) {
        if (mListener != null) {
            mListener.onPlayerError(e);
        }
    }

    public void setLooping(boolean looping) {
        mPlayer.setLooping(looping);
    }

    /**
     * Start the native player.
     */
    public void start() {
        Message.obtain(handler, HANDLE_PLAYBACK_CHANGE, STATE_PLAYBACK_RESUMED).sendToTarget();
    }

    /**
     * Pause the native player.
     */
    public void pause() {
        Message.obtain(handler, HANDLE_PLAYBACK_CHANGE, STATE_PLAYBACK_PAUSED).sendToTarget();
    }

    /**
     * Stop the native player.
     */
    public void stop() {
        Message.obtain(handler, HANDLE_PLAYBACK_CHANGE, STATE_PLAYBACK_STOPPED).sendToTarget();
    }

    /**
     * Release the resources for the native player.
     */
    public void release() {
        // getAndSet makes repeated calls queue only one HANDLE_RELEASE until handleRelease clears
        // the flag.
        if (!setForDestroy.getAndSet(true)) {
            Message.obtain(handler, HANDLE_RELEASE).sendToTarget();
        }
    }

    /**
     * Runs even when no player was ever prepared. In that case the exception from the null player
     * is caught and printed, and the flags are still reset.
     */
    public void handleRelease() {
        try {
            mPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        mPlayer = null;
        initialized.set(false);
        setForDestroy.set(false);
    }

    /**
     * Seek to a specific time. Time must be in milliseconds.
     *
     * @param msec Time in milliseconds.
     */
    public void seekTo(int msec) {
        Message.obtain(handler, HANDLE_SEEK, msec).sendToTarget();
    }

    /**
     * Keeps seeks at least 2 s before the end. With a duration of 10000, a seek to 9500 or 12000
     * becomes 8000. With a duration of 1500, a seek to 1800 becomes -500 and is then clamped to 0.
     */
    public void handleSeek(int msec) {
        long playerDuration = getDuration();
        if (msec > playerDuration || playerDuration - msec < 2000 && playerDuration > 2000) {
            msec = (int) (playerDuration - 2000);
        }
        if (msec < 0) {
            msec = 0;
        }
        mPlayer.seekTo(msec, true);
    }

    /**
     * Return the current playing location of the native player. Location is determined by milliseconds passed.
     *
     * @return Milliseconds passed.
     */
    public int getCurrentPosition() {
        // Caps the reported position at the duration. With a duration of 10000 and a player
        // position of 10040, it returns 10000.
        if (mPlayer == null) return -1;
        int duration = (int) getDuration();
        int currentPosition = mPlayer.getCurrentPosition();
        return duration >= currentPosition ? currentPosition : duration;
    }

    /**
     * Return the duration of the loaded video in the native player. Duration is determined by milliseconds passed.
     *
     * @return Milliseconds passed.
     */
    public long getDuration() {
        if (mPlayer == null) return -1;
        return mPlayer.getDuration();
    }

    /**
     * Destroy and clean up the player for a safe unload.
     */
    public void destroy() {
        // release() queues HANDLE_RELEASE first, and quitSafely still lets messages already due,
        // including that release, run before the looper stops.
        release();
        handlerThread.quitSafely();
    }

    /**
     * Check if the video is currently playing.
     */
    public boolean isPlaying() {
        if (mPlayer == null) return false;
        return mPlayer.isPlaying();
    }

    public void setEventMessageId(String eventMessageId) {
        this.eventMessageId = eventMessageId;
    }

    /**
     * Calls the player directly, so it requires a prepared, non-null player.
     */
    public ArrayList<Listener> getListeners() {
        return mPlayer.getListeners();
    }

    public interface Listener {
        void onStreamError(Exception e);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(Exception e);

        void onPlayerSizeChanged(int width, int height, int bitrate);
    }

    /**
     * Callback delivering the result of an asynchronous request such as {@link #tryRecover}.
     */
    public interface ResultListener {
        void onResult(Boolean value);
    }

    /**
     * An ExoPlaybackException with a cause yields "cause message : type", and other exceptions
     * yield their message. If the message is null, the class simple name is used, such as
     * "IOException".
     */
    public static String parseError(Exception e) {
        if (e instanceof ExoPlaybackException) {
            ExoPlaybackException exoError = (ExoPlaybackException) e;
            if (exoError.getCause() != null) {
                return exoError.getCause().getMessage() + " : " + exoError.type;
            }
        }

        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    public static boolean isNetworkOrBandwidthError(Throwable e) {
        // Recursion ends at the first null cause. For example, an ExoPlaybackException wrapping an
        // IOException that wraps an UnknownHostException returns true.
        return e != null && (e instanceof SocketTimeoutException || e instanceof UnknownHostException || isNetworkOrBandwidthError(e.getCause()));
    }

    public static void logSupportedFormats(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // AudioManager.getProperty returns strings, and either one can be null on devices that
        // don't report the value.
        String rate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        String size = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        Log.d("SEDPlayer", "Buffer Size and sample rate : Size :" + size + " & Rate: " + rate);
    }
}
