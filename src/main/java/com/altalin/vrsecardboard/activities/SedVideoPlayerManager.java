/*
 * Plays one piece of 360 video content, either a local download or a streamed link, through a
 * SedPlayer, and drives the buffering and no-internet overlays and analytics around it.
 * onCreateContent reads the Content from the intent, picks a Camera, test-starts an AudioEngine
 * and fills sirenProperties. onStartContentTrigger may force reverse landscape, then schedules the
 * start hits and startContent, and startVideoPlayback prepares the player from saved PlayerData or
 * from fresh data. Player callbacks can arrive on any thread and are re-posted to the UI thread,
 * where they toggle the 2D views in magic-window mode or set volatile flags that the stereo
 * renderer reads. Lifecycle hooks keep lastData's start time current, so a released player can be
 * prepared again at the same position.
 */
package com.altalin.vrsecardboard.activities;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AnyThread;
import androidx.annotation.UiThread;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Callback;
import com.bugsnag.android.MetaData;
import com.bugsnag.android.Report;
import com.google.vr.sdk.base.GvrView;
import com.altalin.NetworkChangeEvent;
import com.altalin.NetworkListeningInterface;
import com.altalin.SELogUtil;
import com.altalin.audiovideo.SedPlayer;
import com.altalin.audiovideo.audio.AudioEngine;
import com.altalin.audiovideo.enums.AudioType;
import com.altalin.audiovideo.enums.PlayerType;
import com.altalin.audiovideo.models.PlayerData;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.managers.StoreManager;
import com.altalin.contentdownloadplugin.models.within.Camera;
import com.altalin.contentdownloadplugin.models.within.Content;
import com.altalin.contentdownloadplugin.models.within.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.VideoFormat;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Audio;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Audios;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;
import com.altalin.contentdownloadplugin.utils.AudioUtil;
import com.altalin.contentdownloadplugin.utils.VideoHelper;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.events.StartMovieEvent;
import com.altalin.vrsecardboard.events.VideoPlaybackErrorEvent;
import com.altalin.vrsecardboard.util.FontUtil;
import com.altalin.vrsecardboard.util.SirenUtil;
import com.altalin.vrsecardboard.util.VRSEUtil;
import com.altalin.vrsecardboard.vr3d.objects.Panel;
import com.altalin.vrsecardboard.vr3d.util.ShaderUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import within.android.siren.SirenApi;

