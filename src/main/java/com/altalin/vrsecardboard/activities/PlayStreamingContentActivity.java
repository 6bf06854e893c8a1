/*
 * Plays one piece of VR content, either downloaded (ContentLocal) or streamed (ContentLink), with
 * a DemoPlayer for video and separate audio files handed to the native audio layer. The launch
 * helpers put the content into Intent extras, onCreateContent reads it back and sends an analytics
 * event, and setupVideoPlayer builds the player through a renderer builder picked by file suffix.
 * Player state changes in onStateChanged drive the buffering overlay, audio pause, play and seek,
 * the progress bar and end-of-playback handling. EventBus subscriptions, active from onResume to
 * onPause, deliver start, error and connectivity events. In mono the overlays are layout views; in
 * stereo they are panels drawn each frame while volatile flags are set.
 */
package com.altalin.vrsecardboard.activities;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.util.Util;
import com.google.android.gms.analytics.HitBuilders;
import com.google.vr.sdk.base.GvrView;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.advents.DecryptAudioUtil;
import com.altalin.vrsecardboard.events.OnConnectivityEvent;
import com.altalin.vrsecardboard.events.StartMovieEvent;
import com.altalin.vrsecardboard.events.VideoPlaybackErrorEvent;
import com.altalin.vrsecardboard.managers.ContentManager;
import com.altalin.vrsecardboard.managers.StoreManager;
import com.altalin.vrsecardboard.models.Camera;
import com.altalin.vrsecardboard.models.Content;
import com.altalin.vrsecardboard.models.ContentLink;
import com.altalin.vrsecardboard.models.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.VideoFormat;
import com.altalin.vrsecardboard.renderers.DashRendererBuilder;
import com.altalin.vrsecardboard.renderers.ExtractorRendererBuilder;
import com.altalin.vrsecardboard.renderers.HlsRendererBuilder;
import com.altalin.vrsecardboard.renderers.WidevineTestMediaDrmCallback;
import com.altalin.vrsecardboard.services.InternetReceiver;
import com.altalin.vrsecardboard.util.ContentUtil;
import com.altalin.vrsecardboard.util.DemoPlayer;
import com.altalin.vrsecardboard.util.FontUtil;
import com.altalin.vrsecardboard.util.SELogUtil;
import com.altalin.vrsecardboard.util.VRSEUtil;
import com.altalin.vrsecardboard.vr3d.objects.Panel;
import com.altalin.vrsecardboard.vr3d.util.ShaderUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Streaming & Downloaded Playback Activity
 */

