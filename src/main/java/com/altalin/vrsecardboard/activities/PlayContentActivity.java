/*
 * Plays locally stored 360-degree content inside a Cardboard view, in either stereo (headset) or
 * mono (hand-held) mode as chosen by a launch extra. onCreate matches the content id against
 * ContentManager and wires the overlays and seek bar. The GL callbacks (onSurfaceCreated,
 * onNewFrame, onDrawEye) draw a MovieGlobe plus instruction and button panels, steered by volatile
 * flags that the UI thread and queued GL events share. startContent loads the native audio tracks
 * and calls startMovie, which feeds a MediaPlayer rendering onto the globe's surface. Two
 * self-rescheduling Handler runnables refresh the progress display and pull the video toward the
 * native audio clock, while taps and triggers toggle controls behind a timed auto-hide.
 */
package com.altalin.vrsecardboard.activities;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.vrtoolkit.cardboard.CardboardActivity;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.managers.ContentManager;
import com.altalin.vrsecardboard.managers.StoreManager;
import com.altalin.vrsecardboard.models.Camera;
import com.altalin.vrsecardboard.models.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.VideoFormat;
import com.altalin.vrsecardboard.ui.MovieGlobe;
import com.altalin.vrsecardboard.util.FontUtil;
import com.altalin.vrsecardboard.util.SELogUtil;
import com.altalin.vrsecardboard.vr3d.input.TriggerEvent;
import com.altalin.vrsecardboard.vr3d.input.TriggerListener;
import com.altalin.vrsecardboard.vr3d.objects.Panel;
import com.altalin.vrsecardboard.vr3d.objects.SelectablePanel;
import com.altalin.vrsecardboard.vr3d.util.ShaderUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Serves as its own stereo renderer, as the click listener for the flat overlay buttons and as the
 * seek bar listener; start it through getLaunchIntent so the content id extra is present.
 */