public class SedVideoPlayerManager extends PlayContentBaseManager implements
        GvrView.StereoRenderer,
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        SedPlayer.Listener {

    /**
     * Created in the constructor with this manager as its listener, released in onPause and
     * replayMovie, and destroyed in onDestroyVideo.
     */
    SedPlayer player;
    String userAgent;
    /**
     * Set to true only after prepareProgressBar succeeds on a PREPARED or PLAYBACK_STARTED
     * callback, so a failed attempt is retried on the next such callback; onCreateContent resets
     * it.
     */
    protected boolean progressBarPrepared;
    protected boolean playerNeedsPrepare;
    /**
     * Guards the StartMovieEvent handler so that it calls startContent at most once.
     */
    protected boolean movieHasStarted;
    private boolean videoWasPaused;
    /**
     * Set in onStartContentTrigger; a StartMovieEvent only starts content after this is true.
     */
    private boolean userStartEventTriggered;
    /**
     * Captured in startSeeking and read in stopSeeking, so a scrub restarts the player only if it
     * was playing before.
     */
    private boolean wasPlayerPlayingBeforeSeek;
    static final SELogUtil log = new SELogUtil(SedVideoPlayerManager.class.getSimpleName());
    /**
     * Set in onPause when videoWasPaused (which holds the isPlaying() result) is false.
     */
    private boolean resumePlayerOnResume;
    /**
     * Incremented on each STATE_BUFFER_STARTED callback and reported through
     * numberOfTimesBuffering.
     */
    private int bufferingTotal = 0;
    /**
     * Set by the UI-thread code in showBuffer and hideBuffer and read by updateObjects and
     * drawObjects; volatile makes the writes visible to the rendering code.
     */
    private volatile boolean mShowBuffering = false;
    /**
     * Same pattern as mShowBuffering, for the no-internet panel.
     */
    private volatile boolean mShowInternet = false;
    private boolean firstTime;
    /**
     * Kept from onCreate and used once in startVideoPlayback to rebuild lastData, then nulled so
     * later preparations do not restore the old state again.
     */
    private Bundle savedInstanceStateBundle;
    private float mYaw = 0;
    /**
     * Player position captured in onPause and restored from the bundle in startVideoPlayback;
     * onSaveInstanceState writes it into lastData.
     */
    private long videoLastTime;
    /**
     * Reset to 0 in onCreate and replayMovie, and set to the current position whenever pausePlayer
     * runs.
     */
    private long playerPosition;
    private Content mContent;
    private Camera mCamera;
    private float SAMPLE_RATE = 44800;

    /**
     * Last seek target passed to stopSeeking; stays -1 until the first seek.
     */
    private int mSeekAudioPosition = -1;
    /**
     * Describes what the player was prepared with, so prepare(lastData) can rebuild it at
     * lastData's start time. onPause, onSaveInstanceState and showInternetNotification update that
     * start time, and replayMovie clears the object to force fresh data.
     */
    public PlayerData lastData;
    private TextView mBufferText;
    private Panel mNoInternetPanel;
    private TextView mNoInternetText;
    private Panel mBufferingPanel;
    /**
     * The bufferingNotification view whose text the animator cycles through dots.
     */
    private TextView writer;
    private ValueAnimator mBufferingAnim;
    protected boolean startMovieEventTriggered;
    /**
     * Last angle reported by the orientation listener. It stays 0 until the first callback, and
     * Android reports -1 when the device lies flat.
     */
    public int orientation;
    private OrientationEventListener orientationEventListener;
    /**
     * True only after a STATE_PLAYBACK_IDLE callback and cleared by the other active states; the
     * network-reconnect handler uses it to decide whether to re-prepare.
     */
    public boolean isVideoIdle = false;
    /**
     * Mirrors the last NetworkChangeEvent. The idle handler uses it to choose between the internet
     * notice and the buffering overlay.
     */
    public boolean isNetworkConnected = true;

    @Override
    protected boolean isStreaming() {
        // Streaming is decided purely by content type: only WithinContentLinkV1 counts, and every
        // overlay method depends on this.
        return isLink();
    }

    /**
     * Builds the player and starts orientation tracking. The listener is disabled once content is
     * started in onStartContentTrigger, or in onDestroy.
     */
    SedVideoPlayerManager(Activity activity, boolean playStereo) {
        this.mActivity = activity;
        this.mPlayStereo = playStereo;
        this.player = new SedPlayer(activity);
        this.player.setListener(this);

        // use orientation events to store the current orientation
        orientationEventListener = new OrientationEventListener(activity, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                SedVideoPlayerManager.this.orientation = orientation;
            }
        };
        // Without an orientation sensor the field stays 0, which falls inside the 0–180 range
        // checked in onStartContentTrigger and so forces reverse landscape.
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
    }

    // *********************************** LIFECYCLE  **********************************************
    @Override
    protected boolean onCreate(Bundle savedInstanceState) {
        // If the base setup fails, nothing here is initialised and the caller gets false.
        if (!super.onCreate(savedInstanceState)) {
            return false;
        }
        savedInstanceStateBundle = savedInstanceState;
        log.d("onCreate");
        // Set before any prepare call so that every request made by the player carries this agent.
        player.userAgent = "VrseCardboard";
        // Must be looked up before setupBufferingAnimator, because the animator's update listener
        // writes into this view.
        writer = ((TextView) mActivity.findViewById(R.id.bufferingNotification));
        setupBufferingAnimator();
        playerPosition = 0;
        // The 2D buffering views are only used in magic-window mode, so fonts are applied only
        // there.
        if (!mPlayStereo) {
            FontUtil.applyFont(mActivity.getAssets(), FontUtil.Font.DEFAULT,
                    (TextView) mActivity.findViewById(R.id.bufferingText), writer);
        }
        // The close button first lets this manager's onBackPressed handle the press, and falls
        // back to the activity's back action when that returns false.
        mCardboardView.setOnCloseButtonListener(new Runnable() {
            @Override
            public void run() {
                if (!onBackPressed()) mActivity.onBackPressed();
            }
        });
        // hideBuffer does nothing unless mContent is a link, so the buffering views are only reset
        // for streams.
        hideBuffer();
        setSeekingEnabled(true);
        enableSeekBar();
        return true;
    }

    /**
     * Loops the values 1..4 linearly over 2000 ms. Each value v shows the first v characters of
     * "... ": for example, 1 gives "." and 3 gives "...", while 4 adds the trailing space and
     * looks the same as 3.
     */
    private void setupBufferingAnimator() {
        mBufferingAnim = ValueAnimator.ofInt(1, 4);
        mBufferingAnim.setDuration(2000);
        mBufferingAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int value = (int) animator.getAnimatedValue();
                writer.setText("... ".substring(0, value));
            }
        });
        mBufferingAnim.setInterpolator(new LinearInterpolator());
        mBufferingAnim.setRepeatCount(ValueAnimator.INFINITE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The notice is hidden when connectivity is present but never shown from here; showing it
        // is left to the network and player callbacks.
        if (NetworkListeningInterface.checkConnectivity(mActivity)) {
            hideInternetNotification();
        }

        try {
            // Registration is wrapped so that an EventBus failure, such as registering twice, is
            // only logged.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            log.e("onResume() : " + e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        // general
        EventBus.getDefault().unregister(this);

        // buffering animation
        mBufferingAnim.cancel();

        // remember the position and release the player
        if (player.isInitialized()) {
            // The position is read before release and stored in lastData, so the next
            // prepare(lastData) resumes at this point.
            videoLastTime = player.getCurrentPosition();
            lastData.setStartTime(videoLastTime);
            // videoWasPaused receives isPlaying(), and resumePlayerOnResume is set only when that
            // value is false.
            videoWasPaused = player.isPlaying();
            player.release();
            if (!videoWasPaused) {
                resumePlayerOnResume = true;
            }
        }
        super.onPause();
    }

    @Override
    void onSaveInstanceState(Bundle outState) {
        // Nothing is saved before the player has been prepared. The start time written is the one
        // recorded by the last onPause.
        if (lastData != null) {
            lastData.setStartTime(videoLastTime);
            lastData.serialize(outState);
        }
    }

    @Override
    protected void onDestroy() {
        // The animator is nulled here; showBuffer rebuilds it if buffering is shown again.
        if (mBufferingAnim != null) {
            mBufferingAnim.cancel();
            mBufferingAnim = null;
        }

        super.onDestroy();

        // stop orientation updates
        if (orientationEventListener != null) {
            orientationEventListener.disable();
            orientationEventListener = null;
        }

        try {
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            log.e("onDestroy() : " + e.getMessage());
        }
    }

    @Override
    void onDestroyVideo() {
        if (player != null) {
            player.destroy();
        }
    }

    // **************************************** RENDERER  ***************************************

    @Override
    protected void setupStereoObjects() {
        // GL cannot draw Android views directly, so each TextView is measured unconstrained, laid
        // out at its measured size and rendered into a texture. The panels sit 4 units ahead of
        // the viewer and below centre: the buffering panel at y -0.8 with scale 0.28×0.07, and the
        // internet panel slightly lower at y -0.9 with half the width.
        super.setupStereoObjects();
        // buffering text
        mBufferText = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.buffering_3d, null);
        mBufferText.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mBufferText.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        mBufferText.layout(0, 0, mBufferText.getMeasuredWidth(),
                mBufferText.getMeasuredHeight());
        FontUtil.applyFont(mActivity.getAssets(), FontUtil.Font.DEFAULT, mBufferText);
        mBufferText.setText(mActivity.getString(R.string.buffering));
        mBufferingPanel = new Panel();
        mBufferingPanel.setTranslation(0.0f, -0.8f, -4.0f);
        mBufferingPanel.setScale(0.28f, 0.07f);
        mBufferingPanel.setTexture(ShaderUtils.loadTexture(mBufferText));

        //internet text

        mNoInternetText = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.internet_notification, null);
        FontUtil.applyFont(mActivity.getAssets(), FontUtil.Font.DEFAULT, mNoInternetText);
        mNoInternetText.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mNoInternetText.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        mNoInternetText.layout(0, 0, mNoInternetText.getMeasuredWidth(),
                mNoInternetText.getMeasuredHeight());

        mNoInternetPanel = new Panel();
        mNoInternetPanel.setTranslation(0.0f, -0.9f, -4.0f);
        mNoInternetPanel.setScale(0.14f, 0.07f);
        mNoInternetPanel.setTexture(ShaderUtils.loadTexture(mNoInternetText));

    }

    @Override
    protected void updateObjects(float[] view, float pitch, float yaw, float roll) {
        super.updateObjects(view, pitch, yaw, roll);
        // Panels are moved only while their flag is set for streamed content; the yaw-like
        // rotation is taken from roll, and onFrame receives the head view.
        if (mShowBuffering && isStreaming()) {
            mBufferingPanel.setRotationY(roll);
            mBufferingPanel.onFrame(mHeadView);
        }
        if (mShowInternet && isStreaming()) {
            mNoInternetPanel.setRotationY(roll);
            mNoInternetPanel.onFrame(mHeadView);
            // While the no-internet panel is up, the other overlays are hidden again on every
            // frame.
            hideOverlays();
        }
    }


    @Override
    protected void drawObjects(float[] view, float[] lookAt) {
        super.drawObjects(view, lookAt);
        // The draw conditions match those in updateObjects, so a panel is drawn only after it has
        // been positioned in the same frame.
        if (mShowBuffering && isStreaming()) {
            mBufferingPanel.onDraw(view, lookAt);
        }
        if (mShowInternet && isStreaming()) {
            mNoInternetPanel.onDraw(view, lookAt);
        }
    }


    // *********************************** OVERRIDES ****************************************
    @Override
    protected Content getContent() {
        return mContent;
    }

    @Override
    protected void replayMovie() {
        // Dropping lastData after the release makes startVideoPlayback take the fresh-preparation
        // branch, so the replay starts from the beginning rather than at the old start time.
        mPlaybackComplete = false;
        mReplayMovie = true;
        playerPosition = 0;
        releasePlayer();
        lastData = null;
        startContent();
        tracker.ContentReplay(sirenProperties.get("contentStrId"), sirenProperties);
    }

    @Override
    void pauseVideo() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    boolean isPlayerLoaded() {
        return player != null;
    }

    @Override
    int getVideoPosition() {
        // The player's position is narrowed to int for the base class.
        return (int) player.getCurrentPosition();
    }

    @Override
    void seekTo(int position) {
        player.seekTo(position);
    }

    /**
     * Any exception from the player yields 1 instead of propagating.
     */
    @Override
    protected int getVideoDuration() {

        try {
            return (int) player.getDuration();
        } catch (Exception e) {
            return 1;
        }
    }

    @Override
    protected void onStartContentTrigger() {
        // An orientation between 0 and 180 inclusive forces reverse landscape and delays the start
        // by 100 ms. For example, an orientation of 90 rotates the screen and starts after 100 ms,
        // while 270 or -1 starts at once with no rotation.
        log.d("onStartContentTrigger");
        userStartEventTriggered = true;
        int delay = 0;

        if (orientation >= 0 && orientation <= 180) {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            delay = 100;
        }
        // onCreateContent leaves this flag true, so a successfully created content does not wait
        // for a StartMovieEvent here.
        if (startMovieEventTriggered) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendStartHit();
                    startContent();
                    // The runnable already runs on the main looper, so runOnUiThread executes
                    // showBuffer immediately after startContent.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBuffer();
                        }
                    });
                }
            }, delay);
            // After scheduling, orientation tracking stops, so later rotations no longer affect
            // the stored angle.
            if (orientationEventListener != null) {
                orientationEventListener.disable();
                orientationEventListener = null;
            }
        }
    }

    @Override
    void startVideoPlayback() {
        // A missing player is reported together with the content id, player type and audio type,
        // and playback is abandoned.
        if (player == null) {
            errorAndFinish(new NullPointerException("Attempt to start video id " + contentId + " with null player of "
                    + getPlayerType() + " and audio of " + getAudioTypeFromContent(0)));
            return;
        }
        if (!firstTime) {
            firstTime = true;
        }
        try {
            // Preparation happens only once per player lifetime; an already initialised player
            // just starts again.
            if (!player.isInitialized()) {

                // The saved bundle is restored at most once, paired with the globe's current movie
                // surface.
                if (savedInstanceStateBundle != null) {
                    lastData = PlayerData.Companion.createFromBundle(savedInstanceStateBundle, mGlobe.getMovieSurface());
                    videoLastTime = lastData.getStartTime();
                    savedInstanceStateBundle = null;
                }
                if (lastData != null) {
                    player.prepare(lastData);
                } else {
                    // Fresh preparation needs a surface, the audio type and the player type before
                    // prepareAndRequestVideoData; the PlayerData it returns becomes lastData for
                    // later re-preparation.
                    if (!player.hasSurface()) {
                        player.setSurface(mGlobe.getMovieSurface());
                    }
                    player.setAudioType(getAudioTypeFromContent(0));
                    player.setPlayerType(getPlayerType());
                    lastData = player.prepareAndRequestVideoData();
                }
                mGlobe.playMovie(true);
            }
            player.start();
        } catch (NullPointerException e) {
            errorAndFinish(e);
        }
    }

    /**
     * Audio goes through the player (the paths are set in setupVideoPlayer and the angle in
     * audioAngleChanged), so these base hooks do nothing here.
     */
    @Override
    protected void loadAudio(int audio) {

    }

    @Override
    protected void loadAudio() {

    }

    protected void enableSeekBar() {
        mProgressBar.setEnabled(true);
    }

    @Override
    protected boolean useSound(int index) {
        return false;
    }

    @Override
    protected void onSeekBarScrub(int progress) {
    }

    @Override
    void syncAudioVideo() {

    }

    /**
     * The index is ignored; the format always comes from the selected camera.
     */
    @Override
    protected
    VideoFormat getVideoFormat(int index) {
        return parseVideoFormat(mCamera.getVideoFormat());
    }

    // *********************************** MISCELLANEOUS ****************************************

    protected void showBuffer() {
        if (!isLink()) {
            return;
        }
        if (!mPlayStereo) {
            if (mBufferingAnim == null) {
                setupBufferingAnimator();
            }
            mActivity.findViewById(R.id.bufferingText).setVisibility(View.VISIBLE);
            mActivity.findViewById(R.id.bufferingShadowedBox).setVisibility(View.VISIBLE);
            writer.setVisibility(View.VISIBLE);

            animateBuffer();
        } else {
            mShowBuffering = true;
        }
    }

    public boolean isValidString(String string) {
        return string != null && !string.isEmpty();
    }

    /**
     * start() restarts the dot loop from the first value each time buffering is shown.
     */
    protected void animateBuffer() {
        if (!isLink()) {
            return;
        }
        if (!mPlayStereo) {
            if (mBufferingAnim != null) {
                mBufferingAnim.start();
            }
        }
    }

    /**
     * The animator is paused rather than cancelled; the next animateBuffer call restarts it with
     * start().
     */
    protected void hideBuffer() {
        if (!isLink()) {
            return;
        }
        log.d("hideBuffer");
        if (!mPlayStereo) {
            mActivity.findViewById(R.id.bufferingNotification).setVisibility(View.GONE);
            mActivity.findViewById(R.id.bufferingText).setVisibility(View.GONE);
            mActivity.findViewById(R.id.bufferingShadowedBox).setVisibility(View.GONE);
            if (mBufferingAnim != null) {
                mBufferingAnim.pause();
            }
        } else {
            mShowBuffering = false;
        }
    }

    /**
     * Besides showing the notice, this records the current position into lastData, so that the
     * reconnect handler's prepare(lastData) resumes here.
     */
    private void showInternetNotification() {
        if (!isLink()) {
            return;
        }
        if (lastData != null) {
            lastData.setStartTime(getVideoPosition());
        }
        if (!mPlayStereo) {
            mActivity.findViewById(R.id.internetText).setVisibility(View.VISIBLE);
            mActivity.findViewById(R.id.noInternetShadowedBox).setVisibility(View.VISIBLE);
        } else {
            mShowInternet = true;
        }
    }

    /**
     * Unlike the show method there is no link check, so this also runs for local content.
     */
    private void hideInternetNotification() {
        if (!mPlayStereo) {
            mActivity.findViewById(R.id.internetText).setVisibility(View.GONE);
            mActivity.findViewById(R.id.noInternetShadowedBox).setVisibility(View.GONE);
        } else {
            mShowInternet = false;
        }
    }

    /**
     * Starts the progress display from 0 and reports whether updateProgressDuration accepted the
     * duration; a false result leaves progressBarPrepared false and the call is retried on a later
     * state change.
     */
    protected boolean prepareProgressBar() {
        log.d("prepareProgressBar");
        mProgressDisplayRunnable.start(0);
        if (player != null) {
            return updateProgressDuration((int) player.getDuration());
        } else {
            return false;
        }
    }

    /**
     * Stores the position, pauses the player and stops the progress updates together.
     */
    protected void pausePlayer(boolean calledFromResume) {
        if (player != null) {
            log.d("pauseVideo");
            playerPosition = player.getCurrentPosition();
            player.pause();
            mProgressDisplayRunnable.killMyself();
        }
    }

    protected void releasePlayer() {
        if (player != null) {
            player.release();
        }
    }

    @Override
    protected void errorAndFinish(Exception e) {
        // A null exception becomes a generic "unable to load film" error; otherwise the cause is
        // wrapped so the report has its own type while keeping the original message.
        Exception err = e != null ? new VideoPlayerException(e) : new Exception("unable to load film");
        err.printStackTrace();
        Bugsnag.notify(err, new Callback() {
            @Override
            public void beforeNotify(Report report) {
                com.bugsnag.android.Error error = report.getError();
                SirenUtil.trimHashmap(sirenProperties);

                if (error != null) {
                    HashMap<String, Object> map = new HashMap<String, Object>(sirenProperties);
                    map.put("playerExiting", true);
                    MetaData metaData = new MetaData(map);
                    if (report.getError() != null) {
                        report.getError().setMetaData(metaData);
                    }
                }
            }
        });

        // The toast, the finish and the tracking call need the UI thread, because this method is
        // also reached from event and callback threads.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                Toast.makeText(mActivity, R.string.error_load_video, Toast.LENGTH_SHORT).show();
                mActivity.finish();
                tracker.AppError("videoPlaybackError", "Unable to load film", sirenProperties);

            }

        });
    }

    /**
     * Carries the cause's message and the cause itself, so the report shows the original failure
     * under this type.
     */
    private static class VideoPlayerException extends Exception {

        VideoPlayerException(Exception cause) {
            super(cause.getMessage(), cause);
        }
    }

    @Override
    protected void startSeeking() {
        if (player != null) {
            wasPlayerPlayingBeforeSeek = isPlaying();
            log.d("movie paused");
            player.pause();
        }

    }

    @Override
    boolean isPlaying() {
        try {
            return player.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The parameter is the seek target position. The player restarts only if it was playing when
     * startSeeking ran, and a NullPointerException during the seek ends the activity.
     */
    @Override
    protected void stopSeeking(int audio) {
        boolean seekPlaying = wasPlayerPlayingBeforeSeek;
        if (player != null) {
            try {
                seekTo(audio);
                mSeekAudioPosition = audio;

                if (seekPlaying) {
                    player.start();
                }
            } catch (NullPointerException e) {
                errorAndFinish(e);
            }
        }
    }


    // *********************************** CONTENT ****************************************
    @Override
    public boolean onCreateContent() {
        // The tracker is assigned first because errorAndFinish, which uses it, can be reached
        // below.
        tracker = VRSEApplication.getInstance().getTracker();
        log.d("onCreateContent");
        try {
            mContent = (Content) mActivity.getIntent().getSerializableExtra(KEY_CONTENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Missing or unreadable intent content ends the activity; later code assumes that mContent
        // is non-null.
        if (mContent == null) {
            errorAndFinish(new NullPointerException("content is null. Cannot play video"));
            return false;
        }

        // add the content to the siren properties
        SirenUtil.injectContentToProperties(sirenProperties, mContent);

        // Local content with a non-empty event id is flagged as advent.
        if (isLocal() && mContent.getEventId() != null && !mContent.getEventId().isEmpty()) {
            setIsAdvent(true);
        }

        // load up the camera
        contentId = mContent.getId();
        mCamera = getPlayableCamera(contentId, isLocal(), mPlayStereo);
        // Without a playable camera nothing can be played, so breadcrumbs on the loader state are
        // left before failing.
        if (mCamera == null) {
            Bugsnag.leaveBreadcrumb("ContentLoader isDataFullyLoaded: " + WithinContentLoader.isDataFullyLoaded.get());
            Bugsnag.leaveBreadcrumb("ContentLoader loaded content: " + WithinContentLoader.getInstance().allowedContent);
            errorAndFinish(new NullPointerException("Video data is null"));
            return false;
        }
        movieHasStarted = false;
        // The flag is cleared and then set, so it ends up true and onStartContentTrigger proceeds
        // without a StartMovieEvent.
        startMovieEventTriggered = false;
        progressBarPrepared = false;
        startMovieEventTriggered = true;


        try {

            // The outer try catches any other exception from loading the audio paths or reading
            // the four entries, prints it and lets setup continue.
            ArrayList<String> audioPaths = AudioUtil.INSTANCE.getAudio(mActivity, mContent, mCamera, isStreaming());
            if (audioPaths != null) {
                sirenProperties.put("audio000Path", audioPaths.get(0));
                sirenProperties.put("audio090Path", audioPaths.get(1));
                sirenProperties.put("audio180Path", audioPaths.get(2));
                sirenProperties.put("audio270Path", audioPaths.get(3));

                // The engine is started and destroyed straight away as a test. Only a failed start
                // records file details, reports an audio error and ends the activity.
                AudioEngine engine = new AudioEngine(mActivity, audioPaths, getContent().getStringId());

                try {
                    engine.start(); //this will throw an error if initialization fails
                } catch (Exception e) {
                    e.printStackTrace();
                    engine.destroy();
                    addFileInfoToProperties(sirenProperties, audioPaths);
                    tracker.AppError("audioInitialization", "Failed to initialize audio", sirenProperties);
                    errorAndFinish(e);
                    return false;
                }

                engine.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // In stereo mode with daydream set, this gives "vr" and "Daydream View"; magic window
        // gives "magic window" and "None". The resolution falls back to "UHD" or "HD" by 4K
        // capability when the camera has none.
        String viewingType = mPlayStereo ? "vr" : "magic window",
                headsetType = mPlayStereo ? (daydream) ? "Daydream View" : "Cardboard" : "None",
                videoFormat = WithinContentLoader.getInstance().getVideoFormat(0, contentId),
                audioFormat = getAudioFormat(),
                videoQuality = StoreManager.is4KCapable(mActivity) ? "UHD" : "HD",
                resolutionVal = mCamera.getResolution() != null ? mCamera.getResolution().toString() : videoQuality;

        sirenProperties.put("videoPath", mCamera.getVideo());
        sirenProperties.put("viewingType", viewingType);
        sirenProperties.put("headsetType", headsetType);
        sirenProperties.put("videoFormat", videoFormat);
        sirenProperties.put("audioFormat", audioFormat);
        sirenProperties.put("resolution", resolutionVal);

        return true;
    }

    /**
     * Each index maps to an angle of i*90, so index 2 writes "audio180Exists". For existing files
     * the getMD5ForFile result is stored under the matching SHA256 key.
     */
    private void addFileInfoToProperties(HashMap<String, String> sirenProperties, ArrayList<String> audioPaths) {
        for (int i = 0; i < audioPaths.size(); i++) {
            String path = audioPaths.get(i);
            int angle = i * 90;
            File file = new File(path);
            boolean exists = file.exists();
            sirenProperties.put(String.format(Locale.US, "audio%03dExists", angle), String.valueOf(exists));
            if (exists) {
                String md5 = VRSEUtil.getMD5ForFile(path);
                sirenProperties.put(String.format(Locale.US, "audio%03dSHA256", angle), md5);
            }
        }
    }

    @Override
    protected String getPlayback() {
        return mContent.getPlayback();
    }

    @Override
    protected String getMovie() {

        // A stream uses the camera's video value directly. Local content joins the stored path and
        // that value, so a path "/data/x" with video "a.mp4" gives "/data/x/a.mp4". Any other
        // content type yields null.
        if (isStreaming()) {
            return mCamera.getVideo();
        } else if (isLocal()) {
            return ((ContentLocal) mContent).getPath() + File.separator + mCamera.getVideo();
        }
        return null;
    }

    @Override
    boolean setupVideoPlayer(int audioFormat, int position) {
        log.d("setupVideoPlayer");
        setSeekingEnabled(true);
        // A new player receives its data source, with the audio paths if there are any; an
        // initialised player only seeks to the given position.
        if (!player.isInitialized()) {
            log.d("setupVideoPlayer", "new SedPlayer");
            if (mCamera == null) return false;
            ArrayList<String> audioPath = AudioUtil.INSTANCE.getAudio(mActivity, mContent, mCamera, isStreaming());
            log.d("setupVideoPlayer", "audio is " + (audioPath == null ? "null" : "not null"));

            String videoPath = getMovie();
            if (audioPath == null) {
                player.setDataSource(videoPath);
            } else {
                player.setDataSource(videoPath, audioPath);
            }
        } else {
            log.d("setupVideoPlayer", "seekTo");
            seekTo(position);
        }
        return true;
    }

    private PlayerType getPlayerType() {
        PlayerType playerType;
        if (isStreaming()) {
            log.d("getPlayerType", "STREAMING");
            playerType = PlayerType.STREAMING;
        } else {
            log.d("getPlayerType", "LOCAL");
            playerType = PlayerType.LOCAL;
        }
        return playerType;
    }


    // ************** 360 Events ***************
    public void onEvent(VideoPlaybackErrorEvent event) {
        errorAndFinish(new Exception("VideoPlaybackErrorEvent"));
    }

    public void onEvent(StartMovieEvent event) {
        log.d("onEvent", "StartMovieEvent");
        // Sorts the event's data list in place.
        Collections.sort(event.dataAmount);
        startMovieEventTriggered = true;

        // Only magic-window mode starts from this event, and only after the user trigger and at
        // most once.
        if (!movieHasStarted && !mPlayStereo && userStartEventTriggered) {
            log.d("startMovieEvent");
            movieHasStarted = true;
            startContent();
        }

    }

    private void sendStartHit() {

        // Streamed content gets a stream hit in addition to the start hit, sent before it.
        if (isStreaming()) {
            tracker.ContentStream(sirenProperties.get("contentStrId"), sirenProperties);
        }
        tracker.ContentStart(sirenProperties.get("contentStrId"), sirenProperties);

    }

    @Override
    protected void audioAngleChanged(Float angle, Float altitude) {
        // The angle is also passed to the player, which handles the positional audio.
        super.audioAngleChanged(angle, altitude);
        if (player != null) {
            player.setAudioAngle(angle, altitude);
        }
    }

    /**
     * EventBus delivers this on the main thread. When the connection returns and the player sits
     * idle, it is re-prepared from lastData if that has a non-zero start time, otherwise from
     * fresh data, and then resumed.
     */
    public void onEventMainThread(NetworkChangeEvent event) {
        isNetworkConnected = event.isConnected;
        if (isNetworkConnected) {
            hideInternetNotification();
            if (isVideoIdle) { // if video is idle, resume playback
                pausePlayer(true);
                if (lastData != null && lastData.getStartTime() != 0) {
                    player.prepare(lastData);
                } else {
                    lastData = player.prepareAndRequestVideoData();
                }
                resumeMovie();
            }
        } else {
            // if video is not playing show the error
            if (!isPlaying()) {
                showInternetNotification();
            }
        }
    }

    @Override
    public int numberOfTimesBuffering() {
        return bufferingTotal;
    }

    public boolean isLocal() {
        return (mContent instanceof ContentLocal);
    }

    public boolean isLink() {
        return (mContent instanceof WithinContentLinkV1);
    }

    /**
     * The format argument is ignored. A non-empty external audio list with a non-null first entry
     * wins; otherwise only local content maps "ambisonic" or "binaural", and everything else is
     * STEREO. For example, a streamed camera with format "ambisonic" and no list gets STEREO.
     */
    public AudioType getAudioTypeFromContent(int format) {
        String audioFormat = mCamera.getAudioFormat();
        Audios audios = mCamera.getAudio();
        ArrayList<Audio> audioList = audios != null ? audios.getList() : null;
        if (audioList != null && !audioList.isEmpty() && audioList.get(0) != null) {
            return AudioType.EXTERNAL;
        } else if (audioFormat != null && !isStreaming()) {
            switch (audioFormat) {
                case "ambisonic":
                    return AudioType.AMBISONIC;
                case "binaural":
                    return AudioType.BINAURAL;
                default:
                    return AudioType.STEREO;
            }
        }
        return AudioType.STEREO;
    }

    @Override
    public void onStreamError(Exception error) {
        // Records that the player needs preparing again; the error is only logged here.
        playerNeedsPrepare = true;
        log.d("streamingError: " + error.getMessage());
    }

    //SedPlayer.Listener
    @Override
    @AnyThread
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        // Player callbacks may come from any thread, but the handler touches views, so it is
        // re-posted to the UI thread.
        mActivity.runOnUiThread(() -> handlePlayerStateChanged(playWhenReady, playbackState));
    }

    @UiThread
    private void handlePlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        // The play button is refreshed from the player's state before any state-specific work.
        updatePlayButtonState(isPlaying());
        String playbackStateMsg = "SEDPlayer playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            // The player is ready.
            case SedPlayer.STATE_PREPARED:
                isVideoIdle = false;
                log.d("onStateChanged", playbackStateMsg + "ready at " + getVideoPosition());
                if (playWhenReady) {
                    // Readiness sets up the progress bar at most once and clears buffering, but
                    // only when playback is wanted.
                    if (!progressBarPrepared) {
                        progressBarPrepared = prepareProgressBar();
                    }
                    hideBuffer();
                }
                break;

            // The player is buffering.
            case SedPlayer.STATE_BUFFER_STARTED:
                // Buffer starts are counted and tracked even when playWhenReady is false; the
                // overlay appears only when it is true.
                bufferingTotal++;
                tracker.ContentBufferStart(sirenProperties.get("contentStrId"), getVideoPosition(), sirenProperties);
                isVideoIdle = false;
                log.d("onStateChanged", playbackStateMsg + "buffering at " + getVideoPosition());
                if (playWhenReady) {
                    showBuffer();
                }
                break;

            // Buffering has ended.
            case SedPlayer.STATE_BUFFER_ENDED:
                hideBuffer();
                hideInternetNotification();
                tracker.ContentBufferEnd(sirenProperties.get("contentStrId"), getVideoPosition(), sirenProperties);
                break;

            // The player has finished playing the media.
            case SedPlayer.STATE_PLAYBACK_COMPLETE:
                isVideoIdle = false;
                log.d("onStateChanged", playbackStateMsg + "ended");
                hideBuffer();
                hideInternetNotification();
                // pausePlayer records the final position and stops progress updates before the
                // base completion handling runs.
                pausePlayer(true);
                onPlaybackComplete();
                break;

            // Playback has started.
            case SedPlayer.STATE_PLAYBACK_STARTED:
                isVideoIdle = false;
                log.d("onStateChanged", playbackStateMsg + "started at " + getVideoPosition());
                if (playWhenReady) {
                    // If the user had paused while the player was starting, the player is paused
                    // again at once.
                    if (playerPaused) {
                        pausePlayer(true);
                    }
                    if (!progressBarPrepared) {
                        progressBarPrepared = prepareProgressBar();
                    }
                    hideBuffer();
                    hideInternetNotification();
                    playAudio();
                }
                break;

            // Playback has been paused.
            case SedPlayer.STATE_PLAYBACK_PAUSED:
                pauseAudio();
                break;

            // The player is idle.
            case SedPlayer.STATE_PLAYBACK_IDLE:
                // The idle flag lets the reconnect handler resume playback. Offline, the player is
                // paused and the internet notice replaces the buffer overlay; online, buffering is
                // shown when playback is wanted.
                isVideoIdle = true;
                log.d("onStateChanged", playbackStateMsg + "idle");
                if (!isNetworkConnected) {
                    hideBuffer();
                    pausePlayer(true);
                    showInternetNotification();
                } else {
                    log.d("onStateChanged", playbackStateMsg + "idle", "network connected and video not ended");
                    if (playWhenReady) {
                        showBuffer();
                    }
                }
                break;
        }
    }

    @Override
    @AnyThread
    public void onPlayerError(final Exception e) {
        // As with state changes, error handling is moved to the UI thread.
        mActivity.runOnUiThread(() -> handlePlayerError(e));
    }

    @UiThread
    private void handlePlayerError(final Exception e) {
        boolean isError = false;
        final boolean hasInternet = NetworkListeningInterface.hasInternet(mActivity);
        // Every error is reported first, whatever branch handles it afterwards.
        ReportToSiren(e, hasInternet);

        // A streamed player that loses its connection only shows the notice, and the player is
        // kept for the reconnect path. A network or bandwidth error triggers a recovery attempt,
        // with playback wanted unless the user paused, and ends the activity only if recovery
        // fails. Any other error ends it at once.
        if (isOfflineRelatedError(hasInternet, isStreaming())) {
            showInternetNotification();
        } else if (SedPlayer.isNetworkOrBandwidthError(e)) {
            // A local copy makes the null check and the recovery call use the same instance.
            final SedPlayer player = this.player;
            if (player != null) {
                player.tryRecover(!playerPaused, recovered -> {
                    if (!recovered) {
                        errorAndFinish(e);
                    }
                });
            } else {
                isError = true;
            }
            showInternetNotification();
        } else {
            isError = true;
        }
        if (isError) {
            errorAndFinish(e);
        }
    }

    private void ReportToSiren(Exception error, boolean hasInternet) {
        // The extra keys go into a copy, so the shared properties stay unchanged.
        HashMap<String, String> map = new HashMap<>(sirenProperties);
        map.put("stackTrace", getStackTraceAsString(error));
        map.put("internetAvailability", String.valueOf(hasInternet));
        if (error.getCause() != null && error.getCause().getMessage() != null) {
            map.put("causeMessage", error.getCause().getMessage());
        }
        if (error.getMessage() != null) {
            map.put("message", error.getMessage());
        }
        // Uses the same split as handlePlayerError: offline or network errors go out as a
        // "streamOffline" content event, and others as a "videoPlayerCrash" app error.
        if (isOfflineRelatedError(hasInternet, isStreaming())
                || SedPlayer.isNetworkOrBandwidthError(error)) {
            tracker.ContentEvent("streamOffline", SedPlayer.parseError(error), map);
        } else {
            tracker.AppError("videoPlayerCrash", SedPlayer.parseError(error), map);
        }
    }

    private String getStackTraceAsString(Throwable throwable) {
        StringWriter errors = new StringWriter();
        throwable.printStackTrace(new PrintWriter(errors));
        return errors.toString();
    }

    @Override
    public void onPlayerSizeChanged(final int width, final int height, final int bitrate) {
        // No event is sent once the activity is finishing; only streamed content reports size
        // changes.
        if (mActivity.isFinishing()) return;
        mActivity.runOnUiThread(() -> {
            if (isStreaming()) {
                // A copy is used, so the resolution kept in sirenProperties stays the value chosen
                // in onCreateContent.
                HashMap<String, String> map = new HashMap<>(sirenProperties);
                map.put("contentTimecode", String.valueOf(getVideoPosition()));
                map.remove("resolution");
                // With width 3840, height 1920 and bitrate 20000, this records resolution
                // "3840x1920" and bitrate "20000".
                map.put("resolution", String.format("%sx%s", width, height));
                map.put("bitrate", String.valueOf(bitrate));
                SirenApi.Companion.getInstance().ContentEvent("streamUpdate",
                        map.get("contentStrId"), map);
            }
        });
    }

    /**
     * True only when there is no connection and the content streams: (false, true) gives true,
     * while offline local playback (false, false) gives false.
     */
    public static boolean isOfflineRelatedError(boolean isNetworkConnected, boolean isStreaming) {
        return !isNetworkConnected && isStreaming;
    }

    /**
     * Local content takes its first camera, or null when it has none. Online content picks a
     * stream from its cameras and audio, with the flag set to !stereo. Content the loader does not
     * know yields null.
     */
    private static Camera getPlayableCamera(int contentId, boolean isLocal, boolean stereo) {
        Camera playableCamera = null;
        if (isLocal) {
            ContentLocal content = WithinContentLoader.getInstance().getLocalContent(contentId);
            if (content != null && content.getCameras() != null
                    && content.getCameras().size() > 0) {
                playableCamera = content.getCameras().get(0);
            }
        } else {
            WithinContentLinkV1 content = WithinContentLoader.getInstance()
                    .getOnlineContent(contentId);
            if (content != null) {
                playableCamera = VideoHelper.getStreaming(content.getCameras(),
                        WithinContentLoader.getInstance().getOnlineContent(contentId).getAudio(), !stereo);
            }
        }
        return playableCamera;
    }

    private String getAudioFormat() {
        String audioFormat;
        // Local content reads the loader's embedded audio type for index 0; streams use the
        // camera's own format.
        if (isLocal()) {
            audioFormat = WithinContentLoader.getInstance().getEmbeddedAudioType(0, contentId);
        } else {
            audioFormat = mCamera.getAudioFormat();
        }
        return audioFormat;
    }
}