public class PlayStreamingContentActivity extends
        PlayContentBaseActivity implements GvrView.StereoRenderer, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        DemoPlayer.Listener, AudioCapabilitiesReceiver.Listener {
    /**
     * Set true in STATE_IDLE, which STATE_ENDED also reaches by falling through, and false in
     * every other state; onEventMainThread reads it to decide whether to re-prepare the player
     * when the network returns.
     */
    public boolean isVideoIdle = false;

    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;

    private Content mContent;

    /**
     * Null until setupVideoPlayer builds it and null again after releasePlayer; isPlayerLoaded
     * reports exactly this.
     */
    protected DemoPlayer player;

    /**
     * The bufferingNotification view whose text the buffering animator rewrites on each update.
     */
    private TextView writer;
    private ValueAnimator mBufferingAnim;
    /**
     * Set by STATE_ENDED and read in the idle branch to tell a finished video from a stall;
     * preparing, buffering and ready states clear it.
     */
    private boolean isVideoEnded;

    static final SELogUtil log = new SELogUtil(PlayStreamingContentActivity.class.getSimpleName());
    /**
     * Incremented on each STATE_BUFFERING callback and exposed to DemoPlayer through
     * numberOfTimesBuffering.
     */
    private int bufferingTotal = 0;
    /**
     * When set, the next StartMovieEvent clears it and calls resumeMovie instead of starting
     * content.
     */
    public boolean audioBehind;
    /**
     * Captured by pausePlayer; onCreate and replayMovie reset it to 0.
     */
    private long playerPosition;
    private float mYaw = 0.0F;
    /**
     * -1 means no pending audio seek. stopSeeking stores the target, and the next READY state with
     * sound seeks native audio and resets it. A seek to position 0 fails the "> 0" test, so READY
     * takes the plain playAudio path.
     */
    private int mSeekAudioPosition = -1;

    // 3D Playback
    private TextView mBufferText;
    /**
     * Stereo overlay panels built in setupStereoObjects; they are updated and drawn only while
     * mShowBuffering or mShowInternet is true.
     */
    private Panel mBufferingPanel;
    private Panel mNoInternetPanel;
    private TextView mNoInternetText;
    protected boolean movieHasStarted;
    /**
     * Written by showBuffer/hideBuffer and the internet-notice methods, and read every frame by
     * updateObjects and drawObjects; volatile makes writes from other threads visible to those
     * per-frame reads.
     */
    private volatile boolean mShowBuffering;
    private volatile boolean mShowInternet;

    /**
     * True for a newly built player and after onError; setupVideoPlayer calls prepare only while
     * it is true, then clears it.
     */
    protected boolean playerNeedsPrepare;
    /**
     * Makes prepareProgressBar run once per player on the first ready state; releasePlayer clears
     * it so a new player sets the bar again.
     */
    protected boolean progressBarPrepared;
    /**
     * Start handshake: content starts once both the movie-start flag and the user-start flag are
     * set. onStartContentTrigger sets the user flag and checks this one, and
     * onEvent(StartMovieEvent) sets this one and checks the user flag (mono only).
     */
    protected boolean startMovieEventTriggered;
    private boolean userStartEventTriggered;

    /**
     * Stays false until the first OnConnectivityEvent arrives. While false, any idle state is
     * handled as offline: it pauses and shows the no-internet notice.
     */
    public boolean isNetworkConnected;
    InternetReceiver internetReceiver;
    IntentFilter filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStreaming(true);
        log.d("onCreate");

        writer = (TextView) findViewById(R.id.bufferingNotification);
        // Must follow the assignment of writer, because the animator's update listener writes into
        // that view.
        setupBufferingAnimator();

        playerPosition = 0;

        // Only for 2D playback: FONT
        if (!mPlayStereo) {
            FontUtil.applyFont(getAssets(), FontUtil.Font.PROXIMA_NOVA,
                    (TextView) findViewById(R.id.bufferingText),
                    writer);
        }

        // Registered here and unregistered in onDestroy; the callback onAudioCapabilitiesChanged
        // does nothing.
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(this, this);
        audioCapabilitiesReceiver.register();

        audioBehind = false;
        // Seeking is turned off when useSound() reports separate audio tracks for this content.
        setSeekingEnabled(!useSound());
    }

    private void setupBufferingAnimator() {
        // Animates 1 to 4 over 2 s, linearly and forever. Each update shows the first n characters
        // of "... ": 1 gives ".", 3 gives "...", and 4 adds a trailing space, so the dots grow and
        // then restart.
        mBufferingAnim = ValueAnimator.ofInt(1, 4);
        mBufferingAnim.setDuration(2000);
        mBufferingAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int num = (int) animation.getAnimatedValue();
                String texts = "... ";
                writer.setText(texts.substring(0, num));
            }
        });
        mBufferingAnim.setInterpolator(new LinearInterpolator());
        mBufferingAnim.setRepeatCount(ValueAnimator.INFINITE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Any exception from registering is logged rather than thrown, so the rest of onResume
            // still registers the connectivity receiver.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            log.e("onResume() : " + e.getMessage());
        }

        // internetReceiver listens to changes in network connectivity
        if (internetReceiver == null) {
            internetReceiver = new InternetReceiver();
        }

        filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(internetReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Unregisters what onResume registered. Without this, events such as OnConnectivityEvent
        // would keep arriving while the activity is paused.
        EventBus.getDefault().unregister(this);

        // Stops the dot animation so it does not keep updating the view while paused.
        mBufferingAnim.cancel();

        if (internetReceiver != null) {
            try {
                unregisterReceiver(internetReceiver);
            } catch (IllegalStateException e) {
                log.e("onPause","unregisterReceiver IllegalStateException");
            }
            internetReceiver = null;
        }

        super.onPause();

    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {

    }

    @Override
    protected void onDestroy() {
        // The animator is nulled here, so showBuffer recreates it if buffering is shown again.
        if (mBufferingAnim != null) {
            mBufferingAnim.cancel();
            mBufferingAnim = null;
        }

        audioCapabilitiesReceiver.unregister();

        // Failures are ignored; onPause has normally already unregistered this receiver.
        try {
            unregisterReceiver(internetReceiver);
        } catch (Exception e) {
        }

        super.onDestroy();
        try {
            // Runs after super.onDestroy, and any exception is logged; the subscriber may already
            // have been unregistered in onPause.
            EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            log.e("onDestroy() : " + e.getMessage());
        }
    }

    // cleanup streaming player
    @Override
    void onDestroyVideo() {
        // Streaming cleanup goes through releasePlayer, which also stops the sync and progress
        // runnables and pauses audio.
        releasePlayer();
    }

    @Override
    protected void setupStereoObjects() {
        super.setupStereoObjects();
        // The inflated view has no parent. measure(0, 0) uses UNSPECIFIED specs so the view takes
        // its natural size, and layout then fixes its bounds before loadTexture turns it into a
        // texture.
        mBufferText = (TextView) LayoutInflater.from(this).inflate(R.layout.buffering_3d, null);
        mBufferText.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mBufferText.measure(0, 0);
        mBufferText.layout(0, 0, mBufferText.getMeasuredWidth(), mBufferText.getMeasuredHeight());

        FontUtil.applyFont(getAssets(), FontUtil.Font.PROXIMA_NOVA, mBufferText);
        mBufferText.setText("BUFFERING");
        mBufferingPanel = new Panel();
        // Both panels share this translation and scale, so they sit in the same spot below the
        // view centre; only their text differs.
        mBufferingPanel.setTranslation(0.0f, -0.8f, -4.0f);
        mBufferingPanel.setScale(0.3f, 0.070f);
        mBufferingPanel.setTexture(ShaderUtils.loadTexture(mBufferText));

        mNoInternetText = (TextView) LayoutInflater.from(this).inflate(R.layout.internet_notification, null);
        mNoInternetText.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mNoInternetText.measure(0, 0);
        mNoInternetText.layout(0, 0, mNoInternetText.getMeasuredWidth(), mNoInternetText.getMeasuredHeight());

        FontUtil.applyFont(getAssets(), FontUtil.Font.PROXIMA_NOVA, mNoInternetText);

        mNoInternetPanel = new Panel();
        mNoInternetPanel.setTranslation(0.0f, -0.8f, -4.0f);
        mNoInternetPanel.setScale(0.3f, 0.070f);
        mNoInternetPanel.setTexture(ShaderUtils.loadTexture(mNoInternetText));
    }

    @Override
    protected Content getContent() {
        return mContent;
    }

    @Override
    boolean isPlayerLoaded() {
        return player != null;
    }

    @Override
    int getVideoPosition() {
        return (int) player.getCurrentPosition();
    }

    @Override
    protected int getVideoDuration() {
        return (int) player.getDuration();
    }

    @Override
    protected void onStartContentTrigger() {
        log.d("onStartContentTrigger");
        userStartEventTriggered = true;
        if (startMovieEventTriggered) {
            startContent();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBuffer();
            }
        });
    }

    @Override
    protected void updateObjects(float[] controlMatrix, float pitch, float roll, float yaw) {
        super.updateObjects(controlMatrix, pitch, roll, yaw);
        // Each frame the panel is turned to the current yaw and updated with the head view, so it
        // follows where the user faces.
        if (mShowBuffering) {
            mBufferingPanel.setRotationY(yaw);
            mBufferingPanel.onFrame(mHeadView);
        }

        if (mShowInternet) {
            mNoInternetPanel.setRotationY(yaw);
            mNoInternetPanel.onFrame(mHeadView);
            // Called every frame while the no-internet panel is shown, so other overlays stay
            // hidden for as long as the notice is up.
            hideOverlays();
        }
    }

    @Override
    protected void drawObjects(float[] view, float[] perspective) {
        super.drawObjects(view, perspective);
        if (mShowBuffering) mBufferingPanel.onDraw(view, perspective);
        if (mShowInternet) mNoInternetPanel.onDraw(view, perspective);
    }


    @Override
    void replayVideo() {
        // noop
    }

    @Override
    protected void replayMovie() {
        playerPosition = 0;
        releasePlayer();
        log.d("replayMovie");

        startContent();
    }

    @Override
    void pauseVideo() {
        if (player != null) {
            player.getPlayerControl().pause();
        }
    }


    @Override
    void seekTo(int i) {
        // Callers are expected to check player first; stopSeeking does, and setupVideoPlayer calls
        // this only in its non-null branch.
        player.seekTo(i);
    }

    @Override
    void startVideoPlayback() {
        player.getPlayerControl().start();
    }

    protected void enableSeekBar() {
        mProgressBar.setEnabled(true);
    }


    @Override
    void syncAudioVideo() {
        // The audio position from the native layer is compared with the video position. Example:
        // audio 1000 ms and video 1100 ms give diff -100, so video pauses and restarts 100 ms
        // later. Audio 1200 ms and video 1100 ms give diff 100, so audio pauses for 100 ms. Any
        // difference within ±60 ms is left alone.
        int audioTime = NativeInterfaceActivity.nativeGetAudioPosition();
        int videoPosMS;

        try {
            videoPosMS = (int) player.getCurrentPosition();
        } catch (IllegalStateException e) {
            mVideoSyncRunnable.killMyself();
            return;
        }

        log.d("syncAudioVideo", "video position " + videoPosMS);

        int diff = audioTime - videoPosMS;

        log.d("syncAudioVideo", "video audio position difference = " + diff);

        if (diff < -60) {
            log.d("syncAudioVideo", "pause video");
            if (player != null) {
                player.getPlayerControl().pause();
            }

            mHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        // The delayed restart rechecks player, because it may have been released
                        // during the delay; an IllegalStateException is logged.
                        if (player != null) player.getPlayerControl().start();
                    } catch (java.lang.IllegalStateException e2) {
                        log.e(e2, "syncAudioVideo", "run");
                    }
                }
            }, -diff);

        } else if (diff > 60) {
            log.d("syncAudioVideo", "pause audio");

            pauseAudio();
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    playAudio();
                }
            }, diff);
        }
    }

    // factory
    private DemoPlayer.RendererBuilder getRendererBuilder(String moviePath) {
        log.d("getRendererBuilder");

        // The same user agent string is passed to each of the three builder types.
        String userAgent = Util.getUserAgent(this, "VrseCardboard");
        log.d("streaming: getRendererBuilder(String moviePath) moviePath == " + moviePath);
        Uri mUri = Uri.parse(moviePath);
        // The path before any query must contain a '.'. The suffix from the last '.' is matched
        // case-sensitively: ".mp4" uses the extractor, ".m3u8" uses HLS, and anything else is
        // treated as DASH.
        String path = moviePath.split("\\?")[0];
        if (path.substring(path.lastIndexOf(".")).equals(".mp4")) {
            log.d("getRendererBuilder", "using ExtractorRendererBuilder");
            // Only the extractor builder receives the content id.
            return new ExtractorRendererBuilder(this, userAgent, mUri, mContent.getId());
        } else if (path.substring(path.lastIndexOf(".")).equals(".m3u8")) {
            log.d("getRendererBuilder", "using HlsRendererBuilder");
            return new HlsRendererBuilder(this, userAgent, mUri.toString());
        } else {
            log.d("getRendererBuilder", "using DashRendererBuilder");
            // DASH is built with a WidevineTestMediaDrmCallback given the string "Test".
            return new DashRendererBuilder(this, userAgent, mUri.toString(),
                    new WidevineTestMediaDrmCallback("Test"));
        }
    }

    @Override
    protected VideoFormat getVideoFormat(int mCameraIndex) {
        // Streaming mono video if available, otherwise the camera's video format
        VideoFormat vf;

        // MONO is chosen only for 2D streamed playback whose camera lists a non-empty streamed
        // mono video. Local content reads the camera's own format string, and streamed stereo
        // reads the streaming section's format string, both through parseVideoFormat.
        if (!mPlayStereo && !isLocal() &&
                isValidString(getCameras().get(mCameraIndex).getStreaming().getVideoMono())) {
            vf = VideoFormat.MONO;
        } else {
            String vfString;
            if (isLocal()) {
                vfString = getCameras().get(mCameraIndex).getVideoFormat();
            } else {
                vfString = getCameras().get(mCameraIndex).getStreaming().getVideoFormat();
            }
            vf = parseVideoFormat(vfString);
        }

        return vf;
    }

    protected void showBuffer() {
        // In mono the layout views are shown and the animator is started, being rebuilt first if
        // onDestroy nulled it. In stereo only the flag is set, and the render loop draws the
        // panel.
        if (!mPlayStereo) {
            if (mBufferingAnim == null) setupBufferingAnimator();
            findViewById(R.id.bufferingText).setVisibility(View.VISIBLE);
            findViewById(R.id.bufferingShadowedBox).setVisibility(View.VISIBLE);
            writer.setVisibility(View.VISIBLE);
            animateBuffer();
        } else {
            mShowBuffering = true;
        }
    }


    /**
     * Null and "" are both invalid; any other string, even whitespace, is valid.
     */
    public boolean isValidString(String str) {
        return (str != null && !str.isEmpty());
    }


    protected void animateBuffer() {
        // Stereo never animates, because its overlay is a static texture.
        if (!mPlayStereo && mBufferingAnim != null) mBufferingAnim.start();
    }

    protected void hideBuffer() {
        log.d("hideBuffer");

        // The animator is paused, not cancelled, so animateBuffer can start it again later.
        if (!mPlayStereo) {
            findViewById(R.id.bufferingNotification).setVisibility(View.GONE);
            findViewById(R.id.bufferingText).setVisibility(View.GONE);
            findViewById(R.id.bufferingShadowedBox).setVisibility(View.GONE);
            mBufferingAnim.pause();
        } else {
            mShowBuffering = false;
        }
    }


    /**
     * In mono the notice is a pair of layout views; in stereo the flag makes updateObjects and
     * drawObjects show the panel.
     */
    private void showInternetNotification() {
        if (!mPlayStereo) {
            findViewById(R.id.internetText).setVisibility(View.VISIBLE);
            findViewById(R.id.noInternetShadowedBox).setVisibility(View.VISIBLE);
        } else {
            mShowInternet = true;
        }
    }

    private void hideInternetNotification() {
        if (!mPlayStereo) {
            findViewById(R.id.internetText).setVisibility(View.GONE);
            findViewById(R.id.noInternetShadowedBox).setVisibility(View.GONE);
        } else {
            mShowInternet = false;
        }
    }

    protected void prepareProgressBar() {
        log.d("prepareProgressBar");
        // The progress runnable is started even when player is null; the bar's maximum and the
        // duration label are set only when a player exists.
        mProgressDisplayRunnable.start(0);
        if (player != null) {
            final TextView durationText;
            // Bar units are milliseconds. Example: duration 185,500 ms gives minutes = 3 and
            // seconds = (185,500 − 180,000) / 1000 = 5, shown as "03:05".
            mProgressBar.setMax((int) player.getPlayerControl().getDuration());

            final long minutes = player.getPlayerControl().getDuration() / 60000;
            final long seconds = (player.getPlayerControl().getDuration() - (60000 * minutes)) / 1000;
            // The duration label's id depends on whether stereo or mono layout is in use.
            durationText = (TextView) findViewById(mPlayStereo ? R.id.playContentDurationStereo : R.id.playContentDuration);
            durationText.setText(String.format(Locale.US, "%02d:%02d", (int) minutes, (int) seconds));
        }
    }

    protected void pausePlayer() {
        if (player != null) {
            log.d("pausePlayer");
            // Stores the position before pausing, then stops both runnables and audio so audio
            // does not run on while video is paused.
            playerPosition = player.getCurrentPosition();
            player.getPlayerControl().pause();
            mVideoSyncRunnable.killMyself();
            mProgressDisplayRunnable.killMyself();
            pauseAudio();
        }
    }

    protected void releasePlayer() {
        if (player != null) {
            log.d("releasePlayer");
            // The sync and progress runnables are stopped and audio paused before release. Setting
            // player to null makes isPlayerLoaded false and lets setupVideoPlayer build a new
            // player.
            mVideoSyncRunnable.killMyself();
            mProgressDisplayRunnable.killMyself();
            pauseAudio();
            player.release();
            player = null;
            progressBarPrepared = false;
        }
    }

    @Override
    protected void errorAndFinish() {
        // Posted to the UI thread because this is reached from EventBus handlers and player
        // callbacks as well as onCreateContent; the toast is shown before the activity finishes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PlayStreamingContentActivity.this, R.string.error_load_video, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    protected void startSeeking() {
        // Video pauses while the user drags; stopSeeking resumes it.
        if (player != null) {
            log.d("movie paused");
            player.getPlayerControl().pause();
        }
    }

    @Override
    protected void onSeekBarScrub(int scrubProgress) {
        //can be used for skip forward and rewind media
    }

    @Override
    protected void stopSeeking(int seekPosition) {

        if (player != null) {
            // After the seek, pause followed by start resumes playback. The stored
            // mSeekAudioPosition makes the next READY state move native audio to where video
            // actually landed.
            seekTo(seekPosition);
            mSeekAudioPosition = seekPosition;

            player.getPlayerControl().pause();
            player.getPlayerControl().start();
        }

    }

    /**
     * Builds the Intent used to start this Activity. Dispatch with startActivity() or one of its overloads.
     *
     * @param launchingContext Context to launch Intent from
     * @param content          The content to display
     * @param withStereo       Should the intent trigger stereo viewing?
     */
    public static Intent getLaunchIntent(Context launchingContext, ContentLink content, boolean withStereo) {
        // Daydream extras are added only when VRSEUtil reports a Daydream headset.
        // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result back to whoever started the
        // caller.
        Intent intent = new Intent(launchingContext, PlayStreamingContentActivity.class);

        if (VRSEUtil.usingDaydreamHMD(launchingContext)) {
            intent.putExtra(KEY_DAYDREAM, true);
            intent.putExtra(KEY_STARTED_FROM_VR, true);
        }

        intent.putExtra(KEY_CONTENT, content);
        intent.putExtra(KEY_STEREO, withStereo);

        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        return intent;
    }

    /**
     * Same as the three-argument form, plus KEY_FEATURE_BG carrying the given camera value.
     */
    public static Intent getLaunchIntent(Context launchingContext, ContentLink content, boolean withStereo, int feature_bg_camera) {
        Intent intent = new Intent(launchingContext, PlayStreamingContentActivity.class);

        if (VRSEUtil.usingDaydreamHMD(launchingContext)) {
            intent.putExtra(KEY_DAYDREAM, true);
            intent.putExtra(KEY_STARTED_FROM_VR, true);
        }

        intent.putExtra(KEY_CONTENT, content);
        intent.putExtra(KEY_STEREO, withStereo);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra(KEY_FEATURE_BG, feature_bg_camera);
        return intent;
    }

    /**
     * Local variant; the content travels in the same KEY_CONTENT extra, and the activity tells the
     * two types apart later with isLocal.
     */
    public static Intent getLaunchIntent(Context launchingContext, ContentLocal content, boolean withStereo) {
        Intent intent = new Intent(launchingContext, PlayStreamingContentActivity.class);

        if (VRSEUtil.usingDaydreamHMD(launchingContext)) {
            intent.putExtra(KEY_DAYDREAM, true);
            intent.putExtra(KEY_STARTED_FROM_VR, true);
        }

        intent.putExtra(KEY_CONTENT, content);
        intent.putExtra(KEY_STEREO, withStereo);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        return intent;
    }

    /**
     * Local variant that also carries KEY_FEATURE_BG.
     */
    public static Intent getLaunchIntent(Context launchingContext, ContentLocal content, boolean withStereo, int feature_bg_camera) {
        Intent intent = new Intent(launchingContext, PlayStreamingContentActivity.class);

        if (VRSEUtil.usingDaydreamHMD(launchingContext)) {
            intent.putExtra(KEY_DAYDREAM, true);
            intent.putExtra(KEY_STARTED_FROM_VR, true);
        }

        intent.putExtra(KEY_CONTENT, content);
        intent.putExtra(KEY_STEREO, withStereo);
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.putExtra(KEY_FEATURE_BG, feature_bg_camera);
        return intent;
    }


    /**
     * Starts the Activity to play streamed content in stereo.
     * Automatically adds extras KEY_DAYDREAM (true) and KEY_STARTED_FROM_VR (true).
     *
     * @param launchingContext      the context to launch off of
     * @param contentId             the id of the content
     * @param jsonContentLink       the JSON representation of the streaming content to play
     * @param controllerOrientation the orientation of the daydream controller
     */
    public static void startStreamingUnityPlayback(Context launchingContext, int contentId, String jsonContentLink, float... controllerOrientation) {
        // The JSON is parsed into a ContentLink before launch. If parsing throws an IOException,
        // the stack trace is printed and no activity is started. Stereo, VR-start and Daydream
        // extras are always set here, and the controller orientation varargs go in as a float
        // array.
        Intent intent = new Intent(launchingContext, PlayStreamingContentActivity.class);
        ObjectMapper mapper;
        try {
            mapper = new ObjectMapper();
            ContentLink contentLink = mapper.readValue(jsonContentLink, ContentLink.class);
            intent.putExtra(KEY_CONTENT, contentLink);
            intent.putExtra(KEY_STEREO, true);
            intent.putExtra(KEY_STARTED_FROM_VR, true);
            intent.putExtra(KEY_DAYDREAM, true);
            intent.putExtra(KEY_DAYDREAM_CONTROLLER, controllerOrientation);
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            launchingContext.startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateContent() {
        // A missing or wrongly typed KEY_CONTENT extra is caught and printed, leaving mContent
        // null so the activity errors and finishes. The audio sample rate is passed to native code
        // before any audio loads.
        tracker = VRSEApplication.getInstance().getTracker(daydream);
        log.d("onCreateContent");
        try {
            mContent = (Content) getIntent().getSerializableExtra(KEY_CONTENT);
            NativeInterfaceActivity.nativeSetSampleRate(mContent.getAudioSampleRate());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mContent == null) {
            errorAndFinish();
        } else {
            // Local content with a non-empty event id is marked as advent, which makes both
            // loadAudio methods fetch decrypted audio.
            if (isLocal() && mContent.getEventId() != null && !mContent.getEventId().isEmpty()) {
                setIsAdvent(true);
            }

            movieHasStarted = false;
            startMovieEventTriggered = false;
            progressBarPrepared = false;
            startMovieEventTriggered = true;

            final String dimensionValueResolution;
            // Analytics dimensions: a 4K-capable device in stereo sends "UHD", camera 0's format,
            // "streaming" and "vr"; a non-4K device in 2D sends "HD" and "magic window" for the
            // first and last.
            if (StoreManager.is4KCapable(this)) {
                dimensionValueResolution = "UHD";
            } else {
                dimensionValueResolution = "HD";
            }

            final String dimensionValueDelivery = "streaming";
            String dimensionValueFormat = getCameras().get(0).getVideoFormat();

            String dimensionValueViewMode;
            if (mPlayStereo) {
                dimensionValueViewMode = "vr";
            } else {
                dimensionValueViewMode = "magic window";
            }

            tracker.send(new HitBuilders.EventBuilder()
                    .setCustomDimension(1, dimensionValueResolution)
                    .setCustomDimension(2, dimensionValueFormat)
                    .setCustomDimension(3, dimensionValueDelivery)
                    .setCustomDimension(4, dimensionValueViewMode)
                    .setCategory(getString(R.string.analytics_category_play))
                    .setAction(getString(mPlayStereo ? R.string.analytics_action_stereo : R.string.analytics_action_mono))
                    .setLabel(mContent.getId() + " - " + mContent.getTitle())
                    .build());
        }
    }


    @Override
    protected ArrayList<Camera> getCameras() {
        // The cast follows the runtime type of mContent, so a ContentLocal uses its own camera
        // list and anything else is treated as a ContentLink.
        return isLocal() ?
                ((ContentLocal) mContent).getCameras() :
                ((ContentLink) mContent).getCameras();
    }

    @Override
    protected String getPlayback() {
        return isLocal() ?
                ((ContentLocal) mContent).getPlayback() :
                ((ContentLink) mContent).getPlayback();
    }

    @Override
    protected String getMovie(int mCameraIndex) {
        // 2D playback with streaming info prefers a non-empty mono URL. Otherwise local content
        // joins its directory and the camera's video name (for example "dir" and "cam.mp4" give
        // "dir/cam.mp4"), and linked content uses the camera's streaming video URL.
        String movieFilePath;
        // Streaming returns mono or stereo
        if (!mPlayStereo && getCameras().get(mCameraIndex).getStreaming() != null) {
            movieFilePath = getCameras().get(mCameraIndex).getStreaming().getVideoMono();
            if (isValidString(movieFilePath)) {
                return movieFilePath;
            }
        }
        if (isLocal()) {
            movieFilePath =
                    ((ContentLocal) mContent).getPath() +
                            File.separator +
                            ((ContentLocal) mContent).getCameras().get(mCameraIndex).getVideo();
        } else {
            movieFilePath = ((ContentLink) mContent).getCameras().get(mCameraIndex).getStreaming().getVideo();
        }
        return movieFilePath;
    }


    @Override
    boolean setupVideoPlayer(final int mCameraIndex, final int seekPosition) {
        // The first call creates the player, registers mGlobe and this activity as listeners, and
        // points it at mGlobe's movie surface. Later calls only seek to seekPosition. prepare runs
        // only when playerNeedsPrepare is set, and the method always returns true.
        String movieFilePath = getMovie(mCameraIndex);

        if (player == null) {
            log.d("ExoPlayer.create");
            synchronized (this) {

                player = new DemoPlayer(getRendererBuilder(movieFilePath));
                playerNeedsPrepare = true;
            }

            player.setPlayWhenReady(true);
            player.addListener(mGlobe);
            player.addListener(this);
            player.setSurface(mGlobe.getMovieSurface());
        } else {
            seekTo(seekPosition);
        }

        if (playerNeedsPrepare) {
            player.prepare();
            playerNeedsPrepare = false;
        }
        return true;
    }

    @Override
    boolean isPlaying() {
        if (player != null && player.getPlayerControl().isPlaying()) {
            return true;
        }
        return false;
    }

    public void onEvent(VideoPlaybackErrorEvent e) {
        // Any playback error event ends the activity with a toast.
        errorAndFinish();
    }

    // EventBus onEvent
    public void onEvent(StartMovieEvent event) {
        log.d("onEvent", "StartMovieEvent");

        // Sorts the event's list in place.
        ArrayList<Integer> mDataAmounts = event.dataAmount;
        Collections.sort(mDataAmounts);

        startMovieEventTriggered = true;

        // Auto-start from this event happens only in mono, once, and only after the user trigger.
        // Otherwise, if audio was flagged as behind, playback resumes.
        if (!movieHasStarted && !mPlayStereo && userStartEventTriggered) {
            log.d("startMovieEvent");
            movieHasStarted = true;
            startContent();

        } else if (audioBehind) {
            audioBehind = false;
            resumeMovie();
            log.d("audioBehind");
        }
    }

    //locate audio directory
    private String getStreamedAudioPath(ContentLink content, String audio) {

        // The ContentLocal is used only to hold the content directory's name. The result is
        // "<external files dir>/<fixed folder>/<dir name>/Stream/<audio file>".
        ContentLocal audioContent = new ContentLocal();
        audioContent.setPath(ContentManager.getContentDir(content).getName());

        File pathPrepender = new File(VRSEApplication.getInstance().getExternalFilesDir(null), "WITHIN");

        return pathPrepender + "/" + audioContent.getPath() + File.separator + "Stream" + File.separator + audio;
    }

    // load all camera audio from stream
    @Override
    protected void loadAudio() {
        // Proceeds only if camera 0 has audio. Paths from every camera are then collected in
        // camera order, skipping cameras with no audio list, and all are sent to native code in
        // one array.
        log.d("loadAudio");

        if (useSound(0)) {  // test for audio on camera zero
            ArrayList<String> pathRaws;
            ArrayList<Camera> cameras = getCameras();

            if (isLocal() && isAdvent()) {
                log.d("loadAudio", "load encrypted audio");

                pathRaws = DecryptAudioUtil.getInstance().getDecryptedAudio(cameras);

            } else if (isLocal()) {
                pathRaws = new ArrayList<>();
                for (int i = 0; i < cameras.size(); i++) {
                    if (cameras.get(i).getAudio() == null) continue;
                    for (String audio : cameras.get(i).getAudio()) {
                        pathRaws.add(((ContentLocal) mContent).getPath() + File.separator + ContentUtil.getFileNameFromURL(audio));
                    }
                }
            } else {
                pathRaws = new ArrayList<>();
                for (int i = 0; i < cameras.size(); i++) {
                    if (cameras.get(i).getStreaming().getAudio() == null) continue;
                    for (String audio : cameras.get(i).getStreaming().getAudio()) {
                        pathRaws.add(getStreamedAudioPath((ContentLink) mContent, ContentUtil.getFileNameFromURL(audio)));
                    }
                }
            }

            // Guards both a null result from decryption and an empty list; native code is not
            // called when there are no paths.
            if (pathRaws != null && pathRaws.size() > 0) {
                String[] streamArr = new String[pathRaws.size()];
                pathRaws.toArray(streamArr);
                NativeInterfaceActivity.nativeLoadAudio(streamArr);
            }
        }
    }

    @Override
    protected void loadAudio(int cameraIndex) {
        // Loads only the given camera's audio files. The advent path wraps the camera in a
        // one-item list because DecryptAudioUtil takes a list.
        if (useSound(cameraIndex)) {
            Camera camera = getCameras().get(cameraIndex);
            ArrayList<String> pathRaws = new ArrayList<>();
            if (isLocal() && isAdvent()) {
                ArrayList<Camera> single = new ArrayList<>();
                single.add(camera);
                pathRaws = DecryptAudioUtil.getInstance().getDecryptedAudio(single);
            } else if (isLocal()) {
                for (String audio : camera.getAudio()) {
                    pathRaws.add(((ContentLocal) mContent).getPath() + File.separator +
                            ContentUtil.getFileNameFromURL(audio));
                }
            } else {
                for (String audio : camera.getStreaming().getAudio()) {
                    pathRaws.add(getStreamedAudioPath((ContentLink) mContent,
                            ContentUtil.getFileNameFromURL(audio)));
                }
            }

            // Unlike the all-cameras form, this passes the array to native code without checking
            // it is non-empty.
            String[] streamArr = new String[pathRaws.size()];
            pathRaws.toArray(streamArr);
            NativeInterfaceActivity.nativeLoadAudio(streamArr);
        }
    }


    @Override
    protected boolean useSound(int cameraIndex) {
        // True when the camera's audio array is non-null and non-empty. Local content reads the
        // camera's audio list; streamed content reads it from the camera's streaming section.
        return isLocal() ?
                getCameras().get(cameraIndex).getAudio() != null &&
                        getCameras().get(cameraIndex).getAudio().length > 0 :
                getCameras().get(cameraIndex).getStreaming().getAudio() != null &&
                        getCameras().get(cameraIndex).getStreaming().getAudio().length > 0;
    }

    public void onEventMainThread(OnConnectivityEvent event) {

        // EventBus delivers this handler on the main thread, so the views can be changed directly.
        // On reconnect the notice is hidden, and an idle player is paused, re-prepared and set to
        // play.
        isNetworkConnected = event.isNetworkConnected;

        if (isNetworkConnected) {
            hideInternetNotification();

            if (isVideoIdle) {
                pausePlayer();

                player.prepare();
                player.setPlayWhenReady(true);
            }
        } else {

            // While video is still playing the notice is held back; the idle branch of
            // onStateChanged shows it when playback stops offline.
            if (!isPlaying()) {
                showInternetNotification();
            }
        }
    }

    // DemoPlayer hook
    @Override
    public int numberOfTimesBuffering() {
        return bufferingTotal;
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        String logLine = "playWhenReady=" + playWhenReady + ", playbackState=";

        // STATE_ENDED deliberately reaches the idle branch with isVideoEnded set, so an ended
        // video also leaves isVideoIdle true.
        switch (playbackState) {
            case ExoPlayer.STATE_ENDED:
                isVideoIdle = false;
                log.d("onStateChanged", logLine + "ended");
                isVideoEnded = true;
                // falls through to the idle handling

            case ExoPlayer.STATE_IDLE:
                isVideoIdle = true;
                log.d("onStateChanged", logLine + "idle");

                // Offline takes priority over end of video: any idle state without network pauses
                // and shows the notice instead of completing.
                if (!isNetworkConnected) {
                    hideBuffer();
                    pausePlayer();
                    showInternetNotification();

                } else if (isVideoEnded) {  // here is where we hit the end...
                    hideBuffer();
                    pausePlayer();

                    onPlaybackComplete();

                } else {
                    log.d("onStateChanged", logLine + "idle", "network connected and video not ended");
                    // An idle player that should be playing is treated as a stall: sync stops,
                    // audio pauses and buffering shows.
                    if (playWhenReady) {
                        mVideoSyncRunnable.killMyself();
                        pauseAudio();
                        showBuffer();
                    }
                }
                break;

            case ExoPlayer.STATE_PREPARING:
                isVideoEnded = false;
                isVideoIdle = false;
                log.d("onStateChanged", logLine + "preparing");

                // While loading, audio is paused and sync stopped so audio does not run ahead of
                // frozen video.
                if (playWhenReady) {
                    mVideoSyncRunnable.killMyself();
                    pauseAudio();
                    showBuffer();
                }
                break;

            case ExoPlayer.STATE_BUFFERING:
                bufferingTotal++;
                isVideoEnded = false;
                isVideoIdle = false;

                log.d("onStateChanged", logLine + "buffering at " + getVideoPosition());

                if (playWhenReady) {
                    mVideoSyncRunnable.killMyself();
                    pauseAudio();
                    showBuffer();
                }

                break;

            case ExoPlayer.STATE_READY:
                isVideoEnded = false;
                isVideoIdle = false;
                log.d("onStateChanged", logLine + "ready at " + getVideoPosition());

                // The first ready state of a player sets up the progress bar. Each ready state
                // with playWhenReady hides buffering and restarts audio and the sync runnable when
                // the content has sound.
                if (playWhenReady) {
                    if(!progressBarPrepared) {
                        progressBarPrepared = true;
                        prepareProgressBar();
                    }

                    hideBuffer();

                    if (useSound()) {

                        if (mSeekAudioPosition > 0) {
                            mSeekAudioPosition = -1;
                            // Audio is moved to the position video reports now, not the requested
                            // seek target, so both resume from the same point.
                            int currentVideoPosition = getVideoPosition();
                            log.d("onStateChanged", "audio seek=" + currentVideoPosition);

                            NativeInterfaceActivity.nativeSeekAudio(currentVideoPosition);

                            NativeInterfaceActivity.nativeSetAudioPlayback(true);
                        } else {
                            playAudio();
                            log.d("onStateChanged", "resuming at " + getVideoPosition());
                        }

                        mVideoSyncRunnable.start(300);
                    }
                }

                break;

            default:
                isVideoEnded = false;
                isVideoIdle = false;
                log.d("onStateChanged", logLine + "unknown");

                // Any state outside the five handled ones ends playback with an error.
                errorAndFinish();
                break;

        }
    }

    @Override
    public void onError(Exception e) {
        // Only marks the player for preparation; the next setupVideoPlayer call calls prepare
        // again.
        playerNeedsPrepare = true;
        log.d("streamingError: " + e.getMessage());
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        log.d("onVideoSizeChanged", "widthxheight=" + width + "x" + height);
    }

    public boolean isLocal() {
        // Both checks use the runtime type of mContent, so while mContent is null both return
        // false.
        return mContent instanceof ContentLocal;
    }

    public boolean isLink() {
        return mContent instanceof ContentLink;
    }

}
