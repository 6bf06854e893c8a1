/*
 * Runs a 360-degree video player screen in one of two modes: stereo VR, driven by gaze or a
 * Daydream controller, or a mono "magic window", driven by phone rotation and touch drags. The
 * owning activity forwards its lifecycle, back and key calls here, and subclasses supply the real
 * video and audio player through the abstract hooks near the end. Each frame, onNewFrame reads the
 * head pose and updates the cursor, globe and 3D panels, then onDrawEye draws the globe plus
 * whichever overlay state the volatile flags select. Those flags are written from the UI thread,
 * handler callbacks and queued GL events, so most render changes go through queueEvent. Two
 * runnables on mHandler drive the progress display and analytics and the audio/video sync while
 * playing; pause, seek and completion stop them. onCreate must run first because it creates the
 * handlers, views and GvrView that the other methods use.
 */
package com.altalin.vrsecardboard.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NavUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.vr.sdk.base.AndroidCompat;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrActivity;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;
import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.ControllerManager;
import com.altalin.SELogUtil;
import com.altalin.audiovideo.audio.AudioEngine;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.managers.StoreManager;
import com.altalin.contentdownloadplugin.models.within.Content;
import com.altalin.contentdownloadplugin.models.within.Subtitles;
import com.altalin.contentdownloadplugin.models.within.VideoFormat;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCodeManager;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCode_Plugins;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorSeverity;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.advents.AdventManager;
import com.altalin.vrsecardboard.events.StartContentFromVREvent;
import com.altalin.vrsecardboard.events.VideoStartEvent;
import com.altalin.vrsecardboard.models.ToggleSeekbar;
import com.altalin.vrsecardboard.services.SelfDestructService;
import com.altalin.vrsecardboard.ui.MovieGlobe;
import com.altalin.vrsecardboard.util.AppReviewUtil;
import com.altalin.vrsecardboard.util.FontUtil;
import com.altalin.vrsecardboard.util.TitleUtil;
import com.altalin.vrsecardboard.util.VRSEUtil;
import com.altalin.vrsecardboard.vr3d.input.TriggerEvent;
import com.altalin.vrsecardboard.vr3d.input.TriggerListener;
import com.altalin.vrsecardboard.vr3d.objects.Panel;
import com.altalin.vrsecardboard.vr3d.objects.SelectablePanel;
import com.altalin.vrsecardboard.vr3d.util.ShaderUtils;
import com.altalin.vrsecardboard.vr3d.util.Vector3;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;

import within.android.siren.FrameRateListener;
import within.android.siren.SirenApi;

/**
 * One instance serves as the GvrView stereo renderer, the click listener for the mono buttons and
 * the listener for whichever seek bar onCreate picks.
 */