public class PlayContentActivity extends CardboardActivity implements CardboardView.StereoRenderer,
    View.OnClickListener,
    SeekBar.OnSeekBarChangeListener {
    static final SELogUtil log = new SELogUtil(PlayContentActivity.class.getSimpleName());

    //constants
    private final static float Z_NEAR = 0.1f;
    /**
     * Near and far clip distances passed to eye.getPerspective in onDrawEye; the panels placed at
     * z -4 and -5 fall well inside this range.
     */
    private final static float Z_FAR = 110.0f;
    /**
     * Eye point for setLookAtM: the camera sits just in front of the origin and looks at it, so
     * mCamera is almost a pure orientation.
     */
    private final static float CAMERA_Z = 0.01f;

    /**
     * Extra keys written by getLaunchIntent and read back in onCreate; both sides must use the
     * same strings.
     */
    private static String KEY_CONTENT = "contentId";
    private static String KEY_STEREO = "stereo";
    /**
     * onCreate only checks whether this extra exists, never its value.
     */
    private static String KEY_FEATURE_BG = "featurebg";

    /**
     * Ids given to the three SelectablePanel buttons and switched on in buttonTriggerListener.
     */
    private static final int BTN_SHARE = 0;
    private static final int BTN_REPLAY = 1;
    private static final int BTN_MORE = 2;

    private static final boolean USE_SOUND = true;

    /**
     * Milliseconds between audio/video sync checks in steady state; startMovie schedules its first
     * check at a tenth of this (1000 ms), and VideoSyncRunnable also uses 1000 ms while a recheck
     * is pending.
     */
    private static final int VIDEO_SYNC_DELAY = 10000;

    /**
     * Factory method to construct an intent for {@code PlayContentActivity}.
     *
     * @param packageContext A <code>Context</code> for accessing resources from
     *            the package hosting the activity class.
     * @param contentId The id of the content to be played.
     * @param launchInStereo A <code>Boolean</code> value indicating whether
     *            the app should be launched in stereo mode or not.
     */
    public static Intent getLaunchIntent(Context packageContext, int contentId, boolean launchInStereo) {
        // Without the feature background extra, onCreate keeps the layout's default overlay
        // backgrounds.
        Intent launchIntent = new Intent(packageContext, PlayContentActivity.class);

        launchIntent.putExtra(KEY_CONTENT, contentId);
        launchIntent.putExtra(KEY_STEREO, launchInStereo);

        return launchIntent;
    }

    /**
     * Same as the three-argument form but also stores featureBackground; any value, including 0,
     * switches onCreate to the alternate overlay backgrounds.
     */
    public static Intent getLaunchIntent(Context packageContext,
                                         int contentId,
                                         boolean launchInStereo,
                                         int featureBackground) {
        Intent launchIntent = new Intent(packageContext, PlayContentActivity.class);

        launchIntent.putExtra(KEY_CONTENT, contentId);
        launchIntent.putExtra(KEY_STEREO, launchInStereo);
        launchIntent.putExtra(KEY_FEATURE_BG, featureBackground);

        return launchIntent;
    }

    // Members
    private CardboardView mCardboardView;
    /**
     * Set in onCreate by matching the id extra; stays null when nothing matches, and the activity
     * then finishes.
     */
    private ContentLocal mContentLocal;
    private GestureDetector gestureDetector;
    private View mInsertOverlay;
    private View mRotateOverlay;

    /**
     * Read from the stereo extra, which defaults to true when absent.
     */
    private boolean mPlayStereo; //version of content to play

    /**
     * Read every frame on the GL thread in onNewFrame and onDrawEye while being written from the
     * UI thread and from queued GL events, hence volatile.
     */
    private volatile boolean mShowStereoInsertInstructions; //in stereo fullscreen and waiting for user to insert cardboard
    private volatile boolean mShowMonoRotateInstructions; //in mono fullscreen and waiting for user to rotate

    private volatile boolean mShowStereoRemoveInstructions; //in stereo mode and showing the overlay instructing user to remove the cardboard

    private TextView mTimeElapsedView;
    private View mMonoButtonsLayout;
    private SeekBar mProgressBar;
    private View mStereoSeekLayout;
    private Panel mInstructionPanel;
    private Panel mInstructionRemovePanel;
    private MovieGlobe mGlobe;
    /**
     * True while the three 3D buttons are drawn and gaze-tested; set by the GL event that
     * displayStereoUI queues and cleared by the one hideUI queues.
     */
    private volatile boolean mDisplayButtons;
    /**
     * True when StoreManager had not yet recorded this content id; decides whether leaving the
     * player rebuilds the task or navigates up.
     */
    private boolean mFirstPlay;

    private enum LinkTarget {SHARE, MORE}
    /**
     * Destination that launchIntent opens after the remove-cardboard panel is triggered.
     */
    private LinkTarget mIntentTarget;

    private SelectablePanel mBtnReplay = null;
    private SelectablePanel mBtnShare = null;
    private SelectablePanel mBtnMore = null;

    /**
     * One event object is reused for every trigger; doCardboardTrigger resets consumed before
     * handing it to the buttons.
     */
    private TriggerEvent mTriggerEvent = new TriggerEvent();

    //Matrices
    private float[] mView = new float[16];
    /**
     * Look-at matrix rebuilt every frame; mView is recomputed per eye as eye view times this
     * camera.
     */
    private float[] mCamera = new float[16];
    /**
     * Head orientation copied from HeadTransform each frame; drives globe rotation and panel gaze
     * checks.
     */
    private float[] mHeadView = new float[16];

    private AudioManager mAudioManager;
    public Handler mHandler;
    /**
     * Created lazily by startMovie and reused through reset afterwards; null until content starts,
     * which several methods check.
     */
    MediaPlayer mediaPlayer = null;

    /**
     * Camera currently playing; only updated at the end of startMovie, so useSound(mCameraIndex)
     * refers to camera 0 before any playback.
     */
    private int mCameraIndex = 0;

    private final float[] mRotationMatrix = new float[16];

    /**
     * mHeadTransformAngle is head yaw in radians shifted by -π/2; mInitialHeadTransformAngle is a
     * reference captured at each movie start and moved by drags, kept in [0, 2π) by onScroll; mYaw
     * is yaw in degrees used to face panels forward.
     */
    private float mHeadTransformAngle = 0;
    private float mInitialHeadTransformAngle = 0;
    private float mYaw = 0;

    //Button callback
    private TriggerListener buttonTriggerListener = new TriggerListener() {
        @Override
        public void onTrigger(int id) {
            log.d("buttonTriggerListener : onTrigger : id=" + id);

            switch (id) {
                case BTN_SHARE:
                    mIntentTarget = LinkTarget.SHARE;
                    mCardboardView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // Written inside a queued GL event, the same thread on which
                            // onNewFrame and onDrawEye read it.
                            mShowStereoRemoveInstructions = true;
                        }
                    });
                    break;
                case BTN_REPLAY:
                    hideUI();
                    replayMovie();
                    break;
                case BTN_MORE:
                    mIntentTarget = LinkTarget.MORE;
                    mCardboardView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            mShowStereoRemoveInstructions = true;
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Handler loops started and stopped around every play, pause, seek and replay; each only posts
     * itself when not already running.
     */
    VideoSyncRunnable mVideoSyncRunnable = new VideoSyncRunnable();
    ProgressDisplayRunnable mProgressDisplayRunnable = new ProgressDisplayRunnable();

    /**
     * End-of-movie handling: stops both loops, cancels the auto-hide countdown, stops the globe
     * and shows the end buttons. Sequential playback calls this and then starts the next camera.
     */
    private MediaPlayer.OnCompletionListener videoCompleteListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {

            mVideoSyncRunnable.killMyself();
            mProgressDisplayRunnable.killMyself();

            setStateTappedTimeout(false);
            mGlobe.playMovie(false);
            showButtons();
        }
    };

    /**
     * Default seek listener that only logs; the one-shot listeners in syncVideo and startMovie put
     * it back after their seek completes.
     */
    MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
            log.d("mediaPlay seek location=" + mediaPlayer.getCurrentPosition());
        }
    };

    /**
     * Set when the video lags the audio by 61 to 110 ms, or after a mid-movie start, so the next
     * check comes 1000 ms later and a still-present lag triggers a seek; cleared after a seek or
     * when in sync.
     */
    private boolean mSyncRecheck = false;

    //initialization when activity created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRotationAnimation();

        setContentView(R.layout.activity_vr);

        if (getIntent().hasExtra(KEY_FEATURE_BG)) {
            findViewById(R.id.playContentInsertInstructions).setBackgroundResource(R.drawable.nyt_bg_blur_90);
            findViewById(R.id.playContentRotateInstructions).setBackgroundResource(R.drawable.nyt_bg_blur_90);
        }

        Tracker tracker = VRSEApplication.getInstance().getTracker(false);

        mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

        // Buffer size handed to the native audio before playback: 16384 when Bluetooth A2DP output
        // is on, 4096 otherwise.
        if (mAudioManager.isBluetoothA2dpOn()) {
            NativeInterfaceActivity.nativeSetBufferSize(16384);
        } else {
            NativeInterfaceActivity.nativeSetBufferSize(4096);
        }

        mHandler = new Handler();

        mCardboardView = (CardboardView) findViewById(R.id.cardboard_view);
        // Registers this activity as the renderer, so onSurfaceCreated, onNewFrame and onDrawEye
        // run on the view's GL thread.
        mCardboardView.setRenderer(this);
        setCardboardView(mCardboardView);

        // Horizontal drags rotate the globe and confirmed single taps act like a Cardboard trigger
        // (see RotationPan).
        gestureDetector = new GestureDetector(this, new RotationPan());

        mCardboardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // Missing extra means stereo; VR mode splits the view into two eye viewports only when
        // this is true.
        mPlayStereo = getIntent().getBooleanExtra(KEY_STEREO, true);
        mCardboardView.setVRModeEnabled(mPlayStereo);

        // Defaults to -1 when the extra is missing, in which case the loop only matches content
        // whose id is -1.
        int contentId = getIntent().getIntExtra(KEY_CONTENT, -1);

        for (final ContentLocal content : ContentManager.getInstance().getContent()) {
            if (content.getId() == contentId) {
                mContentLocal = content;

                break;
            }
        }

        // errorAndFinish posts a toast and finish to the UI thread; none of the views below get
        // wired on this path.
        if (mContentLocal == null) {
            errorAndFinish();
        } else {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.analytics_category_play))
                    .setAction(getString(mPlayStereo ? R.string.analytics_action_stereo : R.string.analytics_action_mono))
                    .setLabel(mContentLocal.getTitle())
                    .build());

            Matrix.setIdentityM(mRotationMatrix, 0);

            mInsertOverlay = findViewById(R.id.playContentInsertInstructions);
            mRotateOverlay = findViewById(R.id.playContentRotateInstructions);

            // Exactly one instruction overlay is shown, rotate for mono and insert for stereo;
            // tapping its header leaves for content selection via onClick.
            if (!mPlayStereo) {
                mInsertOverlay.setVisibility(View.GONE);
                mRotateOverlay.setVisibility(View.VISIBLE);

                mRotateOverlay.findViewById(R.id.playContentRotateHeader).setOnClickListener(this);
            } else {
                mInsertOverlay.setVisibility(View.VISIBLE);
                mRotateOverlay.setVisibility(View.GONE);

                mInsertOverlay.findViewById(R.id.playContentInsertHeader).setOnClickListener(this);
            }

            // These flags mirror the visible overlay and hold playback back: mono starts when
            // onNewFrame sees the device rotated, stereo starts on a trigger.
            mShowStereoInsertInstructions = mPlayStereo;
            mShowMonoRotateInstructions = !mPlayStereo;

            mMonoButtonsLayout = findViewById(R.id.playContentMonoButtons);
            mMonoButtonsLayout.setVisibility(View.GONE);

            // Mono uses flat buttons and a seek bar inside mMonoButtonsLayout, stereo uses 3D
            // panels and a separate seek bar, so mProgressBar and mTimeElapsedView point at
            // different views per mode.
            if (!mPlayStereo) {
                mCardboardView.setSettingsButtonEnabled(false);

                mMonoButtonsLayout.findViewById(R.id.playContentBtnShare).setOnClickListener(this);
                mMonoButtonsLayout.findViewById(R.id.playContentBtnReplay).setOnClickListener(this);
                mMonoButtonsLayout.findViewById(R.id.playContentBtnMore).setOnClickListener(this);

                FontUtil.applyFont(getAssets(), FontUtil.Font.PROXIMA_NOVA,
                        (TextView) mMonoButtonsLayout.findViewById(R.id.playContentBtnShare),
                        (TextView) mMonoButtonsLayout.findViewById(R.id.playContentBtnReplay),
                        (TextView) mMonoButtonsLayout.findViewById(R.id.playContentBtnMore));

                mProgressBar = (SeekBar) mMonoButtonsLayout.findViewById(R.id.playProgressMono);
                mTimeElapsedView = (TextView) findViewById(R.id.playContentTimeElapsed);
            } else {
                mProgressBar = (SeekBar) findViewById(R.id.playProgressStereo);
                mTimeElapsedView = (TextView) findViewById(R.id.playContentTimeElapsedStereo);
            }

            mProgressBar.setOnSeekBarChangeListener(this);
            mStereoSeekLayout = findViewById(R.id.playContentStereoSeekLayout);
            mStereoSeekLayout.setVisibility(View.GONE);

            // Recording the id right away makes any later launch of the same content count as a
            // repeat play.
            mFirstPlay = !StoreManager.fetchFeatureIds(this).contains(contentId);

            if (mFirstPlay) {
                StoreManager.addFeature(this, contentId);
            }
        }
    }


    /**
     * Asks the window to crossfade rather than rotate when the device orientation changes.
     */
    private void setRotationAnimation() {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
        win.setAttributes(winParams);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resumes only when nothing waits on the user: no 3D buttons, no instruction overlay and
        // no mono controls over a stopped movie. Returning while the insert instructions show, for
        // example, leaves playback stopped until the trigger.
        if (!(mDisplayButtons || mShowStereoInsertInstructions || mShowMonoRotateInstructions
                || (mShowMonoButtons && !mGlobe.isMoviePlaying()))) {
            resumeMovie();
        }
    }

    @Override
    protected void onPause() {
        // Pauses player, loops and native audio before the superclass pauses.
        pauseMovie();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Native audio playback is switched off only when the current camera has audio tracks.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        if (useSound(mCameraIndex)) {
            NativeInterfaceActivity.nativeSetAudioPlayback(false);
        }
        super.onDestroy();
    }

    //initialization when surface created
    @Override
    public void onSurfaceCreated(EGLConfig eglConfig) {
        // Builds every GL object here because textures need the GL context; runs on the GL thread
        // each time the surface is created, replacing the globe and panels.
        log.d("onSurfaceCreated");

        mGlobe = new MovieGlobe();

        if (mPlayStereo) {
            // Instruction panels exist only in stereo, the only mode whose flags draw them.
            mInstructionPanel = new Panel();
            mInstructionPanel.setTranslation(0.0f, 0.0f, -5.0f);
            mInstructionPanel.setScale(1.0f, 0.25f);
            mInstructionPanel.setTexture(ShaderUtils.loadTexture(this, R.drawable.trigger_to_start));

            mInstructionRemovePanel = new Panel();
            mInstructionRemovePanel.setTranslation(0.0f, 0.0f, -4.0f);
            mInstructionRemovePanel.setScale(1.0f, 1.0f);
            mInstructionRemovePanel.setTexture(ShaderUtils.loadTexture(this, R.drawable.remove_cardboard));
        }

        // The button layout is inflated off-screen, measured and laid out by hand so it has a size
        // before being rendered to a texture; the same view is then relabelled and re-rendered for
        // each button.
        final TextView buttonView = (TextView) LayoutInflater.from(this).inflate(R.layout.button_3d, null);
        buttonView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        buttonView.layout(0, 0, buttonView.getMeasuredWidth(), buttonView.getMeasuredHeight());
        FontUtil.applyFont(getAssets(), FontUtil.Font.PROXIMA_NOVA, buttonView);

        final TextView focusButtonView = (TextView) LayoutInflater.from(this).inflate(R.layout.button_3d_fuse, null);
        focusButtonView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        focusButtonView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        focusButtonView.layout(0, 0, focusButtonView.getMeasuredWidth(), focusButtonView.getMeasuredHeight());
        // One focused texture is shared by all three buttons as their second texture.
        int focusedView = ShaderUtils.loadTexture(focusButtonView);

        mBtnShare = new SelectablePanel(mHandler);
        // Buttons sit at x -1.2, 0 and 1.2, five units ahead; displayStereoUI later turns them to
        // the yaw the user faces.
        mBtnShare.setTranslation(-1.2f, 0.0f, -5.0f);
        mBtnShare.setScale(0.5f, 0.5f);

        buttonView.setText(getString(R.string.btn_share));

        mBtnShare.setTexture(ShaderUtils.loadTexture(buttonView));
        mBtnShare.setTexture2(focusedView);
        mBtnShare.id = BTN_SHARE;
        mBtnShare.setRotationY(90.0f);
        mBtnShare.setTriggerListener(buttonTriggerListener);

        mBtnReplay = new SelectablePanel(mHandler);
        mBtnReplay.setTranslation(0.0f, 0.0f, -5.0f);
        mBtnReplay.setScale(0.5f, 0.5f);

        buttonView.setText(getString(R.string.btn_replay));
        mBtnReplay.setTexture(ShaderUtils.loadTexture(buttonView));
        mBtnReplay.setTexture2(focusedView);
        mBtnReplay.id = BTN_REPLAY;
        mBtnReplay.setRotationY(90.0f);
        mBtnReplay.setTriggerListener(buttonTriggerListener);

        mBtnMore = new SelectablePanel(mHandler);

        mBtnMore.setTranslation(1.2f, 0.0f, -5.0f);
        mBtnMore.setScale(0.5f, 0.5f);

        buttonView.setText(getString(R.string.btn_more_content));
        mBtnMore.setTexture(ShaderUtils.loadTexture(buttonView));
        mBtnMore.setTexture2(focusedView);
        mBtnMore.id = BTN_MORE;
        mBtnMore.setRotationY(90.0f);
        mBtnMore.setTriggerListener(buttonTriggerListener);
    }

    //log the new surface size
    @Override
    public void onSurfaceChanged(int width, int height) {
        log.d("onSurfaceChanged " + width + "x" + height);
    }

    //adjust position and rotation based on Cardboard
    @Override
    public void onNewFrame(HeadTransform headTransform) {

        // getEulerAngles fills three radians values; index 1 is the yaw used below.
        float[] eulerAngles = new float[3];
        headTransform.getEulerAngles(eulerAngles, 0);

        mYaw = (float) Math.toDegrees(eulerAngles[1]);

        // Yaw shifted by a quarter turn, e.g. yaw 0 gives about -1.571 rad.
        mHeadTransformAngle = (float) (eulerAngles[1] - Math.PI / 2.0d);

        // Native audio gets the head angle relative to the reference, so turning 30° from the pose
        // captured at movie start sends about 0.524 rad.
        if (useSound(mCameraIndex)) {
            NativeInterfaceActivity.nativeSetViewingAngle(mHeadTransformAngle - mInitialHeadTransformAngle);
        }

        // Set the camera position (View matrix)
        Matrix.setLookAtM(mCamera, 0, 0, 0, CAMERA_Z, 0f, 0f, 0f, 0f, 1.0f, 0.0f);

        headTransform.getHeadView(mHeadView, 0);

        // The world up vector is transformed by the head view; up[1] is its vertical component in
        // view space, which the branches below compare against thresholds.
        if (mShowStereoInsertInstructions || mShowMonoRotateInstructions || mShowMonoButtons) {
            float[] up = new float[]{1,0,0,0};
            Matrix.multiplyMV(up, 0, mHeadView, 0, new float[]{0,1,0,1}, 0);

            if (mShowStereoInsertInstructions) {

                // fade out instructions as the head view tilts away from upright
                // fade out starts at 0.25 and ends at 0.75

                final float alpha = (float) Math.pow(Math.max(0.0d, Math.min(1.0d, (Math.abs(1 - up[1]) - 0.25d) / 0.5d)), 0.5d);

                // Worked values for alpha: up[1] = 0.5 gives (0.5 - 0.25) / 0.5 = 0.5 and a square
                // root of about 0.707; up[1] ≥ 0.75 gives 0 and up[1] ≤ 0.25 gives 1. View alpha
                // has to be set on the UI thread, so it is posted.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mInsertOverlay.setAlpha(alpha);
                    }
                });

                // Turning the panel to the current yaw each frame keeps it in front of the user.
                mInstructionPanel.setRotationY(mYaw);
                mInstructionPanel.onFrame(mHeadView);
            } else if (mShowMonoRotateInstructions && Math.abs(up[1]) > .8f) {
                // Once |up[1]| exceeds 0.8 the flag is cleared first, so later frames do not start
                // the content a second time.
                mShowMonoRotateInstructions = false;

                //
                // begin playback here
                //
                startContent();

                // The overlay is a regular view, so it is hidden on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRotateOverlay.setVisibility(View.GONE);
                    }
                });
            }
        }

        // The remove-cardboard panel takes priority; only one of the two sets receives onFrame
        // gaze updates in a frame.
        if (mShowStereoRemoveInstructions) {
            mInstructionRemovePanel.setRotationY(mYaw);
            mInstructionRemovePanel.onFrame(mHeadView);
        } else if (mDisplayButtons) {
            mBtnReplay.onFrame(mHeadView);
            mBtnShare.onFrame(mHeadView);
            mBtnMore.onFrame(mHeadView);
        }
    }

    //draw the scene for each eye
    @Override
    public void onDrawEye(Eye eye) {
        // Clears color and depth for each eye before drawing the globe and panels.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        //calculate the projection and view transformation
        Matrix.multiplyMM(mView, 0, eye.getEyeView(), 0, mCamera, 0);
        float[] perspective = eye.getPerspective(Z_NEAR, Z_FAR);

        // The head view is rotated about y by the reference angle in degrees, so drags and the
        // start pose turn the globe but not the panels, which use mView.
        float[] rotatedHeadView = new float[16];
        float yRotation = (float) Math.toDegrees(mInitialHeadTransformAngle);
        Matrix.rotateM(rotatedHeadView, 0, mHeadView, 0, yRotation, 0, 1, 0);


        // Passing the eye type lets stereo video formats pick the matching half for each eye.
        mGlobe.onDraw(rotatedHeadView, perspective, eye.getType());

        //enable blend
        GLES20.glEnable(GLES20.GL_BLEND);

        // options : ONE/ZERO, ONE/ONE, ONE/ONE_MINUS_SRC_ALPHA, SRC_ALPHA/SRC_ALPHA, SRC_ALPHA/ONE_MINUS_SRC_ALPHA
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Draw priority matches onNewFrame: insert instructions, then remove instructions, then
        // buttons.
        if (mShowStereoInsertInstructions) {
            mInstructionPanel.onDraw(mView, perspective);
        } else if (mShowStereoRemoveInstructions) {
            mInstructionRemovePanel.onDraw(mView, perspective);
        } else if (mDisplayButtons) {
            mBtnShare.onDraw(mView, perspective);
            mBtnMore.onDraw(mView, perspective);
            mBtnReplay.onDraw(mView, perspective);
        }
    }

    @Override
    public void onFinishFrame(Viewport viewport) {
    }

    @Override
    public void onRendererShutdown() {
    }

    @Override
    public void onCardboardTrigger() {
        // Triggers only act in stereo; mono reaches doCardboardTrigger through confirmed taps
        // instead.
        if(mPlayStereo) {
            doCardboardTrigger();
        }
    }

    /**
     * The countdown flag is read and written by trigger, click and handler code through these
     * synchronized accessors, while isRunning is accessed directly.
     */
    public synchronized boolean isStateTappedTimeout() {
        return stateTappedTimeout;
    }

    public synchronized void setStateTappedTimeout(boolean stateTappedTimeout) {
        this.stateTappedTimeout = stateTappedTimeout;
    }

    /**
     * stateTappedTimeout is true while an auto-hide countdown is armed; isRunning is set once that
     * countdown has ticked.
     */
    public boolean stateTappedTimeout = false;
    public boolean isRunning = false;

    /**
     * Shared trigger handler for both modes, reached from onCardboardTrigger and from confirmed
     * taps. Checks run in order: mono controls over a stopped movie swallow it, pending
     * instructions start content, the remove panel launches the chosen screen, otherwise controls
     * are toggled.
     */
    private void doCardboardTrigger() {
        log.d("doCardboardTrigger");

        super.onCardboardTrigger();

        // With mono controls showing and the movie stopped (ended or paused), the trigger is
        // ignored so the controls stay up.
        if ((mMonoButtonsLayout.getVisibility() == View.VISIBLE)
            && !mGlobe.isMoviePlaying()) {
            /*
             Ignore a cardboard trigger on a paused screen.
             */
        } else {

            if (mShowStereoInsertInstructions || mShowMonoRotateInstructions) {

                log.d("doCardboardTrigger : hide instructions");

                // startMovie ends with hideUI, which clears the instruction flags on the GL
                // thread.
                startContent();

                mInsertOverlay.setVisibility(View.GONE);
                mRotateOverlay.setVisibility(View.GONE);
            } else if (mShowStereoRemoveInstructions) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        launchIntent();
                    }
                });
            } else {
                // Reset so that any button handling the trigger can mark it consumed.
                mTriggerEvent.consumed = false;

                if (mPlayStereo) {
                    if (mDisplayButtons) {
                        // Each button checks the trigger; if none consumed it and the movie is
                        // playing, the trigger dismisses the buttons and the stereo seek bar.
                        mBtnShare.processTrigger(mTriggerEvent);
                        mBtnMore.processTrigger(mTriggerEvent);
                        mBtnReplay.processTrigger(mTriggerEvent);

                        if (!mTriggerEvent.consumed && mGlobe.isMoviePlaying()) {
                            hideUI();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mStereoSeekLayout.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        // No buttons up yet: show them facing the current yaw together with the
                        // stereo seek bar.
                        displayStereoUI();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mStereoSeekLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }

                    // While playing, arm the auto-hide countdown; when stopped, cancel it so the
                    // buttons stay.
                    if (mGlobe.isMoviePlaying()) {
                        doTriggerTimeout();
                    } else {
                        setStateTappedTimeout(false);
                    }
                } else {
                    // Mono toggles the flat controls only while playing; hiding cancels the old
                    // countdown and doTriggerTimeout then arms a new one in either branch.
                    if (mGlobe.isMoviePlaying()) {
                        if (mShowMonoButtons) {
                            mMonoButtonsLayout.setVisibility(View.GONE);
                            mShowMonoButtons = false;
                            setStateTappedTimeout(false);
                        } else {
                            mMonoButtonsLayout.setVisibility(View.VISIBLE);
                            mShowMonoButtons = true;
                        }

                        doTriggerTimeout();
                    }
                }
            }
        }
    }

    /**
     * Auto-hide countdown: a runnable ticks every 100 ms, counting only while no 3D button is
     * selected, and after more than 50 ticks (about 5.1 s unselected) hides the UI and clears the
     * state. Clearing stateTappedTimeout elsewhere ends the loop at its next tick.
     */
    private void doTriggerTimeout() {
        //prevent multiple threads from being started
        if (!(isStateTappedTimeout() || isRunning)) {
            //start timeout
            setStateTappedTimeout(true);
            // First tick comes 100 ms after arming.
            mHandler.postDelayed(new Runnable() {
                public int timeCounter = 0;

                public synchronized void run() {
                    if (isStateTappedTimeout()) {
                        isRunning = true;
                        // More than 50 means the 51st counted tick is the one that hides.
                        if (timeCounter > 50) {
                            hideUI();
                            if (!mPlayStereo) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mMonoButtonsLayout.setVisibility(View.GONE);
                                        mShowMonoButtons = false;
                                    }
                                });
                            }
                            // reset tap time
                            setStateTappedTimeout(false);
                            isRunning = false;
                        }
                        // keep the buttons up while one of them is selected
                        if (mBtnShare.isSelected()
                            || mBtnReplay.isSelected()
                            || mBtnMore.isSelected()) {
                            // Any selected button resets the count, so the buttons stay up while
                            // the user gazes at one.
                            timeCounter = 0;
                        } else {
                            timeCounter++;
                        }
                        // Reschedules even after hiding; the next tick then sees the state cleared
                        // and stops with isRunning false.
                        mHandler.postDelayed(this, 100);
                    } else {
                        isRunning = false;
                    }
                }
            }, 100);
        }
    }

    /**
     * Clears both guards so doTriggerTimeout's check passes and a new countdown is posted.
     */
    private void resetTimeoutTrigger() {
        setStateTappedTimeout(false);
        isRunning = false;
        doTriggerTimeout();
    }

    /**
     * Runs after the remove-cardboard panel is triggered. Share opens ShareActivity and finishes
     * unless this is the first play; More clears the task and starts selection on first play,
     * otherwise navigates up.
     */
    private void launchIntent() {
        switch (mIntentTarget) {
            case SHARE:

                startActivity(new Intent(this, ShareActivity.class));

                if (!mFirstPlay) {
                    finish();
                }
                break;
            case MORE:
                Intent upIntent = new Intent(this, SelectContentActivity.class);

                if (mFirstPlay) {

                    upIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(upIntent);
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        Intent i;
        // Handles the flat mono buttons plus the instruction overlay headers from both modes.
        switch (view.getId()) {
            case R.id.playContentBtnShare:
                startActivity(new Intent(this, ShareActivity.class));

                if (!mFirstPlay) {
                    setStateTappedTimeout(false);

                    finish();
                }
                break;
            case R.id.playContentInsertHeader:
            case R.id.playContentRotateHeader:
            case R.id.playContentBtnMore:

                i = new Intent(this, SelectContentActivity.class);

                // On first play the task is cleared so the back stack starts at content selection;
                // otherwise navigateUpTo returns to the existing parent.
                if (mFirstPlay) {
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                } else {
                    NavUtils.navigateUpTo(this, i);
                }
                break;
            case R.id.playContentBtnReplay:
                mMonoButtonsLayout.setVisibility(View.GONE);
                setStateTappedTimeout(false);
                mShowMonoButtons = false;

                replayMovie();
                break;
        }
    }

    /**
     * True while the mono controls are visible; volatile because onNewFrame reads it on the GL
     * thread.
     */
    private volatile boolean mShowMonoButtons;

    /**
     * Restarts from zero: pause, stop both loops, drop every pending handler callback (including
     * any countdown), seek to 0 and start. resetTimeoutTrigger at the end clears the guards so a
     * new countdown can replace the removed one.
     */
    private void replayMovie() {
        log.d("replayMovie()");

        // Nothing to replay before the first startMovie.
        if (mediaPlayer == null) {
            log.d("mediaPlayer == null");
        } else {
            mediaPlayer.pause();

            mVideoSyncRunnable.killMyself();
            mProgressDisplayRunnable.killMyself();

            mHandler.removeCallbacksAndMessages(null);

            mediaPlayer.seekTo(0);
            mediaPlayer.start();

            mGlobe.playMovie(true);

            if (useSound(mCameraIndex)) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After 250 ms the native audio is moved to where the video actually is,
                        // so both restart aligned before sync checks begin at 500 ms.
                        int seek = mediaPlayer.getCurrentPosition();

                        log.d("onStopTrackingTouch audio seek=" + seek);

                        NativeInterfaceActivity.nativeSeekAudio(seek);

                        NativeInterfaceActivity.nativeSetAudioPlayback(true);
                    }
                }, 250);

                mVideoSyncRunnable.start(500);
            }

            mProgressDisplayRunnable.start(0);

            resetTimeoutTrigger();
        }
    }

    /**
     * Called from onPause: stops player, loops and native audio; in stereo it also shows the
     * buttons, and once mDisplayButtons is set onResume skips auto-resume.
     */
    public void pauseMovie() {
        log.d("pauseMovie()");

        if (mediaPlayer != null) {
            log.d("movie paused");
            mediaPlayer.pause();
        }

        mVideoSyncRunnable.killMyself();
        mProgressDisplayRunnable.killMyself();

        if (useSound(mCameraIndex)) {
            NativeInterfaceActivity.nativeSetAudioPlayback(false);
        }

        if (mPlayStereo) {
            displayStereoUI();
        }
    }

    /**
     * Restarts player and progress loop, and with audio resumes native playback with the first
     * sync check after the full 10 s; then hides the UI.
     */
    public void resumeMovie() {
        log.d("resumeMovie()");

        if (mediaPlayer != null) {
            log.d("movie started");
            mediaPlayer.start();

            mProgressDisplayRunnable.start(0);
        }

        if (useSound(mCameraIndex)) {
            NativeInterfaceActivity.nativeSetAudioPlayback(true);
            mVideoSyncRunnable.start(VIDEO_SYNC_DELAY);
        }

        hideUI();
    }

    /**
     * Stereo buttons are switched on through a GL event; mono controls are views, so they are
     * shown on the UI thread.
     */
    private void showButtons() {
        if (mPlayStereo) {
            displayStereoUI();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayMonoUI();
                }
            });
        }
    }

    private void displayMonoUI() {
        log.d("displayMonoUI");

        mMonoButtonsLayout.setVisibility(View.VISIBLE);
        mShowMonoButtons = true;
    }

    private void displayStereoUI() {
        log.d("displayStereoUI");

        // Queue on the GL thread so the button panels are updated there
        mCardboardView.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    float forwardYaw = mYaw;

                    log.d("displayStereoUI forwardYaw=" + forwardYaw);

                    mBtnMore.setRotationY(forwardYaw);
                    mBtnReplay.setRotationY(forwardYaw);
                    mBtnShare.setRotationY(forwardYaw);

                    mDisplayButtons = true;
                } catch (Exception e) {
                    log.e(e, "displayStereoUI");
                }

            }
        });

    }

    /**
     * onDown returns true so the detector keeps receiving the rest of each gesture; drags and
     * confirmed taps do the work.
     */
    class RotationPan extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            log.d("onDown");

            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            log.d("onShowPress");
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            log.d("onSingleTapUp");

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            log.d("onScroll");

            // The drag distance turns into degrees at 24 px per degree, e.g. a 240 px drag adds
            // 10°, about 0.1745 rad; distanceX is the previous x minus the current x.
            mInitialHeadTransformAngle += Math.toRadians(distanceX / 24.0);

            // Wraps into [0, 2π): e.g. -0.5 gives -0.5 % 6.283 = -0.5, plus 6.283 = 5.783, modulo
            // 6.283 = 5.783.
            mInitialHeadTransformAngle = (float) (((mInitialHeadTransformAngle % (Math.PI * 2)) + (Math.PI * 2)) % (Math.PI * 2.0));

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            log.d("onLongPress");
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            log.d("onFling");

            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            log.d("onSingleTapConfirmed");

            // A confirmed single tap (not part of a double tap) acts as a trigger, which is how
            // mono toggles its controls.
            doCardboardTrigger();

            return true;
        }

    }

    /**
     * Callable from any thread: flags are cleared in a GL event and the stereo seek bar is hidden
     * on the UI thread; the remove panel flag and the mono controls are left as they are.
     */
    private void hideUI() {
        log.d("hideUI");

        // Queue on the GL thread so the panel flags are changed there
        mCardboardView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mShowStereoInsertInstructions = false;
                mShowMonoRotateInstructions = false;
                mDisplayButtons = false;
            }
        });

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStereoSeekLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * True when the camera at index has at least one audio track; index must be valid for the
     * camera list.
     */
    private boolean useSound(int index) {
        return (((mContentLocal.getCameras().get(index).getAudio() != null)
            && (mContentLocal.getCameras().get(index).getAudio().length > 0)));
    }

    /**
     * Aligns video to the native audio clock with diff = audio - video in ms. Video ahead by more
     * than 60 ms pauses it for that long, e.g. audio 5000 and video 5100 gives a 100 ms pause;
     * video behind by more than 110 ms, or by more than 60 ms on two checks in a row, seeks it
     * forward.
     */
    protected void syncVideo(final int audioPosition) {
        int videoPosition;

        // getCurrentPosition throws in invalid player states; the sync loop stops instead of
        // rescheduling.
        try {
            videoPosition = mediaPlayer.getCurrentPosition();
        } catch (final IllegalStateException e) {
            mVideoSyncRunnable.killMyself();

            return;
        }

        log.d("syncVideo video position " + videoPosition);

        int diff = audioPosition - videoPosition;

        log.d("syncVideo video audio position difference = " + diff);

        if (diff < -60) {
            //
            // pause the video to let it catch up
            //
            log.d("syncVideo pause");

            mediaPlayer.pause();

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mediaPlayer.start();
                    } catch (IllegalStateException e) {
                        log.e(e, "syncVideo : run");
                    }
                }
            }, -1 * diff);
        } else if (diff > 60) {
            final long seekTimeStart = System.currentTimeMillis();

            if (mSyncRecheck || (diff > 110)) {
                mSyncRecheck = false;

                // One-shot listener: logs how long the seek took, re-runs syncVideo with a fresh
                // audio position, then restores the default listener.
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer mp) {
                        log.d("seek duration=" + (System.currentTimeMillis() - seekTimeStart));

                        syncVideo(NativeInterfaceActivity.nativeGetAudioPosition());

                        mediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
                    }
                });

                log.d("syncVideo seekTo " + ((audioPosition + 200)));

                // Targets 200 ms past the sampled audio position; the check after completion
                // measures what gap remains.
                mediaPlayer.seekTo(audioPosition + 200);
            } else {
                mSyncRecheck = true;
            }
        } else {
            // Within ±60 ms counts as in sync, so the next check waits the full delay.
            mSyncRecheck = false;
        }
    }

    public void startContent() {
        log.d("startContent ");

        // The Thread object is only used as a Runnable; its body runs on the UI thread and no new
        // thread starts.
        runOnUiThread(new Thread() {
            @Override
            public void run() {
                loadAudio();
                startMovie(0, 0);
            }
        });
    }

    /**
     * Steps the camera index by dir and wraps, e.g. 3 cameras, index 0, dir -1: -1 % 3 = -1, then
     * (-1 + 3) % 3 = 2. Does nothing with one camera. Sequential content starts that camera from
     * zero with its own audio; other content keeps the timeline and cycles the native audio by
     * dir.
     */
    public void cycleMovie(final int dir) {
        log.d("cycleMovie");

        int index = mCameraIndex + dir;

        int n = mContentLocal.getCameras().size();

        if (n > 1) {
            mVideoSyncRunnable.killMyself();
            mProgressDisplayRunnable.killMyself();

            int i = index % n;

            final int cameraIndex = (i + n) % n;

            // "sequential" plays cameras one after another; any other value treats them as angles
            // on one shared timeline.
            if (mContentLocal.getPlayback().equals("sequential")) {
                loadAudio(cameraIndex);

                runOnUiThread(new Thread() {
                    @Override
                    public void run() {
                        startMovie(cameraIndex, 0);
                    }
                });
            } else {
                // Position is read now and 300 ms are added when the next camera starts.
                final int position = mediaPlayer.getCurrentPosition();

                runOnUiThread(new Thread() {
                    @Override
                    public void run() {
                        startMovie(cameraIndex, position + 300);
                    }
                });

                if (useSound(cameraIndex)) {
                    NativeInterfaceActivity.nativeCycleAudio(dir);
                }
            }
        }
    }

    /**
     * Must run on the UI thread since it touches views. Captures the reference angle, prepares the
     * player for the camera's file, sets the globe's format, arranges seek and completion
     * listeners, starts video and audio, sets up progress and duration, records the index and
     * hides the UI.
     */
    public void startMovie(final int cameraIndex, final int seekPos) {
        log.d("startMovie " + cameraIndex);

        // The current head direction becomes the globe's reference, so each movie starts facing
        // where the user looks.
        mInitialHeadTransformAngle = mHeadTransformAngle;

        String mPathVideo = getVideoFilePath(mContentLocal, cameraIndex);

        if (mediaPlayer == null) {
            log.d("MediaPlayer.create");

            // Creation is synchronized on the activity.
            synchronized (PlayContentActivity.this) {
                mediaPlayer = new MediaPlayer();
            }

            mediaPlayer.setOnVideoSizeChangedListener(mGlobe);
            // Video frames go to the globe's surface and size changes go to the globe.
            mediaPlayer.setSurface(mGlobe.getMovieSurface());
            mediaPlayer.setLooping(false);
        } else {
            try {
                // reset returns the player to idle so a new data source can be set; if it throws,
                // a new player is created and wired the same way.
                mediaPlayer.reset();
            } catch (IllegalStateException e) {
                log.e(e, "startMovie", "mediaPlayer.reset()");

                synchronized (PlayContentActivity.this) {
                    mediaPlayer = new MediaPlayer();
                }

                mediaPlayer.setOnVideoSizeChangedListener(mGlobe);
                mediaPlayer.setSurface(mGlobe.getMovieSurface());
                mediaPlayer.setLooping(false);
            }
        }

        try {
            log.d("mediaPlayer.setDataSource()");

            // A failed setDataSource is only logged; prepare then fails and the activity finishes.
            mediaPlayer.setDataSource(mPathVideo);
        } catch (IOException e) {
            log.e("mediaPlayer.setDataSource failed");
        }


        try {
            log.d("mediaPlayer.prepare");

            // prepare blocks until the file is ready; failure shows a toast and finishes the
            // activity.
            mediaPlayer.prepare();
        } catch (IOException | IllegalStateException e) {
            log.e("mediaPlayer.prepare failed:" + e.getMessage());

            errorAndFinish();

            return;
        }

        log.d("mediaPlayer.start");

// Determine if video is stereo or mono. Stereo must be top-bottom or left-right.

        switch (mContentLocal.getCameras().get(cameraIndex).getVideoFormat()) {
            case "stereo_top_bottom":
                mGlobe.setVideoFormat(VideoFormat.STEREO_TOP_BOTTOM);
                break;
            case "stereo_left_right":
                mGlobe.setVideoFormat(VideoFormat.STEREO_LEFT_RIGHT);
                break;
            // Any other format string plays as mono.
            default:
                mGlobe.setVideoFormat(VideoFormat.MONO);
                break;
        }

        // Mid-movie starts seek first with a one-shot logging listener that restores the default
        // one; starts from zero keep the default.
        if (seekPos > 0) {
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    log.d("startMovie : onSeekComplete : seek=" + seekPos
                        + " position=" + mp.getCurrentPosition()
                        + " diff=" + (seekPos - mp.getCurrentPosition()));

                    mp.setOnSeekCompleteListener(mSeekCompleteListener);
                }
            });

            mediaPlayer.seekTo(seekPos);
        } else {
            mediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
        }

        // Sequential content chains completions: with 3 cameras, cameras 0 and 1 end by running
        // the normal completion and then loading and starting the next camera, while camera 2 ends
        // with the buttons.
        if (mContentLocal.getPlayback().equals("sequential")
                && (cameraIndex < mContentLocal.getCameras().size() - 1)) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    videoCompleteListener.onCompletion(mp);

                    loadAudio(cameraIndex + 1);

                    startMovie(cameraIndex + 1, 0);
                }
            });
        } else {
            mediaPlayer.setOnCompletionListener(videoCompleteListener);
        }

        mediaPlayer.start();

        if (useSound(cameraIndex)) {
            // Start the audio right away only when playing from the beginning;
            // otherwise let the sync recheck line it up
            if (seekPos == 0) {
                // Native playback begins 500 ms after the video starts.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NativeInterfaceActivity.nativeSetAudioPlayback(true);
                    }
                }, 500);
            } else {
                // Mid-movie starts leave the audio to the sync loop, with the recheck flag set to
                // shorten the next interval.
                mSyncRecheck = true;
            }

            // First sync check after 1000 ms.
            mVideoSyncRunnable.start(VIDEO_SYNC_DELAY / 10);
        }

        // Max is the duration in ms so progress values match player positions.
        mProgressBar.setMax(mediaPlayer.getDuration());
        mProgressDisplayRunnable.start(0);

        // e.g. 185,400 ms gives 3 min and (185,400 - 180,000) / 1000 = 5 s, shown as "03:05".
        int totalMin = mediaPlayer.getDuration() / 60000;
        int totalSec = (mediaPlayer.getDuration() - (totalMin * 60000)) / 1000;
        ((TextView) findViewById(
            mPlayStereo
                ? R.id.playContentDurationStereo
                : R.id.playContentDuration))
            .setText(String.format(Locale.US, "%02d:%02d", totalMin, totalSec));

        // Updated last, so earlier useSound(mCameraIndex) calls still refer to the previous
        // camera.
        this.mCameraIndex = cameraIndex;

        hideUI();
    }

    /**
     * Posts to the UI thread so it can be called from the GL thread or a callback.
     */
    private void errorAndFinish() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PlayContentActivity.this, R.string.error_load_video, Toast.LENGTH_SHORT).show();

                finish();
            }
        });
    }


    /**
     * Gated on camera 0 having audio; gathers every camera's tracks in camera order, skipping
     * cameras with none, into one array for the native loader.
     */
    protected void loadAudio() {
        if(useSound(0)) {
            final ArrayList<Camera> cameras = mContentLocal.getCameras();

            final ArrayList<String> audioTracks = new ArrayList<>();

            // get all of the tracks for all cameras
            for (int cameraIndex = 0; cameraIndex < cameras.size(); cameraIndex++) {
                if (cameras.get(cameraIndex).getAudio() == null) continue;
                for (String track : cameras.get(cameraIndex).getAudio()) {
                    audioTracks.add(getContentFilePath(mContentLocal, track));
                }
            }

            String[] trackPaths = new String[audioTracks.size()];

            audioTracks.toArray(trackPaths);

            NativeInterfaceActivity.nativeLoadAudio(trackPaths);
        }
    }

    /**
     * Loads only this camera's tracks; used when sequential playback moves between cameras.
     */
    protected void loadAudio(int cameraIndex) {
        if(useSound(cameraIndex)) {
            final Camera camera = mContentLocal.getCameras().get(cameraIndex);

            final ArrayList<String> audioTracks = new ArrayList<>();

            // get all of the tracks for this camera
            for (final String track : camera.getAudio()) {
                audioTracks.add(getContentFilePath(mContentLocal, track));
            }

            String[] trackPaths = new String[audioTracks.size()];

            audioTracks.toArray(trackPaths);

            NativeInterfaceActivity.nativeLoadAudio(trackPaths);
        }
    }

    /**
     * File names in the content model are relative to the content's folder.
     */
    private String getVideoFilePath(final ContentLocal content, final int cameraIndex) {
        return content.getPath() + File.separator + content.getCameras().get(cameraIndex).getVideo();
    }

    private String getContentFilePath(final ContentLocal content, final String filename) {
        return content.getPath() + File.separator + filename;
    }

    /**
     * Self-rescheduling sync loop on mHandler; killMe starts true, so start only posts when the
     * loop is stopped and two loops are never queued together.
     */
    class VideoSyncRunnable implements Runnable {
        private boolean killMe = true;

        @Override
        public void run() {
            if (!killMe) {
                int audioPos = NativeInterfaceActivity.nativeGetAudioPosition();

                log.d("audioPosition java=" + audioPos);

                syncVideo(audioPos);
                mHandler.postDelayed(this, mSyncRecheck ? 1000L : VIDEO_SYNC_DELAY);
            }
        }

        /**
         * Sets the flag and removes any pending post, so a run already queued does nothing.
         */
        public void killMyself() {
            killMe = true;
            mHandler.removeCallbacks(this);
        }

        public void start(int delay) {

            if (killMe) {
                killMe = false;
                mHandler.postDelayed(this, delay);
            }
        }
    }

    /**
     * Updates the seek bar and elapsed label every 120 ms; an exception ends the loop without
     * resetting killMe, so a later start only posts again after killMyself has run.
     */
    class ProgressDisplayRunnable implements Runnable {
        private boolean killMe = true;

        @Override
        public void run() {
            if (!killMe) {
                try {
                    mProgressBar.setProgress(mediaPlayer.getCurrentPosition());
                    // e.g. 75,300 ms gives 1 min and 15 s, shown as "01:15".
                    int min = mediaPlayer.getCurrentPosition() / 60000;
                    int sec = (mediaPlayer.getCurrentPosition() - (min * 60000)) / 1000;

                    mTimeElapsedView.setText(String.format(Locale.US, "%02d:%02d",
                        min,
                        sec));

                    mHandler.postDelayed(this, 120L);
                } catch (Exception e) {
                    log.e(e, "ProgressDisplayRunnable");
                }
            }
        }

        public void killMyself() {
            killMe = true;
            mHandler.removeCallbacks(this);
        }

        public void start(int delay) {

            if (killMe) {
                killMe = false;
                mHandler.postDelayed(this, delay);
            }
        }
    }

    /**
     * Last position dragged by the user, shown in the elapsed label and logged on release.
     */
    int mSeek = 0;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only user drags act; the progress loop's setProgress calls are ignored here. A seek is
        // issued for each change during a drag.
        if (fromUser) {

            log.d("onProgressChanged " + progress);
            mSeek = progress;

            int min = mSeek / 60000;
            int sec = (mSeek - min * 60000) / 1000;

            mTimeElapsedView.setText(String.format(Locale.US, "%02d:%02d",
                min,
                sec));

            mediaPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging cancels the auto-hide countdown and stops player, loops and native audio until
        // release.
        setStateTappedTimeout(false);

        if (mediaPlayer != null) {
            log.d("movie paused");
            mediaPlayer.pause();
        }

        mVideoSyncRunnable.killMyself();
        mProgressDisplayRunnable.killMyself();

        if (useSound(mCameraIndex)) {
            NativeInterfaceActivity.nativeSetAudioPlayback(false);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Restarts like replayMovie: video and globe resume, the audio is realigned to the video
        // after 250 ms, sync checks start at 500 ms, and the countdown is armed again.
        log.d("onStopTrackingTouch seek=" + mSeek);
        mediaPlayer.start();

        mGlobe.playMovie(true);

        if (useSound(mCameraIndex)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int seek = mediaPlayer.getCurrentPosition();

                    log.d("onStopTrackingTouch audio seek=" + seek);

                    NativeInterfaceActivity.nativeSeekAudio(seek);

                    NativeInterfaceActivity.nativeSetAudioPlayback(true);
                }
            }, 250);

            mVideoSyncRunnable.start(500);
        }

        mProgressDisplayRunnable.start(0);

        doTriggerTimeout();
    }

    /**
     * Sets or shifts the reference angle that onNewFrame and onDrawEye subtract from head yaw.
     */
    private void setInitialHeadTransformAngle(float angle) {
        mInitialHeadTransformAngle = angle;
    }

    private void addHeadTransformAngle(float angle) {
        mInitialHeadTransformAngle += angle;
    }


    static {
        // Loads the VRSE native library once, at class initialization, before onCreate makes its
        // first native call.
        log.d("LoadLibrary");

        System.loadLibrary("VRSE");
    }
}