public abstract class PlayContentBaseManager implements GvrView.StereoRenderer, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Milliseconds between sync passes in VideoSyncRunnable when no recheck is pending;
     * resumeMovie also uses it as the delay before the first pass.
     */
    protected static final int VIDEO_SYNC_DELAY = 10000;
    protected static final boolean USE_SOUND = true;
    static final SELogUtil log = new SELogUtil(PlayContentBaseManager.class.getSimpleName());
    /**
     * Intent extra names; onCreate only tests whether the started-from-VR and daydream extras are
     * present, never their values.
     */
    protected static String KEY_FEATURE_BG = "featurebg";
    protected static String KEY_CONTENT = "content";
    protected static String KEY_CONTENT_ID = "contentID";
    protected static String KEY_STARTED_FROM_VR = "startedFromVR";
    protected static String KEY_DAYDREAM = "daydream";
    protected static String KEY_DAYDREAM_CONTROLLER = "daydreamController";
    /**
     * Two zero-padded fields for minutes and seconds; 125000 ms renders as 02:05, and minutes are
     * not wrapped at 60, so 3725000 ms renders as 62:05.
     */
    private static final String TIME_FORMAT = "%02d:%02d";
    private static final String VIDEO_CATEGORY = "Video";
    /**
     * Length of the full foreground bar in scale units; at 25% progress updateObjects gives it
     * scale 0.5 and x -1.5, and puts the indicator at -2 + 2 × 0.5 = -1.
     */
    private static final float PROGRESS_BAR_WIDTH = 2f;
    /**
     * Clip planes shared by the per-eye perspective and the magic-window projection; the panels
     * are placed between z -0.5 and -5, inside this range.
     */
    private static final float Z_NEAR = 0.1f;
    private static final float Z_FAR = 110.0f;
    /**
     * The camera sits just in front of the origin looking back at it with y up, so the view matrix
     * is almost pure head rotation.
     */
    private static final float CAMERA_Z = 0.01f;
    /**
     * Vertical field of view in degrees for the mono projection built in onSurfaceChanged; stereo
     * uses each eye's own perspective instead.
     */
    private static final float MAGIC_WINDOW_FIELD_OF_VIEW = 60f;
    /**
     * Ids carried by the SelectablePanels and switched on in buttonTriggerListener, so each value
     * must stay distinct.
     */
    protected static final int BTN_SHARE = 0;
    protected static final int BTN_REPLAY = 1;
    protected static final int BTN_MORE = 2;
    protected static final int BTN_PLAY = 3;
    protected static final int BTN_CLOSE_GRID = 4;
    protected static final int BTN_RIGHT = 5;
    protected static final int BTN_LEFT = 6;
    protected static final int BTN_PROGRESS_BAR = 7;
    protected static final int BTN_START_CONTENT = 8;
    /**
     * Base subtitle scale; displaySubtitle multiplies it by the square root of the subtitle depth,
     * so depth 4 gives a width scale of 0.6.
     */
    private static float subtitleXscale = 0.3f;
    /**
     * Normal gaze-cursor scale; the auto-hide loop enlarges it 1.2 times, to 0.24, while a VR
     * control or a seekable bar is selected.
     */
    private static float cursorScale = 0.2f;
    /**
     * Degrees used two ways: isInRange accepts a roll within 15 of a Rotation's angle, and in
     * Daydream mode the controller orientation is rotated by -15 degrees about x before it aims
     * the cursor.
     */
    private static final int CONTROLLER_ANGLE_OFFSET = 15;
    protected final float[] mRotationMatrix = new float[16];
    /**
     * True while an auto-hide countdown is armed; it goes through the synchronized accessors
     * because tap handlers and the countdown runnable both change it.
     */
    public boolean stateTappedTimeout = false;
    /**
     * Set by the countdown runnable once it runs while armed, so doTriggerTimeout will not post a
     * second loop beside it.
     */
    public boolean isRunning = false;
    /**
     * Head view from the last onNewFrame; in mono mode onDrawEye rotates it in place for the
     * globe, and updateObjects uses it for panels that follow the head.
     */
    protected float[] mHeadView = new float[16];
    /**
     * When set, VideoSyncRunnable reschedules after 1 second instead of VIDEO_SYNC_DELAY.
     */
    protected boolean mSyncRecheck = false;
    public Handler mHandler;
    protected GestureDetector gestureDetector;
    protected GvrView mCardboardView;
    protected Activity mActivity;
    protected int contentId;
    protected HashMap<String, String> sirenProperties;
    protected ToggleSeekbar mProgressBar;
    protected View mStereoSeekLayout;
    protected View mMonoButtonsLayout;
    protected View mInsertOverlay;
    protected View mRotateOverlay;
    protected boolean mPlayStereo;
    protected MovieGlobe mGlobe;
    protected boolean mFirstPlay;
    protected TextView mTimeElapsedView;
    protected Handler mSubtitleHandler;
    protected Button mPlayMonoButton;
    protected boolean playerPaused;
    /**
     * Both runnables start stopped; their start and killMyself methods are the only way to turn
     * the loops on and off.
     */
    VideoSyncRunnable mVideoSyncRunnable = new VideoSyncRunnable();
    ProgressDisplayRunnable mProgressDisplayRunnable = new ProgressDisplayRunnable();
    /**
     * Last position in ms that the user dragged the seek bar to, kept for the elapsed-time text
     * and the log.
     */
    int mSeek = 0;
    /**
     * Set at the end of onSurfaceCreated; doCardboardTrigger ignores taps until then because the
     * 3D panels do not exist yet.
     */
    protected boolean surfaceReady;
    private FrameRateListener fpsTracker;
    /**
     * Reused for every tap: it is cleared before dispatch, and a panel that handles the tap marks
     * it consumed so the hide-controls fallback can tell.
     */
    private TriggerEvent mTriggerEvent = new TriggerEvent();
    private float mRoll = 0.0f;
    private float[] mView = new float[16];
    private float[] mCamera = new float[16];
    /**
     * Index of the current stream, set by startMovie and passed to useSound to decide whether the
     * audio engine is touched.
     */
    private int mCameraIndex = 0;
    /**
     * Mono projection, rebuilt on every surface size change.
     */
    private float[] projectionMatrix = new float[16];
    /**
     * Destination chosen by the Share or More buttons; launchIntent acts on it when the user taps
     * while the remove-headset prompt shows.
     */
    private LinkTarget mIntentTarget;
    private SelectablePanel mBtnShare, mBtnMore, mBtnPlay;
    protected SelectablePanel mBtnReplay;

    private SelectablePanel mBtnGridLeft, mBtnGridRight, mBtnCloseGrid;

    private SelectablePanel progressBarBG;
    private SelectablePanel progressBarFG;
    private Panel scrubHandle;
    private Panel mCursor;
    private Panel mInstructionRemovePanel;
    /**
     * Dispatches selections of the 3D panels by id; processTrigger calls from doCardboardTrigger
     * invoke it, so changes to Android views are posted to the UI thread and render flags are set
     * through queueEvent.
     */
    private TriggerListener buttonTriggerListener = new TriggerListener() {
        @Override
        public void onTrigger(final int id) {
            log.d("buttonTriggerListener : onTrigger : id=" + id);
            switch (id) {
                case BTN_SHARE:
                    // Share does not leave at once: it shows the remove-headset prompt, and the
                    // next tap in doCardboardTrigger calls launchIntent.
                    mIntentTarget = LinkTarget.SHARE;
                    mCardboardView.queueEvent(
                            new Runnable() {
                                @Override
                                public void run() {
                                    mShowStereoRemoveInstructions = true;
                                }
                            }
                    );
                    break;
                case BTN_PLAY:
                    // After playback completes the play button replays; otherwise
                    // mVrPlayButtonState, true while playing, decides whether it pauses or
                    // resumes.
                    if (mPlaybackComplete) {
                        replayMovie();
                    } else {
                        if (mVrPlayButtonState) {
                            updatePlayButtonState(false);
                            pauseMovie();
                        } else {
                            updatePlayButtonState(true);
                            resumeMovie();
                        }
                    }
                    break;
                case BTN_MORE:
                    mIntentTarget = LinkTarget.MORE;
                    pauseMovie();
                    // Daydream mode has no remove-headset step, so navigation is launched right
                    // away on the UI thread.
                    if (daydream) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                launchIntent();
                            }
                        });
                    } else {
                        // ask if they want to continue watching the current video
                        mCardboardView.queueEvent(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        mShowStereoRemoveInstructions = true;
                                    }
                                }
                        );
                    }
                    break;
                case BTN_REPLAY:
                    hideUI();
                    replayMovie();
                    break;
                case BTN_CLOSE_GRID:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    break;
                // Closing mBtnStart is what lets later taps in doCardboardTrigger reach the
                // playback controls instead of the start button.
                case BTN_START_CONTENT:
                    onStartContentTrigger();

                    mBtnStart.close();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mInsertOverlay.setVisibility(View.GONE);
                        }
                    });
                    break;

                case BTN_LEFT:
                    break;
                case BTN_RIGHT:
                    break;
                case BTN_PROGRESS_BAR:
                    // seek to the point on the bar where the user is looking
                    float hit = (scrubHandleDist + 2) / 4f;
                    // Same start, seek, stop order the seek bar listener uses, with one target
                    // position for both seekTo and stopSeeking.
                    startSeeking();
                    seekTo((int) (getVideoDuration() * hit));
                    stopSeeking((int) (getVideoDuration() * hit));
                    break;
            }
        }
    };
    private AudioManager mAudioManager;
    /**
     * Focus changes are only logged; playback does not react to losing focus here.
     */
    AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            log.d("mAudioFocusChangeListener", "audio focus changed " + focusChange);
        }
    };
    protected boolean hasWebContent;
    /**
     * True while the VR play button shows the pause label; it starts true to match the pause
     * texture set in setupStereoObjects.
     */
    private boolean mVrPlayButtonState = true;
    private AudioEngine audioEngine;
    private boolean isAdvent = false;
    /**
     * Set by errorAndFinish so that later player exceptions in pauseMovie and onDestroy are not
     * logged again as fatal errors.
     */
    private boolean didErrorOccur = false;
    private Panel mTimeElapsedPanel, mTotalTimePanel;
    private TextView timeTextView;
    private Subtitles mSubtitles;
    /**
     * Milliseconds by which the video had run past a subtitle's end when hideSubtitle fired late;
     * the next hide delay is shortened by it.
     */
    private int mSubtitleDifference;
    private Panel subtitlePanel;
    private String mSubtitleLanguage;
    private float scrubHandleDist;
    /**
     * Model matrix for the globe and the mono vertical-tilt matrix it is built from, both rebuilt
     * in onDrawEye.
     */
    private float[] globeMatrix;
    private float[] globeVerticalRotationM;
    private float globeHorizontalRotation;
    private TextView mInstructionRemoveTextView;
    private Panel mInstructionRemoveText;
    /**
     * Index of the next subtitle to schedule; getNextSubtitle leaves it one past the subtitle it
     * returns.
     */
    private int mSubtitleIndex;
    private Rotation rotation;
    /**
     * Analytics counters in ms: furthestWatched is the largest position seen, lastWatchedPosition
     * the previous tick, and totalPlayTime sums only forward steps under one second, so seeks are
     * not counted as watching.
     */
    private long furthestWatched = 0;
    private long lastWatchedPosition = 0;
    private int totalPlayTime = 0;
    /**
     * Seconds value last drawn into the elapsed-time panel, so its texture is rebuilt only when it
     * differs.
     */
    private int mTimeElapsedInSeconds;
    /**
     * Allows one tracking reset after NaN head angles; a second NaN restarts the activity.
     */
    private boolean attemptedReset;
    public SelectablePanel mBtnStart;

    protected PlayContentBaseManager() {
        globeMatrix = new float[16];
        globeVerticalRotationM = new float[16];
    }

    public void setIsAdvent(boolean isAdvent) {
        this.isAdvent = isAdvent;
    }

    public boolean isAdvent() {
        return isAdvent;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    /**
     * Uses mProgressBar, so it is only valid after onCreate has picked the mono or stereo bar.
     */
    public void setSeekingEnabled(boolean enable) {
        this.seekEnabled = enable;
        mProgressBar.setSeekingEnabled(enable);
    }

    /**
     * Returns true only for advent content: a local copy is deleted, the content list is started
     * with everything above it cleared, and this activity finishes. Otherwise false leaves back
     * handling to the caller.
     */
    public boolean onBackPressed() {
        log.d("onBackPressed");
        Content content = getContent();
        if (content != null && AdventManager.getInstance().isAdvent(getContent().getId())) {
            log.d("onBackPressed", "isAdvent");

            if (WithinContentLoader.getInstance().isLocal(contentId)) {
                SelfDestructService.deleteContent(contentId);
            }
            Intent mainView = new Intent(mActivity, SelectContentActivity.class);
            mainView.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivity.startActivity(mainView);
            mActivity.finish();
            return true;
        }
        return false;
    }

    /**
     * Builds the whole player screen. It returns false only when onCreateContent fails, and in
     * that case it has already set the layout but returns before the handlers, overlays and
     * GvrView are set up.
     */
    protected boolean onCreate(Bundle savedInstanceState) {
        setStreaming(isStreaming());
        if (mPlayStereo) {
            // Started-from-VR and daydream are honoured only in stereo mode, and the presence of
            // the extra alone turns each on.
            if (mActivity.getIntent().hasExtra(PlayContentBaseManager.KEY_STARTED_FROM_VR)) {
                startedFromVR = true;
            }
            log.d("startedFromVR = " + startedFromVR);
            if (mActivity.getIntent().hasExtra(PlayContentBaseManager.KEY_DAYDREAM)) {
                daydream = true;
            }
        }

        // The tracker and default properties are read before mono forces daydream off, so the
        // properties are built with the flag as read from the intent.
        tracker = VRSEApplication.getInstance().getTracker();
        sirenProperties = VRSEApplication.getInstance().getDefaultTrackerProperties(daydream);
        fpsTracker = tracker.GetFPSLogger();
        if (!mPlayStereo) { // can't play Mono in Daydream
            daydream = false;
        }
        setStreaming(false);

        // Registered here, unregistered in onPause and registered again in onResume; the two
        // onEvent methods below receive the posted events.
        EventBus.getDefault().register(this);
        rotation = Rotation.LANDSCAPE;
        surfaceReady = false;
        setRotationAnimation();
        mActivity.setContentView(R.layout.activity_vr);

        if (!onCreateContent()) {
            return false;
        }
        // Read again after onCreateContent; this value feeds the delivery dimension below and the
        // buffering count sent in onPause.
        setStreaming(isStreaming());

        FontUtil.applyFont(mActivity.getAssets(), FontUtil.Font.DEFAULT,
                (TextView) mActivity.findViewById(R.id.insert_device_cardboard),
                (TextView) mActivity.findViewById(R.id.rotate_device_to_start));

        // Both handlers are bound to the thread running onCreate, so the progress, sync, subtitle
        // and auto-hide runnables all run there.
        mHandler = new Handler();
        mSubtitleHandler = new Handler();
        AndroidCompat.setVrModeEnabled(mActivity, mPlayStereo);

        gestureDetector = new GestureDetector(mActivity, new RotationPan());
        mCardboardView = setupGvrView(mPlayStereo, gestureDetector);
        // Async reprojection is only tried in stereo on a Daydream headset, and the call's own
        // success is the last condition, so sustained performance mode is turned on only when
        // reprojection was enabled.
        if (mPlayStereo &&
                VRSEApplication.getInstance().isDaydreamHMD()
                && mCardboardView.setAsyncReprojectionEnabled(true)) {
            log.d("Successfully enabled scanline racing.");
            AndroidCompat.setSustainedPerformanceMode(mActivity, true);
        } else {
            log.d("Failed to enable scanline racing.");
        }
        mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Matrix.setIdentityM(mRotationMatrix, 0);

        mInsertOverlay = mActivity.findViewById(R.id.playContentInsertInstructions);
        mRotateOverlay = mActivity.findViewById(R.id.playContentRotateInstructions);
        if (!mPlayStereo) {
            mInsertOverlay.setVisibility(View.GONE);
            mRotateOverlay.setVisibility(View.VISIBLE);
        } else {
            mInsertOverlay.setVisibility(View.VISIBLE);
            mRotateOverlay.setVisibility(View.GONE);
        }

        // Start state of the render flags: stereo shows the start button and the insert overlay
        // until content starts; mono waits for the phone to be turned upright, as checked in
        // updateObjects.
        mShowStereoInsertInstructions = mPlayStereo;
        mShowMonoRotateInstructions = !mPlayStereo;
        mMonoButtonsLayout = mActivity.findViewById(R.id.playContentMonoButtons);
        mMonoButtonsLayout.setVisibility(View.GONE);
        if (!mPlayStereo) {
            mMonoButtonsLayout.findViewById(R.id.playContentBtnShare).setOnClickListener(this);
            mMonoButtonsLayout.findViewById(R.id.playContentBtnReplay).setOnClickListener(this);
            mMonoButtonsLayout.findViewById(R.id.playContentBtnMore).setOnClickListener(this);
            FontUtil.applyFont(mActivity.getAssets(), FontUtil.Font.DEFAULT,
                    (TextView) mMonoButtonsLayout.findViewById(R.id.playContentBtnShare),
                    (TextView) mMonoButtonsLayout.findViewById(R.id.playContentBtnReplay),
                    (TextView) mMonoButtonsLayout.findViewById(R.id.playContentBtnMore));
            mPlayMonoButton = (Button) mMonoButtonsLayout.findViewById(R.id.playContentBtnPlay);
            mPlayMonoButton.setOnClickListener(this);
            mPlayMonoButton.setActivated(true);
            // The progress bar and elapsed-time view come from the mono or stereo layout, and
            // everything below uses whichever pair was picked here.
            mProgressBar = (ToggleSeekbar) mMonoButtonsLayout.findViewById(R.id.playProgressMono);
            mTimeElapsedView = (TextView) mActivity.findViewById(R.id.playContentTimeElapsed);
        } else {
            mProgressBar = (ToggleSeekbar) mActivity.findViewById(R.id.playProgressStereo);
            mTimeElapsedView = (TextView) mActivity.findViewById(R.id.playContentTimeElapsedStereo);
        }

        mProgressBar.setOnSeekBarChangeListener(this);
        mStereoSeekLayout = mActivity.findViewById(R.id.playContentStereoSeekLayout);
        mStereoSeekLayout.setVisibility(View.GONE);

        // A content id not yet stored marks a first play; it is stored at once, so later sessions
        // see false. On a first play the More buttons start the content list in a fresh task
        // instead of navigating up.
        mFirstPlay = !StoreManager.fetchFeatureIds(mActivity).contains(contentId);
        if (mFirstPlay) {
            StoreManager.addFeature(mActivity, contentId);
        }

        if (mActivity.getIntent().hasExtra("hasWebContent")) {
            hasWebContent = mActivity.getIntent().getExtras().getBoolean("hasWebContent");
            log.d("onCreate", "BaseContentWeb", String.valueOf(hasWebContent));
        } else {
            log.d("onCreate", "BaseContentWeb", "No extra");
        }
        // Content started from VR skips both instruction overlays.
        if (startedFromVR) {
            mInsertOverlay.setVisibility(View.GONE);
            mRotateOverlay.setVisibility(View.GONE);
        }

        mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        // The analytics format comes from stream 0 even though startMovie can choose another
        // stream.
        dimensionFormat = getVideoFormat(0).name().toLowerCase();
        dimensionValueDelivery = streaming ? "streaming" : "downloaded";
        dimensionValueViewMode = mPlayStereo ? "vr" : "magic window";

        sirenProperties.put("viewingType", mPlayStereo ? "VR" : "Magic Window");
        sirenProperties.put("headsetType", mPlayStereo ? (daydream ? "Daydream View" : "Cardboard") : "None");
        sirenProperties.put("videoFormat", dimensionFormat);

        // With a controller, the phone-style progress bar and time texts are hidden, and the close
        // button starts the content list and finishes.
        if (daydream) {
            ControllerEventListener listener = new ControllerEventListener();
            mControllerManager = new ControllerManager(mActivity, listener);
            mController = mControllerManager.getController();
            mController.setEventListener(listener);
            mProgressBar.setSeekingEnabled(false);
            mProgressBar.setVisibility(View.GONE);
            mTimeElapsedView.setVisibility(View.GONE);
            mActivity.findViewById(R.id.playContentDurationStereo).setVisibility(View.GONE);
            mCardboardView.setOnCloseButtonListener(new Runnable() {
                @Override
                public void run() {
                    mActivity.startActivity(new Intent(mActivity, SelectContentActivity.class));
                    mActivity.finish();
                }
            });
        } else {
            mCardboardView.setOnCloseButtonListener(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }

        // Only a GvrActivity is given the view, so the GVR lifecycle hookup depends on the
        // activity type.
        if (mActivity instanceof GvrActivity) {
            ((GvrActivity) mActivity).setGvrView(mCardboardView);
        }
        return true;
    }

    /**
     * Makes this object the renderer of the layout's GvrView and sends its touches to the gesture
     * detector, whose RotationPan turns taps into triggers and mono drags into globe rotation.
     */
    private GvrView setupGvrView(boolean stereoEnabled, @Nullable GestureDetector detector) {
        GvrView gvrView = mActivity.findViewById(R.id.video_gvr_view);
        gvrView.setRenderer(this);
        gvrView.setStereoModeEnabled(stereoEnabled);
        if (detector != null) {
            gvrView.setOnTouchListener((v, e) -> detector.onTouchEvent(e));
        }
        return gvrView;
    }

    /*
     * Uses a crossfade rotation animation when changing orientation between mono and VR
     */
    protected void setRotationAnimation() {
        Window win = mActivity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
        win.setAttributes(winParams);
    }

    /**
     * Playback resumes only when no controls or instruction overlays show, so a paused control
     * screen or unstarted content stays paused on return.
     */
    protected void onResume() {
        mCardboardView.onResume();
        if (fpsTracker != null)
            fpsTracker.onResume();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (!mDisplayButtons && !mShowStereoInsertInstructions && !mShowMonoRotateInstructions) {
            resumeMovie();
        }

        int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request permanent focus.
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            log.d("onResume", "audio focus granted");
        } else log.w("onResume", "audio focus not granted");
    }

    /**
     * Session analytics are sent only when the activity is finishing; every pause still stops
     * playback and gives up audio focus.
     */
    protected void onPause() {
        mCardboardView.onPause();
        if (fpsTracker != null) {
            fpsTracker.onPause();
        }
        // Read before the copies below drop the key, because the tracker calls take it as a
        // separate argument.
        String contentStrId = sirenProperties.get("contentStrId");
        EventBus.getDefault().unregister(this);

        if (mActivity.isFinishing()) {
            log.d("onPause", "isFinishing");

            mHandler.removeCallbacksAndMessages(null);

            boolean excepted = false;
            double furthestWatchedPercent = -1;
            try {
                // 45000 ms furthest in a 90000 ms video gives 50.0; a zero duration gives infinity
                // or NaN rather than an exception, and NaN fails both bounds below.
                furthestWatchedPercent = (double) furthestWatched / (double) getVideoDuration() * 100;
            } catch (Exception e) {
                excepted = true;
            }
            // Only 0..100 is reported as furthest watched; anything else, including the -1 left
            // when the duration call throws, is sent as an app error carrying the raw inputs.
            if (furthestWatchedPercent <= 100 && furthestWatchedPercent >= 0) {
                HashMap<String, String> props = new HashMap<>(sirenProperties);
                props.remove("contentStrId");
                tracker.ContentFurthestWatched(contentStrId, (int) furthestWatchedPercent,
                        getVideoPosition(), props);
            } else {
                String videoLength = "null";
                try {
                    videoLength = String.valueOf(getVideoDuration());
                } catch (Exception e) {
                }
                tracker.AppError(
                        "Incorrect FurthestWatchedPercent" + (long) furthestWatchedPercent,
                        "Incorrect FurthestWatchedPercent_" + (long) furthestWatchedPercent
                                + " = floor(((double)furthestWatched_" + furthestWatched
                                + "/(double)VideoLength_" + videoLength
                                + ")*10)*10 ; Error on math? " + Boolean.toString(excepted),
                        sirenProperties);
            }
            if (streaming) {
                sirenProperties.put("timesBuffered", String.valueOf(numberOfTimesBuffering()));
            }
            // Sessions past 30% count toward the review prompt; the -1 from a failed duration call
            // does not.
            if (furthestWatchedPercent > 30) {
                AppReviewUtil.Companion.with(mActivity).incrementFurthestWatchedCount();
            }
            tracker.ContentExit(contentStrId, totalPlayTime, sirenProperties);
        }

        pauseMovie();
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
    }

    /**
     * Each teardown step has its own guard, so a failure in the video player does not stop audio
     * and handler cleanup.
     */
    protected void onDestroy() {
        try {
            onDestroyVideo();
        } catch (Exception ex) {
            if (!didErrorOccur) {
                ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_11, ex, ErrorSeverity.FATAL);
            }
        }

        try {
            getAudioEngine().destroy();
        } catch (NullPointerException ex) {
            // do nothing
        }
        try {
            mHandler.removeCallbacksAndMessages(null);
            mSubtitleHandler.removeCallbacksAndMessages(null);

        } catch (Exception e) {
            // don't care if it goes away or not, but we need to catch it.
        }
    }

    /**
     * Runs on the GL thread and creates the GL objects that updateObjects and drawObjects use: the
     * globe, cursor, subtitle panel and, in stereo, every control panel. surfaceReady is set last
     * so taps wait for all of them.
     */
    @Override
    public void onSurfaceCreated(EGLConfig config) {
        log.d("onSurfaceCreated");
        mGlobe = new MovieGlobe();
        if (mPlayStereo) {
            setupStereoObjects();
        }
        Bitmap cursorBitmap = BitmapFactory.decodeResource(mActivity.getResources(),
                R.drawable.view_indicator);
        mCursor = new Panel();
        mCursor.setTexture(ShaderUtils.loadTexture(cursorBitmap));

        mCursor.setTranslation(0.0f, 0.0f, -5.0f);
        mCursor.setScale(cursorScale, cursorScale);

        subtitlePanel = new Panel();
        subtitlePanel.setTranslation(0f, -0.5f, -0.5f);
        subtitlePanel.setScale(subtitleXscale, subtitleXscale);
        // The subtitle panel starts with the texture of an empty view until displaySubtitle
        // supplies one.
        subtitlePanel.setTexture(ShaderUtils.loadTexture(TitleUtil.getBitmapFromView(new View(mActivity.getApplicationContext()))));

        // Content started from VR skips the start button and begins as soon as the GL objects
        // exist.
        if (startedFromVR) {
            log.d("onSurfaceCreated", "startedFromVR");
            startContent();
        }
        surfaceReady = true;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    protected void setupStereoObjects() {
        mInstructionRemovePanel = new Panel();
        mInstructionRemovePanel.setTranslation(0.0f, 0.0f, -4.0f);
        mInstructionRemovePanel.setScale(1f, 1f);
        mInstructionRemovePanel
                .setTexture(ShaderUtils.loadTexture(mActivity, R.drawable.remove_cardboard));
        mInstructionRemoveTextView = (TextView) LayoutInflater.from(mActivity)
                .inflate(R.layout.remove_headset_textview, null);
        mInstructionRemoveTextView.setText(R.string.remove_headset_prompt);
        mInstructionRemoveTextView
                .setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        // A view inflated without a parent gets no layout pass, so it is measured and laid out
        // here; otherwise its size would be zero.
        mInstructionRemoveTextView.measure(View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        mInstructionRemoveTextView.layout(
                0,
                0,
                mInstructionRemoveTextView.getMeasuredWidth(),
                mInstructionRemoveTextView.getMeasuredHeight());
        FontUtil.applyFont(mActivity.getAssets(), FontUtil.Font.DEFAULT,
                mInstructionRemoveTextView);
        mInstructionRemoveText = new Panel();
        mInstructionRemoveText.setTranslation(0.0f, -0.65f, -4.0f);
        mInstructionRemoveText.setScale(0.8125f, 0.1625f);
        mInstructionRemoveText.setTexture(ShaderUtils
                .loadTexture(mInstructionRemoveTextView));

        // Only the background bar is selectable and carries the progress-bar id; updateObjects
        // turns its local hit point into scrubHandleDist.
        progressBarBG = new SelectablePanel();
        progressBarBG.setTranslation(0f, -0.75f, -5f);
        progressBarBG.setScale(2f, 0.025f);
        progressBarBG.setTexture(ShaderUtils.loadTexture(mActivity, R
                .drawable.gray_with_transparency));
        progressBarBG.setScaleWhenSelected(false);
        progressBarBG.id = PlayContentBaseManager.BTN_PROGRESS_BAR;
        progressBarBG
                .setTriggerListener(buttonTriggerListener);
        progressBarBG.setHasTimer(false);

        // Starts at zero width at the left end, x -2; updateObjects grows it with progress.
        progressBarFG = new SelectablePanel();
        progressBarFG.setTranslation(-2f, -0.75f, -5f);
        progressBarFG.setScale(0.f, 0.025f);
        progressBarFG.setTexture(ShaderUtils.loadTexture(mActivity, R.drawable.blue));
        progressBarFG.setScaleWhenSelected(false);
        progressBarFG.setHasTimer(false);

        scrubHandle = new Panel();
        scrubHandle.setTranslation(-2f, -0.735f, -4.9f);
        scrubHandle.setScale(0.25f, 0.25f);
        // The scrub handle swaps between these two textures: the seek handle while gaze is on the
        // bar, the position indicator otherwise.
        seekHandleTexId = ShaderUtils.loadTexture(mActivity, R
                .drawable.seek_handle);
        seekIndicatorTexId = ShaderUtils.loadTexture(mActivity, R.drawable.seek_indicator);

        TextView buttonTemplate = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.button_3d, null);
        buttonTemplate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonTemplate.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        buttonTemplate.layout(0, 0, buttonTemplate.getMeasuredWidth(), buttonTemplate.getMeasuredHeight());
        FontUtil.applyFont(mActivity.getAssets(), FontUtil.Font.DEFAULT, buttonTemplate);

        TextView fuseTemplate = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.button_3d_fuse, null);
        fuseTemplate.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        fuseTemplate.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        fuseTemplate.layout(0, 0, fuseTemplate.getMeasuredWidth(), fuseTemplate.getMeasuredHeight());

        timeTextView = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.time_text, null);
        timeTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        timeTextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        timeTextView.layout(0, 0, timeTextView.getMeasuredWidth(), timeTextView.getMeasuredHeight());
        FontUtil.applyFont(mActivity.getAssets(), FontUtil.Font.DEFAULT, timeTextView);

        // One second texture shared by every selectable button.
        int fuseID = ShaderUtils.loadTexture(fuseTemplate);

        mBtnStart = new SelectablePanel();
        mBtnStart.setTranslation(0f, 0.0f, -5f);
        mBtnStart.setScale(0.5f, 0.5f);
        buttonTemplate.setText(R.string.btn_start_content);
        mBtnStart.setTexture(ShaderUtils.loadTexture(buttonTemplate));
        mBtnStart.setTexture2(fuseID);
        mBtnStart.setTriggerListener(buttonTriggerListener);
        mBtnStart.id = PlayContentBaseManager.BTN_START_CONTENT;

        // Content started from VR never shows the start button, so later taps go straight to the
        // playback controls.
        if (startedFromVR) {
            mBtnStart.close();
        }

        mTimeElapsedPanel = new Panel();
        mTimeElapsedPanel.setTranslation(-1.7f, -0.95f, -5.f);
        mTimeElapsedPanel.setScale(0.65f, 0.21666665f);
        timeTextView.setText("00:00");
        mTimeElapsedPanel.setTexture(ShaderUtils.loadTexture(timeTextView));
        mTotalTimePanel = new Panel();
        mTotalTimePanel.isStatic();
        mTotalTimePanel.setTranslation(1.7f, -0.95f, -5.f);
        mTotalTimePanel.setScale(0.65f, 0.21666665f);
        timeTextView.setText("00:00");
        mTotalTimePanel.setTexture(ShaderUtils.loadTexture(timeTextView));
        // Starts closed; updateTimePanels writes the duration and opens it the first time it finds
        // it closed, so that texture is built once.
        mTotalTimePanel.close();

        mBtnGridRight = new SelectablePanel();
        mBtnGridRight.setTranslation(0f, 0.0f, -5f);
        mBtnGridRight.setScale(.5f, .5f);
        mBtnGridRight.setTexture(ShaderUtils.loadTexture(mActivity, R.drawable.ic_navigation_chevron_right));
        mBtnGridRight.setTexture2(fuseID);
        mBtnGridRight.id = PlayContentBaseManager.BTN_RIGHT;
        mBtnGridRight.setRotationY(90);
        mBtnGridRight.setTriggerListener(buttonTriggerListener);

        mBtnGridLeft = new SelectablePanel();
        mBtnGridLeft.setTranslation(0f, 0.0f, -5f);
        mBtnGridLeft.setScale(.5f, .5f);
        mBtnGridLeft.setTexture(ShaderUtils.loadTexture(mActivity, R.drawable.ic_navigation_chevron_left));
        mBtnGridLeft.setTexture2(fuseID);
        mBtnGridLeft.id = PlayContentBaseManager.BTN_LEFT;
        mBtnGridLeft.setRotationY(90);
        mBtnGridLeft.setTriggerListener(buttonTriggerListener);

        mBtnCloseGrid = new SelectablePanel();
        mBtnCloseGrid.setTranslation(0f, -0.85f, -5f);
        mBtnCloseGrid.setScale(.3f, .3f);
        mBtnCloseGrid.setTexture(ShaderUtils.loadTexture(mActivity, R.drawable.btn_back));
        mBtnCloseGrid.setTexture2(fuseID);
        mBtnCloseGrid.id = PlayContentBaseManager.BTN_CLOSE_GRID;
        mBtnCloseGrid.setRotationY(90);
        mBtnCloseGrid.setTriggerListener(buttonTriggerListener);

        // -- list of buttons
        mBtnShare = new SelectablePanel();
        mBtnShare.setTranslation(-1.8f, 0.0f, -5f);
        mBtnShare.setScale(.5f, .5f);
        buttonTemplate.setText(mActivity.getString(R.string.btn_share));
        mBtnShare.setTexture(ShaderUtils.loadTexture(buttonTemplate));
        mBtnShare.setTexture2(fuseID);
        mBtnShare.id = PlayContentBaseManager.BTN_SHARE;
        mBtnShare.setRotationY(90);

        // Both labels are uploaded once so updatePlayButtonState can swap texture ids without
        // rendering text again; the button starts on the pause label.
        mBtnPlay = new SelectablePanel();
        buttonTemplate.setText(mActivity.getString(R.string.btn_play_pause));
        mPlayBtnTexturePause = ShaderUtils.loadTexture(buttonTemplate);
        buttonTemplate.setText(mActivity.getString(R.string.btn_play));

        mPlayBtnTexturePlay = ShaderUtils.loadTexture(buttonTemplate);
        mBtnPlay.setTexture(mPlayBtnTexturePause);
        mBtnPlay.setTexture2(fuseID);
        mBtnPlay.id = PlayContentBaseManager.BTN_PLAY;
        mBtnPlay.setRotationY(90);
        mBtnPlay.setTriggerListener(buttonTriggerListener);

        if (hasWebContent) {
            // Share gets a trigger listener only in this layout; without web content it is closed
            // instead.
            mBtnShare.setTriggerListener(buttonTriggerListener);
            mBtnPlay.setTranslation(-.6f, 0.0f, -5f);
            mBtnPlay.setScale(.5f, .5f);

            mBtnReplay = new SelectablePanel();
            mBtnReplay.setTranslation(.6f, 0.0f, -5f);
            mBtnReplay.setScale(.5f, .5f);
            buttonTemplate.setText(mActivity.getString(R.string.btn_replay));
            mBtnReplay.setTexture(ShaderUtils.loadTexture(buttonTemplate));
            mBtnReplay.setTexture2(fuseID);
            mBtnReplay.id = PlayContentBaseManager.BTN_REPLAY;
            mBtnReplay.setRotationY(90);
            mBtnReplay.setTriggerListener(buttonTriggerListener);

            mBtnMore = new SelectablePanel();
            mBtnMore.setTranslation(1.8f, 0.0f, -5f);
            mBtnMore.setScale(.5f, .5f);
            buttonTemplate.setText(mActivity.getString(R.string.btn_more_content));
            mBtnMore.setTexture(ShaderUtils.loadTexture(buttonTemplate));
            mBtnMore.setTexture2(fuseID);
            mBtnMore.id = PlayContentBaseManager.BTN_MORE;
            mBtnMore.setRotationY(90);
            mBtnMore.setTriggerListener(buttonTriggerListener);
        }
        else {
            mBtnShare.close();
            mBtnPlay.setTranslation(-1.2f, 0.0f, -5f);
            mBtnPlay.setScale(.5f, .5f);

            mBtnReplay = new SelectablePanel();
            mBtnReplay.setTranslation(0f, 0.0f, -5f);
            mBtnReplay.setScale(.5f, .5f);
            buttonTemplate.setText(mActivity.getString(R.string.btn_replay));
            mBtnReplay.setTexture(ShaderUtils.loadTexture(buttonTemplate));
            mBtnReplay.setTexture2(fuseID);
            mBtnReplay.id = PlayContentBaseManager.BTN_REPLAY;
            mBtnReplay.setRotationY(90);
            mBtnReplay.setTriggerListener(buttonTriggerListener);

            mBtnMore = new SelectablePanel();
            mBtnMore.setTranslation(1.2f, 0.0f, -5f);
            mBtnMore.setScale(.5f, .5f);
            buttonTemplate.setText(mActivity.getString(R.string.btn_more_content));
            mBtnMore.setTexture(ShaderUtils.loadTexture(buttonTemplate));
            mBtnMore.setTexture2(fuseID);
            mBtnMore.id = PlayContentBaseManager.BTN_MORE;
            mBtnMore.setRotationY(90);
            mBtnMore.setTriggerListener(buttonTriggerListener);
        }
        // Controller clicks select directly, so these three buttons get no timer in Daydream mode.
        if (daydream) {
            mBtnPlay.setHasTimer(false);
            mBtnMore.setHasTimer(false);
            mBtnReplay.setHasTimer(false);
        }
    }

    /**
     * Must run before onSurfaceCreated and setupStereoObjects, which both read the flag to skip
     * the start button.
     */
    public void startFromConfig() {
        startedFromVR = true;
    }

    // ------ subtitle -------------

    private void loadSubtitles() {
        ObjectMapper mapper = new ObjectMapper();
        log.d("loadSubtitles was called");
        try {
            mSubtitleIndex = 0;
            mSubtitles = mapper.readValue(new File(getContent().getSubtitlePath()), Subtitles.class);
            // keep the current language if the subtitles provide it, otherwise use the first one
            if (mSubtitleLanguage == null || !mSubtitles.getLanguages().contains(mSubtitleLanguage))
            {
                mSubtitleLanguage = mSubtitles.getLanguages().get(0);
                log.d("loadSubtitles", "Selected default language:" + mSubtitleLanguage);
            }
            if (isPlayerLoaded()) {
                displaySubtitle(getNextSubtitle(mSubtitleIndex));
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the subtitle at index and leaves mSubtitleIndex one past it; an index past the end
     * throws inside the try, so the result is null and mSubtitleIndex stays at that index.
     */
    private Subtitles.Subtitle getNextSubtitle(int index) {

        try {

            mSubtitleIndex = index;
            log.d("getNextSubtitle, " + mSubtitles.getSubtitles()[mSubtitleIndex].getText().get(mSubtitleLanguage));
            return mSubtitles.getSubtitles()[mSubtitleIndex++];

        } catch (IndexOutOfBoundsException ex) {
            log.e("getNextSubtitle", "" + ex.getMessage());
            return null;
        }
    }


    // Not called on the GLSurfaceView thread.
    private void displaySubtitle(final Subtitles.Subtitle subtitle) {

        if (subtitle == null) {
            log.d("displaySubtitle", "subtitle is null");
            return;
        }
        log.d("displaySubtitle", subtitle.getText().get(mSubtitleLanguage));
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... aVoid) {
                log.d("displaySubtitle doInBackground");
                return TitleUtil.createSubtitleImage(subtitle, mSubtitleLanguage);
            }

            @Override
            protected void onPostExecute(final Bitmap result) {
                log.d("displaySubtitle onPostExecute");
                final int videoPosition = getVideoPosition();
                mSubtitleHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                mCardboardView.queueEvent(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                displaySubtitle(result, subtitle.getDepth(), subtitle.getElevation());
                                            }
                                        }
                                );

                                // The next subtitle is rendered only when this one appears, so one
                                // subtitle at a time waits ahead, and pauseMovie can cancel the
                                // chain by clearing mSubtitleHandler.
                                if (mSubtitleIndex < mSubtitles.getSubtitles().length) {
                                    displaySubtitle(getNextSubtitle(mSubtitleIndex));
                                }
                            }
                        }, Math.max(0, subtitle.getStartTime() - videoPosition)
                );
                mSubtitleHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                mCardboardView.queueEvent(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                hideSubtitle(subtitle);
                                            }
                                        }
                                );
                            }
                        }, Math.max(0, subtitle.getEndTime() - videoPosition - mSubtitleDifference)
                );
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Sets the appropriate texture (on the GLSurfaceView thread) based on the bitmap.
    // Depth is normalized to allow it to be set large (for text readability) while
    // maintaining a reasonable angle.
    void displaySubtitle(Bitmap subtitle, float depth, float elevation) {
        log.d("displaySubtitle");
        float depth_scale = (float) Math.sqrt(depth);
        subtitlePanel.setTexture(ShaderUtils.loadTexture(subtitle));
        Vector3 translation = subtitlePanel.getTranslation();
        translation.z = -depth_scale;
        translation.y = (float) (0.5 * elevation * depth_scale);
        float yScale = (float) subtitle.getHeight() / subtitle.getWidth();
        subtitlePanel.setScale(subtitleXscale * depth_scale, subtitleXscale * depth_scale * yScale);
        subtitlePanel.open();
    }

    /**
     * Runs on the GL thread. A null subtitle closes the panel at once, as pause and seek require,
     * but only when subtitles are loaded. Past the last subtitle's end the panel closes; otherwise
     * a hide more than 67 ms late keeps the panel open and stores the lag in mSubtitleDifference,
     * while an on-time hide closes it and resets the lag.
     */
    void hideSubtitle(Subtitles.Subtitle subtitle) {
        if (mSubtitles == null) {
            return;
        }
        if (subtitle == null) {
            subtitlePanel.close();
            return;
        }
        if (isPlayerLoaded()) {
            final int videoPosition = getVideoPosition();
            if (videoPosition >= mSubtitles.getSubtitles()[mSubtitles.getSubtitles().length - 1].getEndTime()) {
                subtitlePanel.close();
                return;
            }

            int maxSubtitleDuration = (int) subtitle.getEndTime() + 67; //frame duration in 15fps
            log.d("hideSubtitles cur " + videoPosition + " sub " + subtitle.getEndTime() + " index " + mSubtitleIndex);

            if (videoPosition > maxSubtitleDuration) {
                log.d("hideSubtitlesError");
                mSubtitleDifference = videoPosition - (int) subtitle.getEndTime();
            } else {
                mSubtitleDifference = 0;
                subtitlePanel.close();
            }
        }
    }

    /**
     * A 1920×1080 surface gives an aspect of about 1.78 for the mono projection.
     */
    public void onSurfaceChanged(int width, int height) {
        Matrix.perspectiveM(projectionMatrix, 0, MAGIC_WINDOW_FIELD_OF_VIEW,
                (float) width / height, Z_NEAR, Z_FAR);
    }

    /**
     * Accepts a roll within 15 degrees of the angle or of the angle minus 360, so a negative roll
     * can match; PORTRAIT at 270 matches roll from -105 to -75.
     */
    public boolean isInRange(int rotation) {
        if (((mRoll >= rotation - CONTROLLER_ANGLE_OFFSET) && (mRoll <= rotation + CONTROLLER_ANGLE_OFFSET)) || ((mRoll >= rotation - 360 - CONTROLLER_ANGLE_OFFSET) && (mRoll <= rotation - 360 + CONTROLLER_ANGLE_OFFSET))) {
            return true;
        }
        return false;
    }

    //tell the audio engine the texture is in a different room
    protected void audioAngleChanged(Float horizontal, Float vertical) {
        if (useSound(this.mCameraIndex)) {
            // this method reaches into native land(JNI) So wrap it in a try/catch if there's no audio.
            try {
                audioEngine.setAudioAngle(horizontal, vertical);
            } catch (NullPointerException npe) {
            }
        }
    }

    /**
     * Counters used only by logFps.
     */
    long startTime;
    long frameCount;
    long lastLogTime;

    /**
     * Per-frame head update: it checks the Euler angles, converts them to degrees, aims the
     * cursor, realigns the mono buttons, gives the audio engine the head angle relative to the
     * captured start, and updates every panel.
     */
    public void onNewFrame(HeadTransform headTransform) {
        if (fpsTracker != null) fpsTracker.onUpdate();

        float[] mHeadEulerAngles = new float[3];
        headTransform.getEulerAngles(mHeadEulerAngles, 0);
        for (float v : mHeadEulerAngles) {
            // The first NaN frame resets tracking once and later ones restart the activity with
            // its own intent; the frame is dropped either way, so no NaN reaches the matrices.
            if (Float.isNaN(v)) {
                if (!attemptedReset) {
                    log.d("onNewFrame", "getEulerAngles returned NaN, reset tracking");
                    tracker.AppError("headTransform", "getEulerAnglesNaN, attempt reset of tracking", sirenProperties);
                    mCardboardView.getGvrApi().resetTracking();
                    attemptedReset = true;
                } else {
                    log.d("onNewFrame", "getEulerAngles returned NaN, restarting activity");
                    tracker.AppError("headTransform", "getEulerAngles returned NaN, restarting activity", sirenProperties);
                    Intent intent = mActivity.getIntent();
                    mActivity.finish();
                    mActivity.startActivity(intent);
                }
                return;
            }
        }

        // Index 0 is taken as pitch, 1 as yaw and 2 as roll, each converted from radians.
        mPitch = (float) Math.toDegrees(mHeadEulerAngles[0]);
        mYaw = (float) Math.toDegrees(mHeadEulerAngles[1]);
        mRoll = (float) Math.toDegrees(mHeadEulerAngles[2]);


        if (daydream) {
            mController.update();
            // The controller's rotation is combined with the -15 degree offset, and the result
            // aims the cursor and, through updateObjects, the hit tests.
            float [] controllerOffset = new float[16];

            Matrix.setIdentityM(controllerOffset, 0);
            Matrix.rotateM(controllerOffset, 0, -CONTROLLER_ANGLE_OFFSET, 1, 0, 0);

            float [] controllermatrix = mController.orientation.toRotationMatrix(new float[16]);
            Matrix.multiplyMM(controllerOrientation,0, controllermatrix, 0, controllerOffset, 0);
            mCursor.setRotationMatrix(controllerOrientation);
        }
        else {
            mCursor.setRotation(new Vector3(mPitch, mYaw, mRoll));
        }
        adjustMonoRotation();

        // The start angle is captured on the first frame, detected by the field still being 0, and
        // startMovie overwrites it with the current value.
        mHeadTransformAngleHorizontal = (float) (mHeadEulerAngles[1] - Math.PI / 2);
        if (mInitialHeadTransformAngleHorizontal == 0f) { // first run
            mInitialHeadTransformAngleHorizontal = mHeadTransformAngleHorizontal;
            log.d("onNewFrame", "mInitialHeadTransformAngleHorizontal=" + mInitialHeadTransformAngleHorizontal);
        }
        mHeadTransformAngleVertical = (float) (mHeadEulerAngles[0] - Math.PI / 2);
        if (mInitialHeadTransformAngleVertical == 0f) { // first run
            mInitialHeadTransformAngleVertical = mHeadTransformAngleVertical;
            log.d("onNewFrame", "mInitialHeadTransformAngleVertical=" + mInitialHeadTransformAngleVertical);
        }
        // tell the audioengine which way the screen is turned relative to the audio
        audioAngleChanged(
                (float) ((mHeadTransformAngleHorizontal - mInitialHeadTransformAngleHorizontal + 2 * Math.PI) % (2 * Math.PI)),
                (float) ((mHeadTransformAngleVertical - mInitialHeadTransformAngleVertical + 2 * Math.PI) % (2 * Math.PI)));

        Matrix.setLookAtM(mCamera, 0, 0.0f, 0.0f, CAMERA_Z, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f);

        headTransform.getHeadView(mHeadView, 0);
        // In Daydream mode the panels are hit-tested with the controller orientation, which
        // updateObjects inverts; otherwise the head view is used.
        if (daydream) {
            updateObjects(controllerOrientation, mPitch, mRoll, mYaw);
        } else {
            updateObjects(mHeadView, mPitch, mRoll, mYaw);
        }
    }

    /**
     * Takes the first Rotation whose angle the roll is in range of and, if it differs from the
     * current one, rotates the mono button layout on the main handler; the field changes only when
     * that post runs, so several frames may post the same change.
     */
    private void adjustMonoRotation() {
        for (Rotation rot : Rotation.values()) {
            if (isInRange(rot.degrees) && rotation != rot)
            {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        rotation = rot;
                        mMonoButtonsLayout.setRotation(rot.degrees);
                    }
                });
                break;
            }
        }
    }

    /**
     * Every 60 frames, logs the rate over that window and the running average; 60 frames in 1000
     * ms gives 60.
     */
    private void logFps() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            lastLogTime = startTime;
        }
        frameCount++;
        if (frameCount % 60 == 0) {
            Long now = System.currentTimeMillis();
            int fps = (int) (60000.0f / (now - lastLogTime));
            int average = (int) (frameCount * 1000.0f / (now - startTime));
            log.d("logFps", "fps=" + fps, "average=" + average);
            lastLogTime = now;
        }
    }

    /**
     * Advances the globe and overlay panels by one frame. Selectable panels get headViewMatrix for
     * hit testing, while the time panels and subtitles always take mHeadView.
     */
    protected void updateObjects(float[] headViewMatrix, float pitch, float roll, float yaw) {
        if (daydream) {
            float [] inverse = new float[16];
            Matrix.invertM(inverse,0, headViewMatrix, 0);
            headViewMatrix = inverse;
        }

        mGlobe.onFrame();
        if (mShowStereoInsertInstructions || mShowMonoRotateInstructions || mShowMonoButtons) {
            //The purpose of the block below is to figure out when the user is facing in a direction where it makes sense to start the content
            float vector[] = new float[4];//The homogeneous coordinates of the vector of the y-axis of the screen in world-space
            float[] upVector = {0, 1, 0, 1};//The homogeneous coordinates of the initial vector as it is in mobile space. If the phone was lying screen down, it would be this vector
            Matrix.multiplyMV(vector, 0, headViewMatrix, 0, upVector, 0);//Matrix * vector = vector'
            if (mShowStereoInsertInstructions) {
                //The fade value is used to gradually and smoothly fade out the instructions, based on how far the screen's y-axis is from vertical.

                double val = Math.max(0, (Math.abs(Math.abs(vector[1]) - 1) - 0.25) / 0.5);
                // |vector[1]| near 1 gives alpha 0; at 0.75 or more the overlay is hidden, at 0.5
                // val is 0.5 and alpha about 0.71, and at 0.25 alpha reaches 1.
                final float alpha = (float) Math.pow(val, 0.5);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mInsertOverlay.setAlpha(alpha);
                    }
                });
                // The start button turns with the head's yaw, so it stays in front while the
                // insert prompt shows.
                mBtnStart.setRotationY(mYaw);
                mBtnStart.onFrame(headViewMatrix);
            } else if (mShowMonoRotateInstructions) {

                // Mono starts by itself once the screen's y axis is within about 37 degrees of
                // vertical (|y| > 0.8); the flag is cleared first, so this happens once.
                if (Math.abs(vector[1]) > 0.8f) {
                    mShowMonoRotateInstructions = false;
                    onStartContentTrigger();
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRotateOverlay.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
        mCursor.onFrame(headViewMatrix);
        // One overlay group updates per frame, and the remove-headset prompt wins over the
        // playback controls.
        if (this.mShowStereoRemoveInstructions) {
            mInstructionRemovePanel.setRotationY(mYaw);
            mInstructionRemovePanel.onFrame(headViewMatrix);
            mInstructionRemoveText.setRotationY(mYaw);
            mInstructionRemoveText.onFrame(headViewMatrix);
        } else if (this.mDisplayButtons) {
            final int videoPosition = getVideoPosition();
            final float progressRatio = (float) videoPosition / getVideoDuration();
            float progressLength = PROGRESS_BAR_WIDTH * progressRatio;
            progressBarBG.onFrame(headViewMatrix);

            // switch out texture in scrub handle
            if (seekEnabled && progressBarBG.localHit[0] > -1 && progressBarBG.localHit[0] < 1 && progressBarBG.localHit[1] < 2 && progressBarBG.localHit[1] > -2) {
                scrubHandleDist = progressBarBG.localHit[0] * 2;
                scrubHandle.getTranslation().x = scrubHandleDist;
                if (scrubHandle.getTexture() != seekHandleTexId) {
                    scrubHandle.setTexture(seekHandleTexId);
                }
                if (seekEnabled) {
                    scrubHandle.onFrame(headViewMatrix);
                }
                progressBarFG.onFrame(headViewMatrix);
                progressBarBG.setSelected(true);
            } else {
                if (scrubHandle.getTexture() != seekIndicatorTexId) {
                    scrubHandle.setTexture(seekIndicatorTexId);
                }
                // Off the bar, the handle marks playback position: 50% progress gives length 1 and
                // x = 0.
                float position = -2f + (2 * progressLength);
                scrubHandle.getTranslation().x = position;

                if (seekEnabled) {
                    scrubHandle.onFrame(mHeadView);
                }
                progressBarBG.onFrame(mHeadView);
                progressBarFG.onFrame(mHeadView);
                progressBarBG.setSelected(false);
            }
            progressBarFG.setScale(progressLength, progressBarFG.getScale().y);

            progressBarFG.getTranslation().x = -2f + progressLength;

            // Elapsed and total time text textures are refreshed on this GL thread before the
            // panels move.
            updateTimePanels(videoPosition);
            mTimeElapsedPanel.onFrame(mHeadView);
            mTotalTimePanel.onFrame(mHeadView);

            mBtnReplay.onFrame(headViewMatrix);
            mBtnShare.onFrame(headViewMatrix);
            mBtnMore.onFrame(headViewMatrix);
            mBtnPlay.onFrame(headViewMatrix);
        }
        // Subtitles follow the head, so they stay in view in any direction.
        subtitlePanel.setRotation(new Vector3(mPitch, mYaw, mRoll));
        subtitlePanel.onFrame(mHeadView);
    }

    /**
     * Draws one eye: it clears, combines eye view and camera, takes the per-eye projection in
     * stereo or the fixed mono projection, builds the globe's model matrix, draws the globe, then
     * blends the overlays on top.
     */
    public void onDrawEye(Eye eye) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
                | GLES20.GL_DEPTH_BUFFER_BIT);

        Matrix.multiplyMM(mView, 0, eye.getEyeView(), 0, mCamera, 0);
        float[] perspective = eye.getPerspective(Z_NEAR, Z_FAR);
        if (!mPlayStereo) {
            perspective = projectionMatrix;
        }

        // Builds the model matrix of the globe
        if (!mPlayStereo) {
            // Mono joins the drag-set yaw with a vertical tilt about an axis turned by -roll, so a
            // vertical drag tilts along the screen's own vertical even with the phone sideways.
            globeHorizontalRotation = (float)Math.toDegrees(mInitialHeadTransformAngleHorizontal);
            Matrix.setIdentityM(globeVerticalRotationM, 0);
            Matrix.rotateM(globeVerticalRotationM, 0, mHeadTransformAngleVerticalOffset, (float)Math.cos(Math.toRadians(-mRoll)), (float)Math.sin(Math.toRadians(-mRoll)), 0f);
            Matrix.rotateM(mHeadView,0, globeHorizontalRotation, 0.0f, 1.0f, 0.0f);

            Matrix.multiplyMM(globeMatrix, 0, globeVerticalRotationM, 0, mHeadView, 0);
        } else {
            float horizontalRotation = (float)Math.toDegrees(mInitialHeadTransformAngleHorizontal);
            // Stereo rotates the head view by the yaw captured at start, so the video's front
            // faces where the head pointed then.
            Matrix.rotateM(globeMatrix, 0, mHeadView, 0,  horizontalRotation, 0.0f, 1.0f, 0.0f);
        }
        mGlobe.onDraw(globeMatrix, perspective, eye.getType());
        // This blend equation is the one for premultiplied-alpha textures, and nothing here turns
        // blending off again.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        drawObjects(mView, perspective);
    }

    /**
     * Mirrors the choices in updateObjects: the insert prompt, else the remove prompt, else the
     * controls, with subtitles drawn last over any of them; the cursor is drawn only with the
     * start button or the controls.
     */
    protected void drawObjects(float[] modelViewMatrix, float[] modelViewProjection) {
        if (this.mShowStereoInsertInstructions) {
            mBtnStart.onDraw(mView, modelViewProjection);
            mCursor.onDraw(mView, modelViewProjection);

        } else if (this.mShowStereoRemoveInstructions) {
            mInstructionRemovePanel.onDraw(mView, modelViewProjection);
            mInstructionRemoveText.onDraw(mView, modelViewProjection);
        } else if (this.mDisplayButtons) {
            mBtnShare.onDraw(mView, modelViewProjection);
            mBtnMore.onDraw(mView, modelViewProjection);
            mBtnReplay.onDraw(mView, modelViewProjection);
            mBtnPlay.onDraw(mView, modelViewProjection);
            progressBarBG.onDraw(mView, modelViewProjection);
            progressBarFG.onDraw(mView, modelViewProjection);
            if (seekEnabled) {
                scrubHandle.onDraw(mView, modelViewProjection);
            }
            mTimeElapsedPanel.onDraw(mView, modelViewProjection);
            mTotalTimePanel.onDraw(mView, modelViewProjection);
            mCursor.onDraw(mView, modelViewProjection);
        }
        subtitlePanel.onDraw(mView, modelViewProjection);
    }

    public synchronized boolean isStateTappedTimeout() {
        return stateTappedTimeout;
    }

    public synchronized void setStateTappedTimeout(boolean stateTappedTimeout) {
        this.stateTappedTimeout = stateTappedTimeout;

    }

    protected void hideOverlays() {
        mRotateOverlay.setVisibility(View.GONE);
    }


    /**
     * Handles screen taps from RotationPan and controller clicks. It refreshes the duration,
     * ignores taps before the surface exists, then routes: the start button first, then the remove
     * prompt, which runs launchIntent, then in stereo toggles or triggers the controls, and in
     * mono toggles the button layout while playing. A tap while the mono layout shows and the
     * movie is paused does nothing here.
     */
    private void doCardboardTrigger() {
        log.d("doCardboardTrigger");
        try {
            updateProgressDuration(getVideoDuration());
        } catch (Exception ex) {
        }
        if (!surfaceReady) {
            return;
        }
        // Cleared before dispatch so a consumed flag from an earlier tap cannot hide the controls.
        mTriggerEvent.consumed = false;

        if (mBtnStart != null && !mBtnStart.isClosed()) {
            mBtnStart.processTrigger(mTriggerEvent);
        } else if (mMonoButtonsLayout.getVisibility() != View.VISIBLE || mGlobe.isMoviePlaying()) {
            if (mShowStereoRemoveInstructions) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        launchIntent();
                    }
                });
            } else {
                if (mPlayStereo) {
                    if (mDisplayButtons) {
                        progressBarBG.processTrigger(mTriggerEvent);
                        mBtnShare.processTrigger(mTriggerEvent);
                        mBtnMore.processTrigger(mTriggerEvent);
                        mBtnReplay.processTrigger(mTriggerEvent);
                        mBtnPlay.processTrigger(mTriggerEvent);
                        // A tap no control consumed closes the controls, but only while playing,
                        // so a paused screen keeps them.
                        if (!mTriggerEvent.consumed && mGlobe.isMoviePlaying()) {
                            hideUI();
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mStereoSeekLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        displayStereoUI();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mStereoSeekLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // Auto-hide is armed only while the movie plays; otherwise any armed countdown
                    // is cleared.
                    if (mGlobe.isMoviePlaying()) {
                        doTriggerTimeout();
                    } else {
                        setStateTappedTimeout(false);
                    }
                } else if (mGlobe.isMoviePlaying()) { // Mono Buttons Visible
                    if (mShowMonoButtons) {
                        mMonoButtonsLayout.setVisibility(View.GONE);
                        mShowMonoButtons = false;
                        setStateTappedTimeout(false);
                    } else {
                        displayMonoUI();
                    }
                    doTriggerTimeout();
                }
            }
        }
    }

    /**
     * Starts a 100 ms polling loop on mHandler unless one is armed or running. Each armed tick
     * counts up, except that a selected VR control resets the count and enlarges the cursor; after
     * 51 idle ticks, about 5 seconds, the UI hides and the loop disarms. Clearing
     * stateTappedTimeout elsewhere stops the loop at its next tick.
     */
    private void doTriggerTimeout() {
        if (!isStateTappedTimeout() && !isRunning) {
            setStateTappedTimeout(true);
            mHandler.postDelayed(
                    new Runnable() {
                        int timeCounter = 0;

                        @Override
                        public synchronized void run() {
                            if (isStateTappedTimeout()) {
                                isRunning = true;
                                if (timeCounter > 50) {
                                    // hide the UI after 5 seconds
                                    hideUI();
                                    if (!mPlayStereo) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mMonoButtonsLayout.setVisibility(View.GONE);
                                                mShowMonoButtons = false;
                                            }
                                        });
                                    }

                                    setStateTappedTimeout(false);
                                    isRunning = false;
                                }
                                if (mPlayStereo &&
                                        (isPlaybackButtonSelected() ||
                                                (progressBarBG.isSelected() && seekEnabled) ||
                                                (progressBarFG.isSelected() && seekEnabled))) {
                                    timeCounter = 0;
                                    mCursor.setScale(cursorScale * 1.2f, cursorScale * 1.2f);
                                    mCursor.setTranslation(0f, 0f, -4.9f);
                                    mCursor.setTranslation(0f, 0f, -4.9f);
                                } else {
                                    timeCounter++;
                                    mCursor.setScale(cursorScale, cursorScale);
                                    mCursor.setTranslation(0f, 0f, -5f);
                                }

                                mHandler.postDelayed(this, 100);
                            } else {
                                isRunning = false;
                            }
                        }
                    }
                    , 100
            );
        }
    }

    /**
     * True if any of the four VR playback buttons is selected, which the auto-hide loop treats as
     * activity.
     */
    private boolean isPlaybackButtonSelected() {
        return mBtnShare.isSelected() || mBtnReplay.isSelected() || mBtnMore.isSelected() || mBtnPlay.isSelected();
    }

    /**
     * Clears both guards, so doTriggerTimeout always posts a new countdown.
     */
    private void resetTimeoutTrigger() {
        setStateTappedTimeout(false);
        isRunning = false;
        doTriggerTimeout();
    }

    /**
     * Acts on the target set by buttonTriggerListener and must run only after it is set, because a
     * switch on null throws. Share finishes with RESULT_OK; More opens the launcher in Daydream
     * mode, starts the list in a new cleared task on a first play, or navigates up otherwise.
     */
    private void launchIntent() {
        switch (mIntentTarget) {
            case SHARE:
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
                break;
            case MORE:
                    if (daydream) {
                        mActivity.startActivity(DaydreamCompatActivity.getLauncherIntent(mActivity));
                        mActivity.finish();
                        return;
                    }
                    Intent mainView = new Intent(mActivity, SelectContentActivity.class);
                    if (mFirstPlay) {
                        mainView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mActivity.startActivity(mainView);
                    } else {
                        NavUtils.navigateUpTo(mActivity, mainView);
                    }
                break;
        }
    }

    private enum LinkTarget {
        SHARE,
        MORE,
    }

    /**
     * Roll angles in degrees for the four device orientations; isInRange compares roll against
     * them and RotationPan remaps drag axes per value.
     */
    private enum Rotation {
        PORTRAIT(270),
        LANDSCAPE(0),
        REVERSE_PORTRAIT(90),
        REVERSE_LANDSCAPE(180)
        ;

        int degrees = 0;
        Rotation(int degrees) {
            this.degrees = degrees;
        }
    }

    /**
     * Handles the mono buttons and the buffering notice; for the buffering notice, pausing then
     * resuming restarts playback, the progress loop and audio.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bufferingNotification:
                pauseMovie();
                resumeMovie();
                break;
            case R.id.playContentBtnShare:
                mActivity.setResult(Activity.RESULT_OK);
                setStateTappedTimeout(false);
                mActivity.finish();
                break;
            case R.id.playContentBtnReplay:
                mMonoButtonsLayout.setVisibility(View.GONE);
                setStateTappedTimeout(false);
                mShowMonoButtons = false;
                replayMovie();
                break;
            case R.id.playContentBtnMore:
                Intent intent = new Intent(mActivity, SelectContentActivity.class);
                if (mFirstPlay) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mActivity.startActivity(intent);
                } else {
                    NavUtils.navigateUpTo(mActivity, intent);
                }
                break;
            case R.id.playContentBtnPlay:
                if (mPlaybackComplete) {
                    setStateTappedTimeout(false);
                    replayMovie();
                    mPlayMonoButton.setActivated(true);
                } else {
                    if (mPlayMonoButton.isActivated()) {
                        mPlayMonoButton.setActivated(false);
                        pauseMovie();
                    } else {
                        mPlayMonoButton.setActivated(true);
                        resumeMovie();
                    }
                }
                break;
        }
    }


    /**
     * Stops the video, reports a pause when the player is loaded, hides the subtitle and drops
     * pending subtitle callbacks, stops both loops and silences audio. Player exceptions are
     * logged as fatal unless an error was already reported.
     */
    public void pauseMovie() {
        log.d("pauseMovie()");
        playerPaused = true;

        try {
            pauseVideo();
        } catch (Exception ex) {
            if (!didErrorOccur) {
                ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_10, ex, ErrorSeverity.FATAL);
            }
        }
        if (isPlayerLoaded()) {
            String contentStrId = sirenProperties.get("contentStrId");
            tracker.ContentPause(contentStrId, getVideoPosition(), sirenProperties);

        }

        mCardboardView.queueEvent(
                new Runnable() {
                    @Override
                    public void run() {
                        hideSubtitle(null);
                    }
                });
        mSubtitleHandler.removeCallbacksAndMessages(null);

        mVideoSyncRunnable.killMyself();
        mProgressDisplayRunnable.killMyself();

        if (useSound(mCameraIndex)) {
            if (audioEngine != null) {
                audioEngine.setPlayback(false);
            }
        }
    }

    /**
     * Used around seeking; the engine is touched only when the current stream uses sound.
     */
    protected void pauseAudio() {
        if (useSound(mCameraIndex)) {
            audioEngine.setPlayback(false);
        }
    }

    protected void playAudio() {
        if (useSound(mCameraIndex)) {
            audioEngine.setPlayback(true);
        }
    }

    /**
     * With a loaded player, restarts the video and the progress loop and reloads subtitles from
     * index 0. When sound is used, audio starts now and the first sync pass waits
     * VIDEO_SYNC_DELAY. The controls are always hidden.
     */
    public void resumeMovie() {
        log.d("resumeMovie");
        if (isPlayerLoaded()) {
            tracker.ContentPlay(sirenProperties.get("contentStrId"), getVideoPosition(), sirenProperties);
            log.d("movie started");
            startVideoPlayback();
            mProgressDisplayRunnable.start(0);

            loadSubtitles();

            playerPaused = false;
        }
        if (useSound(mCameraIndex)) {
            audioEngine.setPlayback(true);
            mVideoSyncRunnable.start(VIDEO_SYNC_DELAY);
        }
        hideUI();
    }

    /**
     * Completion work runs once per playback: a second call only clears mReplayMovie, and when
     * mReplayMovie is set the call is taken up by clearing it. A forced analytics check at full
     * duration logs the 100% bucket; advent content then returns to the list, and Daydream mode
     * starts the intent from VRSEUtil.
     */
    protected void onPlaybackComplete() {
        if (!mPlaybackComplete && !mReplayMovie) {
            mPlaybackComplete = true;
            mVideoSyncRunnable.killMyself();
            mProgressDisplayRunnable.killMyself();
            final long duration = getVideoDuration();
            updateAnalyticsIfNeeded(duration, duration, true);
            tracker.ContentFinish(sirenProperties.get("contentStrId"), sirenProperties);

            setStateTappedTimeout(false);
            mGlobe.playMovie(false);
            try {
                audioEngine.setPlayback(false);
            } catch (NullPointerException npe) {
            }
            if (isAdvent) {
                if (WithinContentLoader.getInstance().isLocal(contentId)) {
                    SelfDestructService.deleteContent(contentId);
                }
                Intent mainView = new Intent(mActivity, SelectContentActivity.class);
                mainView.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mActivity.startActivity(mainView);
                mActivity.finish();
            } else {
                showButtons();
            }

            if (daydream) {
                tracker.AppEvent("launchDaydreamAfterVideoFinished", sirenProperties);

                Intent mainView = VRSEUtil.getUnityPlayerIntent(mActivity);
                mActivity.startActivity(mainView);
                mActivity.finish();
            }
        } else {
            mReplayMovie = false;
        }
    }

    /**
     * Sets the seek bar range from the duration, then shows the VR controls through the GL queue
     * or the mono layout on the UI thread.
     */
    protected void showButtons() {

        mProgressBar.setMax(getVideoDuration());

        if (mPlayStereo) {
            displayStereoUI();
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayMonoUI();
                }
            });
        }
    }

    /**
     * Stereo swaps the VR button's texture, resets its timer and records the state; mono uses the
     * button's activated state to mean playing.
     */
    protected void updatePlayButtonState(boolean isPlaying) {
        if (mPlayStereo) {
            mBtnPlay.setTexture(isPlaying ? mPlayBtnTexturePause : mPlayBtnTexturePlay);
            mBtnPlay.resetTimer();
            mVrPlayButtonState = isPlaying;
        } else {
            mPlayMonoButton.setActivated(isPlaying);
        }
    }

    protected boolean getPlayButtonState() {
        return mPlayStereo ? mVrPlayButtonState : mPlayMonoButton.isActivated();
    }

    /**
     * Mono controls show the play state read from the player, and Share is hidden when there is no
     * web content.
     */
    private void displayMonoUI() {
        log.d("displayMonoUI");
        updatePlayButtonState(isPlaying());
        mMonoButtonsLayout.setVisibility(View.VISIBLE);
        mShowMonoButtons = true;
        if (!hasWebContent) {
            mMonoButtonsLayout.findViewById(R.id.playContentBtnShare).setVisibility(View.GONE);
        }
    }

    private void displayStereoUI() {
        displayStereoUI(mYaw);
    }

    /**
     * Turns every control to face forwardYaw and shows them on the GL thread; yaw 30 puts the left
     * arrow at 67.5 and the right at -7.5. mDisplayButtons is set last in the try, so a failure
     * leaves the controls hidden.
     */
    private void displayStereoUI(final float forwardYaw) {
        log.d("displayStereoUI");
        mCardboardView.queueEvent(
                new Runnable() {
                    @Override
                    public void run() {
                        updatePlayButtonState(isPlaying());
                        try {
                            log.d("displayStereoUI forwardYaw=" + forwardYaw);
                            mBtnCloseGrid.setRotationY(forwardYaw);
                            mBtnGridRight.setRotationY(forwardYaw - 75f / 2);
                            mBtnGridLeft.setRotationY(forwardYaw + 75f / 2);
                            mBtnMore.setRotationY(forwardYaw);
                            mBtnReplay.setRotationY(forwardYaw);
                            mBtnShare.setRotationY(forwardYaw);
                            mBtnPlay.setRotationY(forwardYaw);
                            progressBarFG.setRotationY(forwardYaw);
                            progressBarBG.setRotationY(forwardYaw);
                            scrubHandle.setRotationY(forwardYaw);
                            mTimeElapsedPanel.setRotationY(forwardYaw);
                            mTotalTimePanel.setRotationY(forwardYaw);
                            mDisplayButtons = true;
                        } catch (Exception ex) {
                            log.e(ex, "displayStereoUI");
                        }
                    }

                });
    }

    /**
     * Render flags change on the GL thread and the seek layout on the UI thread, so each is queued
     * on its own thread.
     */
    private void hideUI() {
        log.d("hideUI");
        mCardboardView.queueEvent(
                new Runnable() {
                    @Override
                    public void run() {
                        mShowStereoInsertInstructions = false;
                        mShowMonoRotateInstructions = false;
                        mDisplayButtons = false;
                    }
                }
        );
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStereoSeekLayout.setVisibility(View.GONE);
            }
        });
    }

    protected boolean useSound() {
        return useSound(mCameraIndex);
    }

    /**
     * Loads audio and starts stream 0 from the beginning on the UI thread; the Thread object
     * serves only as a Runnable and is never started.
     */
    public void startContent() {
        mActivity.runOnUiThread(new Thread() {
            @Override
            public void run() {
                loadAudio();
                log.d("startContent", "runOnUiThread", "startMovie");
                startMovie(0, 0);
                mRotateOverlay.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Takes the current yaw as the video's front, sets the globe's format and asks the subclass to
     * set up the player; if that fails the activity shows an error and finishes. On success audio
     * is rewound to 0, the progress loop starts and the stream index is recorded.
     */
    public void startMovie(int index, int millis) {
        log.d("startMovie " + index);
        mInitialHeadTransformAngleHorizontal = mHeadTransformAngleHorizontal;
        mGlobe.setVideoFormat(getVideoFormat(index));

        if (!setupVideoPlayer(index, millis)) {
            log.d("setup failed error");
            errorAndFinish(null);
            return;
        }
        startVideoPlayback();
        if (getAudioEngine() != null) {
            getAudioEngine().seekTo(0, true);
        }
        this.updateProgressDuration(getVideoDuration());
        mProgressDisplayRunnable.start(0);
        this.mCameraIndex = index;
        hideUI();
        loadSubtitles();
    }


    /**
     * Changes the bar's range and the duration text only when the duration changed, and returns
     * false only when a changed duration is 0 or 1 ms, which shows 00:00; 754000 ms shows 12:34.
     */
    protected boolean updateProgressDuration(long videoDuration) {
        if (mProgressBar.getMax() != videoDuration) {
            mProgressBar.setMax((int) videoDuration);
            long minutes = (videoDuration / (1000 * 60));
            long seconds = (videoDuration - (60 * 1000 * minutes)) / 1000;
            if (videoDuration > 1) {
                ((TextView) mActivity.findViewById(mPlayStereo ? R.id.playContentDurationStereo
                        : R.id.playContentDuration)).setText(String.format(
                        Locale.US,
                        TIME_FORMAT,
                        (int) minutes,
                        (int) seconds
                ));
                return true;
            } else {
                ((TextView) mActivity.findViewById(mPlayStereo ? R.id.playContentDurationStereo
                        : R.id.playContentDuration)).setText("00:00");
                return false;
            }
        }
        return true;
    }

    /**
     * Starts audio when the player signals the video started, with the first sync after 500 ms;
     * start does nothing if the sync loop is already live.
     */
    public void onEvent(VideoStartEvent event) {
        log.d("onEvent", "VideoStartEvent");
        if (useSound()) {
            audioEngine.setPlayback(true);
            mVideoSyncRunnable.start(500);
        }
    }

    /**
     * CheckWebContent stores the check result and then finishes this activity whatever it found.
     */
    public void onEvent(StartContentFromVREvent event) {
        contentId = event.id;
        new CheckWebContent().execute();
    }

    /**
     * Both null and unknown ids fall back to MONO.
     */
    protected VideoFormat parseVideoFormat(String videoFormatId) {
        if (videoFormatId == null) {
            return VideoFormat.MONO;
        }
        VideoFormat videoFormat;
        switch (videoFormatId) {
            case "stereo_left_right":
                videoFormat = VideoFormat.STEREO_LEFT_RIGHT;
                break;
            case "stereo_top_bottom":
                videoFormat = VideoFormat.STEREO_TOP_BOTTOM;
                break;
            default:
                videoFormat = VideoFormat.MONO;
                break;
        }
        return videoFormat;
    }

    /**
     * The error is marked first so that later cleanup failures go unreported; the toast and finish
     * run on the UI thread, and the error flag goes into the shared properties that ContentExit
     * sends from onPause.
     */
    protected void errorAndFinish(Exception e) {
        didErrorOccur = true;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sirenProperties.put("didErrorOccur", "true");
                Toast.makeText(mActivity, R.string.error_load_video, Toast.LENGTH_SHORT).show();
                mActivity.finish();
            }
        });
    }

    /**
     * Tears down the player and every pending callback on mHandler, then starts stream 0 again
     * from the beginning.
     */
    private void errorAndReload(int attempt) {
        onDestroyVideo();
        mVideoSyncRunnable.killMyself();
        mProgressDisplayRunnable.killMyself();
        mHandler.removeCallbacksAndMessages(null);
        startContent();
    }

    /**
     * ****************** SeekBar Listener ***************
     */

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            mSeek = progress;
            String elapsedTime = String.format(Locale.US, TIME_FORMAT, mSeek / (1000 * 60),
                    (mSeek - (1000 * 60 * (mSeek / (1000 * 60)))) / 1000);
            mTimeElapsedView.setText(elapsedTime);
            onSeekBarScrub(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        setStateTappedTimeout(false);
        mPlaybackComplete = false;
        tracker.ContentSeekFrom(sirenProperties.get("contentStrId"), getVideoPosition(), sirenProperties);

        startSeeking();

        mCardboardView
                .queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        hideSubtitle(null);
                    }
                });
        mSubtitleHandler.removeCallbacksAndMessages(null);
        mVideoSyncRunnable.killMyself();
        mProgressDisplayRunnable.killMyself();
        pauseAudio();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        log.d("onStopTrackingTouch seek=" + mSeek);
        stopSeeking(seekBar.getProgress());
        tracker.ContentSeekTo(sirenProperties.get("contentStrId"), seekBar.getProgress(), sirenProperties);

        mGlobe.playMovie(true);

        // restart the progress display once playback has resumed
        mHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (PlayContentBaseManager.this.isPlaying()) {
                            mProgressDisplayRunnable.start(0);
                        } else {
                            mHandler.postDelayed(this, 10);
                        }
                    }
                },
                1
        );

        doTriggerTimeout();
        if (mSubtitles != null && isPlayerLoaded()) {
            int i;
            for (i = 0; i < mSubtitles.getSubtitles().length; i++) {
                if (mSubtitles.getSubtitles()[i].getStartTime() > getVideoPosition()) {
                    mSubtitleIndex = i;
                    log.d("stopTrackSubtitleIndex = " + i);
                    break;
                } else
                    mSubtitleIndex = mSubtitles.getSubtitles().length;
            }
            displaySubtitle(getNextSubtitle(mSubtitleIndex));
        }
    }

    /**
     * ****************************************************
     */

    abstract void syncAudioVideo();

    /**
     * Subclass hooks for the real player: setupVideoPlayer returns false on failure, which makes
     * startMovie finish the activity; positions and durations are treated as milliseconds by all
     * the time formatting; and useSound(index) gates every audio engine call here.
     */
    abstract boolean setupVideoPlayer(int index, int position);

    protected abstract boolean isStreaming();

    abstract void onDestroyVideo();

    protected abstract void loadAudio(int index);

    protected abstract void loadAudio();

    abstract void startVideoPlayback();

    protected abstract void onSeekBarScrub(int progress);

    protected abstract void onStartContentTrigger();

    abstract void replayMovie();

    abstract int numberOfTimesBuffering();

    abstract void pauseVideo();

    public abstract boolean onCreateContent();

    protected abstract boolean useSound(int index);

    protected abstract void startSeeking();

    protected abstract void stopSeeking(int progress);

    abstract void seekTo(int position);

    abstract boolean isPlaying();

    protected abstract String getPlayback();

    protected abstract String getMovie();

    abstract int getVideoPosition();

    protected abstract int getVideoDuration();

    protected abstract Content getContent();

    abstract boolean isPlayerLoaded();

    protected abstract VideoFormat getVideoFormat(int videoIndex);

    /**
     * Checks at most once every 5 s unless forced, and reports a crossing when the position's 10%
     * bucket differs from the last logged one and playback has moved forward since the previous
     * tick; 47000 of 100000 ms is bucket 40.
     */
    private boolean thresholdCrossed(long videoPosition, long videoDuration, boolean forceCheck) {
        long now = System.currentTimeMillis();
        if (!forceCheck && now - lastCheckTime < 5000) {
            return false;
        }
        double percentElapsed = Math.floor(videoPosition / (double)videoDuration * 10) * 10;
        boolean crossed = lastLoggedPercent != percentElapsed && videoPosition > lastWatchedPosition;
        lastCheckTime = now;
        return crossed;
    }

    /**
     * Also reposts mProgressDisplayRunnable 120 ms later; this repost is what keeps the progress
     * loop going, and killMyself removes it.
     */
    protected void updateProgressBarProgress(final int currentPosition) {
        mProgressBar.setProgress(currentPosition);

        int minutes = currentPosition / (1000 * 60);
        int seconds = (currentPosition - (1000 * 60 * (currentPosition / (1000 * 60)))) / 1000;
        mTimeElapsedView.setText(
                String.format(Locale.US, TIME_FORMAT, minutes, seconds));
        mHandler.postDelayed(mProgressDisplayRunnable, 120);
    }

    private void updateAnalyticsIfNeeded(int currentPosition, long videoDuration) {
        updateAnalyticsIfNeeded(currentPosition, videoDuration, false);
    }

    /**
     * Set at construction, so the first unforced threshold check happens at least 5 s after the
     * object is made.
     */
    long lastCheckTime = System.currentTimeMillis();
    private double lastLoggedPercent = 0;
    /**
     * Logs the percent bucket when crossed, then updates the play-time counters; a tick from 10000
     * to 10480 ms adds 480, while a jump to 40000 adds nothing because the step is 1000 ms or
     * more.
     */
    private void updateAnalyticsIfNeeded(long currentPosition, long videoDuration, boolean forceCheck) {
        boolean crossed = thresholdCrossed(currentPosition, videoDuration, forceCheck);
        if (crossed) {
            log.d("threshold crossed");
            double percentElapsed = Math.floor(currentPosition/ (double)videoDuration * 10) * 10;
            try {
                lastLoggedPercent = percentElapsed;
                HashMap<String, String> props = new HashMap<>(sirenProperties);
                props.remove("contentStrId");
                tracker.ContentPercentPlayed(sirenProperties.get("contentStrId"), (int) lastLoggedPercent, getVideoPosition(), props);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (lastWatchedPosition < currentPosition && currentPosition - lastWatchedPosition < 1000) {
            totalPlayTime += (int) (currentPosition - lastWatchedPosition);
        }
        lastWatchedPosition = currentPosition;
        if (currentPosition > furthestWatched) {
            furthestWatched = currentPosition;
        }
    }

    /**
     * Runs on the GL thread because it uploads textures; the elapsed panel is rebuilt when its
     * seconds value differs from the last one drawn.
     */
    public void updateTimePanels(int videoPosition) {
        int minutes = videoPosition / (1000 * 60);
        int seconds = (videoPosition - (1000 * 60 * (videoPosition / (1000 * 60)))) / 1000;
        if (seconds != mTimeElapsedInSeconds) {
            mTimeElapsedInSeconds = seconds;
            timeTextView.setText(String.format(Locale.US, TIME_FORMAT, minutes, seconds));
            mTimeElapsedPanel.setTexture(ShaderUtils.loadTexture(timeTextView));
        }

        if (mTotalTimePanel.isClosed()) {
            minutes = getVideoDuration() / (1000 * 60);
            seconds = (getVideoDuration() - (1000 * 60 * minutes)) / 1000;
            timeTextView.setText(String.format(Locale.US, TIME_FORMAT, minutes, seconds));
            mTotalTimePanel.setTexture(ShaderUtils.loadTexture(timeTextView));
            mTotalTimePanel.open();

        }

    }

    /**
     * Render flags read each frame on the GL thread and written from the UI thread, handler
     * callbacks and queued GL events; volatile makes each write visible to the next frame.
     */
    protected volatile boolean mDisplayButtons;
    protected volatile boolean mShowStereoInsertInstructions;
    protected volatile boolean mShowMonoRotateInstructions;
    private volatile boolean mShowMonoButtons;

    private volatile boolean mShowStereoRemoveInstructions;
    /**
     * Set by onPlaybackComplete and cleared when a seek drag starts; while set, both play buttons
     * replay instead of toggling.
     */
    protected boolean mPlaybackComplete = false;

    private boolean seekEnabled;
    String dimensionFormat = "";
    String dimensionValueDelivery = "";
    String dimensionValueViewMode = "";
    public boolean daydream = false;
    /**
     * When true, the next onPlaybackComplete only clears it and does no completion work.
     */
    boolean mReplayMovie = false;
    protected SirenApi tracker;
    private boolean startedFromVR;
    private boolean streaming;
    private int seekHandleTexId;
    private int seekIndicatorTexId;
    private int mPlayBtnTexturePlay;
    private int mPlayBtnTexturePause;
    private Controller mController;
    private ControllerManager mControllerManager;
    float [] controllerOrientation = new float[16];
    /**
     * Mono vertical tilt in degrees, set by drags and kept within -70..70.
     */
    private float mHeadTransformAngleVerticalOffset = 0.0f;
    private float mHeadTransformAngleHorizontal = 0.0f;
    /**
     * Yaw in radians taken as the video's front: set on the first frame and in startMovie, then
     * moved by mono horizontal drags.
     */
    private float mInitialHeadTransformAngleHorizontal = 0.0f;
    private float mHeadTransformAngleVertical = 0.0f;
    private float mInitialHeadTransformAngleVertical = 0.0f;
    private float mYaw = 0.0f;
    private float mPitch = 0.0f;


    /**
     * Audio/video sync loop that reposts itself on mHandler. start posts only when stopped, so
     * repeated starts never double it, and killMyself stops it and removes the pending post; all
     * three lock the instance, so a kill cannot interleave with a run deciding to repost.
     */
    class VideoSyncRunnable implements Runnable {
        private boolean killMe = true;

        @Override
        public void run() {
            synchronized (this) {
                if (!useSound()) {
                    return;
                }
                if (!killMe) {
                    log.d("VideoSyncRunnable", "run", "mSyncRecheck=" + mSyncRecheck);
                    syncAudioVideo();
                    mHandler.postDelayed(this, (mSyncRecheck ? 1000 : VIDEO_SYNC_DELAY));
                }
            }
        }

        void killMyself() {
            synchronized (this) {
                log.d("VideoSyncRunnable", "killMyself");
                killMe = true;
                mHandler.removeCallbacks(this);
            }
        }

        public void start(int delay) {
            synchronized (this) {
                if (killMe) {
                    log.d("VideoSyncRunnable", "start");
                    killMe = false;
                    mHandler.postDelayed(this, delay);
                }
            }
        }
    }

    /**
     * Progress loop: run does not repost itself, and the next tick comes from
     * updateProgressBarProgress; start posts only when stopped.
     */
    class ProgressDisplayRunnable implements Runnable {
        private boolean killMe = true;

        @Override
        public void run() {
            if (!killMe) {
                try {
                    final int videoPosition = getVideoPosition();
                    final int videoDuration = getVideoDuration();
                    updateAnalyticsIfNeeded(videoPosition, videoDuration);
                    updateProgressDuration(videoDuration);
                    PlayContentBaseManager.this.updateProgressBarProgress(videoPosition);
                    // The time panels are GL textures, so their update is queued to the GL thread.
                    if (mDisplayButtons) {
                        mProgressBar.setMax(videoDuration);
                        mCardboardView.queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                updateTimePanels(videoPosition);
                            }
                        });

                    }
                } catch (Exception ex) {
                    log.e(ex, "ProgressDisplayRunnable");
                }
            }
        }

        void killMyself() {
            killMe = true;
            PlayContentBaseManager.this.mHandler.removeCallbacks(this);
        }

        public void start(int delay) {
            if (killMe) {
                killMe = false;
                PlayContentBaseManager.this.mHandler.postDelayed(this, delay);
            }
        }
    }

    /**
     * The controller manager exists only in Daydream mode, so it is started and stopped only
     * there.
     */
    protected void onStart() {
        if (daydream) {
            mControllerManager.start();
        }
    }

    protected void onStop() {
        if (daydream) {
            mControllerManager.stop();
        }
    }

    /**
     * Daydream mode leaves keys to the system; otherwise the volume keys change the music stream
     * with the system volume UI and are consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (daydream) return false;
        else {
            AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    return true;

                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    return true;

                default:
                    return false;
            }
        }
    }

    public AudioEngine getAudioEngine() {
        return audioEngine;
    }

    public void setAudioEngine(AudioEngine audioEngine) {
        this.audioEngine = audioEngine;
    }

    /**
     * Bounds value to [min, max]; clamp(5, 0, 3) returns 3.
     */
    private float clamp(float value, float min, float max) {
        if (value < min) {
            value = min;
        }
        return value > max ? max : value;
    }

    abstract void onSaveInstanceState(Bundle outState);
    /**
     * Renderer callbacks with nothing to do after a frame or at shutdown.
     */
    public void onFinishFrame(Viewport viewport) {
    }

    public void onRendererShutdown() {
    }

    /**
     * Turns controller updates into single actions: the click and app buttons each fire once per
     * press and rearm only when a later update shows the button released.
     */
    private class ControllerEventListener extends Controller.EventListener  implements ControllerManager.EventListener, Runnable {
        private int controllerState = 0;
        private String apiStatus;
        private boolean unstarted = true;
        boolean clickHandled = false, appButtonHandled = false;

        @Override
        public void run() {
        }

        @Override
        public void onApiStatusChanged(int i) {
            apiStatus = ControllerManager.ApiStatus.toString(i);
        }
        @Override
        public void onConnectionStateChanged(int i) {
            controllerState = i;
        }

        /**
         * After a recenter the front becomes yaw 0, so visible controls are turned to face it.
         */
        @Override
        public void onRecentered() {
            if (PlayContentBaseManager.this.mDisplayButtons) {
                PlayContentBaseManager.this.displayStereoUI(0);
            }
        }
        @Override
        public void onUpdate() {
            if (mController.clickButtonState && (!clickHandled)) {
                clickHandled = true;
                doCardboardTrigger();
            } else if (!mController.clickButtonState)
            {
                clickHandled = false;
            }
            // The app button hides visible controls, or else leaves for the launcher.
            if (mController.appButtonState && !appButtonHandled)
            {
                appButtonHandled = true;
                if (mDisplayButtons)
                {
                    hideUI();
                }
                else
                {
                    mActivity.startActivity(DaydreamCompatActivity.getLauncherIntent(mActivity));
                    mActivity.finish();
                }
            }
            else if (!mController.appButtonState)
            {
                appButtonHandled = false;
            }
        }
    }


    /**
     * Gestures on the GvrView: confirmed single taps act as triggers except for advent content,
     * and in mono, drags rotate the globe.
     */
    class RotationPan extends GestureDetector.SimpleOnGestureListener {

        float distanceVertical = 0;
        float distanceHorizontal = 0;

        @Override
        public boolean onDown(MotionEvent event) {
            log.d("onDown");
            return true;
        }

        @Override
        public void onShowPress(MotionEvent evt) {
            log.d("onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            log.d("onSingleTapUp");
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (PlayContentBaseManager.this.mPlayStereo) {
                return false;
            }
            distanceVertical = 0f;
            distanceHorizontal = 0f;

          // Maps screen drag axes to globe axes for the current orientation; in PORTRAIT a finger
          // moving along screen y turns the globe horizontally.
          switch (rotation) {
              case LANDSCAPE:
                  distanceHorizontal = distanceX;
                  distanceVertical = distanceY;
                  break;
              case PORTRAIT:
                  distanceHorizontal = -distanceY;
                  distanceVertical = distanceX;
                  break;
              case REVERSE_LANDSCAPE:
                  distanceHorizontal = -distanceX;
                  distanceVertical = -distanceY;
                  break;
              case REVERSE_PORTRAIT:
                  distanceHorizontal = distanceY;
                  distanceVertical = -distanceX;
                  break;
          }

          // A 240-pixel horizontal drag adds 10 degrees, in radians, to the front yaw, which is
          // wrapped into 0..2π; a 120-pixel vertical drag adds 10 degrees of tilt, capped at ±70.
          mInitialHeadTransformAngleHorizontal += Math.toRadians(distanceHorizontal / 24.0);
          mInitialHeadTransformAngleHorizontal =
                  (float)((mInitialHeadTransformAngleHorizontal % (2 * Math.PI)+ (2 * Math.PI)) % (2 * Math.PI));

          mHeadTransformAngleVerticalOffset = (float)Math.max(-70f, Math.min(70f, mHeadTransformAngleVerticalOffset +  distanceVertical / 12));

            return true;
        }


        @Override
        public void onLongPress(MotionEvent event) {
            log.d("onLongPress");
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            log.d("onFling");
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            log.d("onSingleTapConfirmed");
            if (!isAdvent) {
                doCardboardTrigger();
            }
            return true;
        }

    }

    /**
     * Requests the content's watch page off the main thread; a response other than 200 yields
     * false, and the result becomes hasWebContent.
     */
    class CheckWebContent extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            String url = "http://www.vrvideo.example/watch/id/" + contentId;
            log.d(url);

            HttpURLConnection urlConnection = null;

            try {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                SELogUtil.log("HttpManager : downloadFile : response=" + urlConnection.getResponseCode());

                // The finally block disconnects on every path, including this early return.
                if (urlConnection.getResponseCode() != 200) return false;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Log.d("hasWebContent = ", String.valueOf(aBoolean));
            hasWebContent = aBoolean;

            // The activity finishes whatever the check returned.
            mActivity.finish();

        }
    }
}
