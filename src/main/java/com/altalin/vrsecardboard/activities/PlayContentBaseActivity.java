/*
 * Plays a video on a globe drawn around the viewer, in either a stereo headset view or a
 * single-screen view, with audio played through native calls and kept in step with the video, plus
 * subtitles, gaze- or controller-driven 3D buttons and analytics events; subclasses supply the
 * video player through the abstract hooks. onCreate builds the Android views, the audio buffer
 * size and the input listeners. onSurfaceCreated builds the GL panels and can start content at
 * once. startContent leads to startMovie, which calls setupVideoPlayer and startVideoPlayback. On
 * every frame, onNewFrame reads the head or controller pose, updateObjects hit-tests and places
 * the panels, and onDrawEye draws them. State is shared between the UI thread, the GL thread
 * (reached through queueEvent) and timers on mHandler, mainly through the volatile display flags.
 * Two runnables on mHandler reschedule themselves to refresh progress and re-sync audio, and their
 * start/killMyself pair keeps each one scheduled at most once.
 */
package com.altalin.vrsecardboard.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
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

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.vr.sdk.base.AndroidCompat;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrActivity;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;
import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.ControllerManager;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.advents.AdventDetails;
import com.altalin.vrsecardboard.advents.AdventManager;
import com.altalin.vrsecardboard.advents.DecryptAudioUtil;
import com.altalin.vrsecardboard.events.StartContentFromVREvent;
import com.altalin.vrsecardboard.events.VideoStartEvent;
import com.altalin.contentdownloadplugin.managers.ConfigurationManager;
import com.altalin.vrsecardboard.managers.ContentManager;
import com.altalin.vrsecardboard.managers.StoreManager;
import com.altalin.vrsecardboard.models.Camera;
import com.altalin.vrsecardboard.models.Content;
import com.altalin.vrsecardboard.models.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.Subtitles;
import com.altalin.vrsecardboard.models.ToggleSeekbar;
import com.altalin.contentdownloadplugin.models.within.VideoFormat;
import com.altalin.vrsecardboard.services.SelfDestructService;
import com.altalin.vrsecardboard.ui.MovieGlobe;
import com.altalin.vrsecardboard.util.BackgroundUtil;
import com.altalin.vrsecardboard.util.FontUtil;
import com.altalin.vrsecardboard.util.SELogUtil;
import com.altalin.vrsecardboard.util.TitleUtil;
import com.altalin.vrsecardboard.vr3d.input.TriggerEvent;
import com.altalin.vrsecardboard.vr3d.input.TriggerListener;
import com.altalin.vrsecardboard.vr3d.objects.Panel;
import com.altalin.vrsecardboard.vr3d.objects.SelectablePanel;
import com.altalin.vrsecardboard.vr3d.util.Quaternion;
import com.altalin.vrsecardboard.vr3d.util.ShaderUtils;
import com.altalin.vrsecardboard.vr3d.util.Vector3;
import com.within.testing01.UnityPlayerActivity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Abstract playback activity that is its own stereo renderer, its own click listener for the mono
 * overlay buttons and its own listener for the 2D seek bar.
 */
public abstract class PlayContentBaseActivity extends GvrActivity implements
		GvrView.StereoRenderer, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	/**
	 * Shared logger, also used by the static initializer below, so it must be declared before that
	 * block runs.
	 */
	static final SELogUtil log = new SELogUtil(PlayContentBaseActivity.class
			.getSimpleName());

	// Delay before the audio/video sync runnable runs again
	protected static final int VIDEO_SYNC_DELAY = 10000;

	// IDs of the selectable 3D objects
	protected static final int BTN_SHARE = 0;
	/**
	 * These IDs are assigned to SelectablePanel.id in setupStereoObjects and dispatched by
	 * buttonTriggerListener; BTN_RIGHT and BTN_LEFT have no case there and fall to default.
	 */
	protected static final int BTN_REPLAY = 1;
	protected static final int BTN_MORE = 2;
	protected static final int BTN_PLAY = 3;
	protected static final int BTN_CLOSE_GRID = 4;
	protected static final int BTN_RIGHT = 5;
	protected static final int BTN_LEFT = 6;
	protected static final int BTN_PROGRESS_BAR = 7;
	protected static final int BTN_START_CONTENT = 8;

	/**
	 * Set while the auto-hide loop started by doTriggerTimeout is armed; clearing it makes that
	 * loop stop on its next tick.
	 */
	public boolean stateTappedTimeout = false;
	/**
	 * Main-thread handler carrying the progress and sync runnables, the auto-hide loop and delayed
	 * audio seeks; removeCallbacksAndMessages(null) on it cancels all of them at once.
	 */
	public Handler mHandler;
	protected Handler mSubtitleHandler;
	/**
	 * True while an auto-hide runnable is actually ticking, so that doTriggerTimeout does not post
	 * a second loop.
	 */
	public boolean isRunning = false;
	protected boolean surfaceReady;
	protected boolean mPlayStereo;

	/**
	 * Eye position on the z axis that is fed to setLookAtM in onNewFrame.
	 */
	private static final float CAMERA_Z = 0.01f;
	/**
	 * Multiplied by the played fraction to give the foreground bar's half-width, 0..2, so a full
	 * bar spans -2..2 like the background.
	 */
	private static final float PROGRESS_BAR_WIDTH = 2.0f;

	/**
	 * Intent extra keys, shared with whatever code builds launch intents for subclasses.
	 */
	protected static String KEY_STEREO = "stereo";
	protected static String KEY_FEATURE_BG = "featurebg";
	protected static String KEY_CONTENT = "content";
	protected static String KEY_CONTENT_ID = "contentID";
	protected static String KEY_STARTED_FROM_VR = "startedFromVR";
	protected static String KEY_DAYDREAM = "daydream";
	protected static String KEY_DAYDREAM_CONTROLLER = "daydreamController";

	/**
	 * Angle tolerance in degrees used by isInRange, and also the downward tilt applied to the
	 * controller pitch and matrix.
	 */
	private static final int CONTROLLER_ANGLE_OFFSET = 15;
	protected final float[] mRotationMatrix = new float[16];
	/**
	 * Latest head view matrix from onNewFrame; it anchors the HUD panels and the globe rotation.
	 */
	protected float[] mHeadView = new float[16];
	long frameCount;
	long startTime;
	long lastLogTime;
	/**
	 * Last seek-bar position in ms that the user dragged to.
	 */
	int mSeek = 0;
	/**
	 * Yaw reference in radians; set from the head yaw on the first frame and at each startMovie,
	 * and shifted by touch panning, so the globe turns by this amount.
	 */
	private float mInitialHeadTransformAngle = 0.0f;
	/**
	 * Index of the camera whose video is playing now; useSound() and the play/pause paths pass it
	 * to useSound(int).
	 */
	private int mCameraIndex = 0;
	/**
	 * When true, VideoSyncRunnable re-syncs after 1 s instead of VIDEO_SYNC_DELAY.
	 */
	protected boolean mSyncRecheck = false;
	/**
	 * True when this contentId was not yet in the stored feature list at creation; it changes how
	 * launchIntent and onClick go back to content selection.
	 */
	protected boolean mFirstPlay;
	VideoSyncRunnable mVideoSyncRunnable = new VideoSyncRunnable();
	ProgressDisplayRunnable mProgressDisplayRunnable = new ProgressDisplayRunnable();
	/**
	 * Other local content, excluding the one being played, gathered in onCreate.
	 */
	protected ArrayList<ContentLocal> content;
	protected int contentId;
	private AudioManager mAudioManager;
	private Subtitles mSubtitles;
	protected GvrView mCardboardView;
	protected MovieGlobe mGlobe;
	/**
	 * Base subtitle width; displaySubtitle multiplies it by the mapped depth.
	 */
	private static float subtitleXscale = 0.3f;
	protected static final boolean USE_SOUND = true;

	/**
	 * Convenience form that asks the subclass about the current camera.
	 */
	protected boolean useSound() {
		return useSound(mCameraIndex);
	}

	/**
	 * Cursor size at rest; the auto-hide loop enlarges it by 1.5 while a control is selected.
	 */
	private static float cursorScale = 0.2f;
	protected Button mPlayMonoButton;
	/**
	 * Written on the GL thread by displayStereoUI and hideUI and read in onResume and the
	 * controller listener, hence volatile.
	 */
	protected volatile boolean mDisplayButtons;
	protected TextView mTimeElapsedView;
	protected ToggleSeekbar mProgressBar;
	protected View mRotateOverlay;
	protected View mInsertOverlay;
	protected View mMonoButtonsLayout;
	protected View mStereoSeekLayout;
	protected GestureDetector gestureDetector;
	private Rotation rotation;
	private Panel mCursor;
	private Panel mTimeElapsedPanel;
	private Panel mTotalTimePanel;
	private TextView timeTextView;
	private Panel scrubHandle;
	private Panel mInstructionRemovePanel;
	private SelectablePanel progressBarFG;
	private SelectablePanel progressBarBG;
	private SelectablePanel mBtnShare;
	protected SelectablePanel mBtnReplay;
	private SelectablePanel mBtnMore;
	private SelectablePanel mBtnPlay;
	private SelectablePanel mBtnCloseGrid;
	private SelectablePanel mBtnGridRight;
	private SelectablePanel mBtnGridLeft;
	public SelectablePanel mBtnStart;

	/**
	 * Horizontal position of the scrub handle in -2..2, taken from the last hit on the background
	 * bar and converted to a seek target when the bar is triggered.
	 */
	private float scrubHandleDist;
	private Panel subtitlePanel;
	/**
	 * Reused for every trigger; doCardboardTrigger resets consumed before each dispatch so panels
	 * can claim it.
	 */
	private TriggerEvent mTriggerEvent = new TriggerEvent();
	private int seekHandleTexId;
	private int seekIndicatorTexId;

	private float[] mView = new float[16];
	float[] controllerOrientation = new float[16];
	private float[] mCamera = new float[16];

	/**
	 * Set by the startedFromVR intent extra or startFromConfig; skips the instruction overlays and
	 * starts content as soon as the surface exists.
	 */
	private boolean startedFromVR;
	private boolean streaming;
	private boolean seekEnabled;

	private float mHeadTransformAngle = 0.0f;
	private float mYaw = 0.0f;
	private float mPitch = 0.0f;
	private float mRoll = 0.0f;
	/**
	 * Lateness in ms of the last subtitle hide, subtracted from the next hide delay so that later
	 * subtitles catch up.
	 */
	private int mSubtitleDifference;
	/**
	 * These flags pick which panels updateObjects moves and drawObjects renders; they are written
	 * from both the UI and GL threads.
	 */
	protected volatile boolean mShowStereoInsertInstructions;
	protected volatile boolean mShowMonoRotateInstructions;
	private volatile boolean mShowMonoButtons;
	private volatile boolean mShowStereoRemoveInstructions;
	protected boolean hasWebContent;

	/**
	 * Play statistics in ms, updated by updateProgressBarProgress and reported in onPause when
	 * finishing.
	 */
	private int furthestWatched = 0;
	private int lastWatchedPosition = 0;
	private int totalPlayTime = 0;
	/**
	 * Passed to both requestAudioFocus and abandonAudioFocus so that the same registration is
	 * released; focus changes are only logged.
	 */
	AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			log.d("mAudioFocusChangeListener", "audio focus changed "
					+ focusChange);
		}
	};
	/**
	 * Texture IDs for the two faces of the 3D play button; updatePlayButtonState swaps between
	 * them.
	 */
	private int mPlayBtnTexturePause;
	private int mPlayBtnTexturePlay;
	/**
	 * Stereo play-button state: true means playing, so the button shows the pause texture.
	 */
	private boolean mVrPlayButtonState = true;
	private boolean isAdvent = false;
	/**
	 * Destination chosen by the Share or More buttons and acted on by launchIntent.
	 */
	private LinkTarget mIntentTarget;
	private String mSubtitleLanguage;
	/**
	 * Set in onPlaybackComplete; while true, the play buttons replay from the start instead of
	 * resuming.
	 */
	protected boolean mPlaybackComplete = false;

	// Handles triggers on the 3D buttons
	private TriggerListener buttonTriggerListener = new TriggerListener() {
		// Called by a SelectablePanel when it is triggered; the id identifies which panel.
		@Override
		public void onTrigger(int id) {
			log.d("buttonTriggerListener : onTrigger : id=" + id);
			switch (id) {
			// In stereo, Share and More (off daydream) do not leave at once: they show the
			// remove-headset panel, and the next trigger in doCardboardTrigger calls launchIntent.
			case BTN_SHARE:
				mIntentTarget = LinkTarget.SHARE;
				mCardboardView.queueEvent(new Runnable() {
					@Override
					public void run() {
						mShowStereoRemoveInstructions = true;
					}
				});
				break;
			case BTN_REPLAY:
				hideUI();
				replayMovie();
				break;
			// Pauses first so playback stops before the prompt or before leaving; in daydream mode
			// it goes straight to launchIntent on the UI thread.
			case BTN_MORE:
				mIntentTarget = LinkTarget.MORE;
				pauseMovie();
				if (daydream) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							launchIntent();
						}
					});
				} else {
					mCardboardView.queueEvent(new Runnable() {
						@Override
						public void run() {
							mShowStereoRemoveInstructions = true;
						}
					});
				}
				break;
			// After completion the button replays; otherwise it toggles, with mVrPlayButtonState
			// recording the state shown.
			case BTN_PLAY:
				if (mPlaybackComplete) {
					replayMovie();
				} else if (mVrPlayButtonState) {
					updatePlayButtonState(false);
					pauseMovie();
				} else {
					updatePlayButtonState(true);
					resumeMovie();
				}
				break;
			case BTN_CLOSE_GRID:
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
				break;
			case BTN_PROGRESS_BAR: {
				// map the handle position (-2..2) to a fraction of the video
				float seekPercent = (scrubHandleDist + 2.0f) / 4.0f;
				// Example: a handle at 1.0 gives (1 + 2) / 4 = 0.75, so a 200000 ms video seeks to
				// 150000; startSeeking and stopSeeking bracket the seek for the subclass.
				startSeeking();
				seekTo((int) (getVideoDuration() * seekPercent));
				stopSeeking((int) (getVideoDuration() * seekPercent));
				break;
			}
			// Dismisses the start panel and the 2D insert overlay once the subclass has started
			// the content.
			case BTN_START_CONTENT:
				onStartContentTrigger();
				mBtnStart.close();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mInsertOverlay.setVisibility(View.GONE);
					}
				});
				break;
			default:
				break;
			}
		}
	};

	// google analytics
	Tracker tracker;
	/**
	 * Custom dimension values 2, 3 and 4 attached to every analytics event this class sends.
	 */
	String dimensionFormat = "";
	String dimensionValueDelivery = "";
	String dimensionValueViewMode = "";

	/**
	 * Set from the intent in onCreate; it switches input to the controller and changes several
	 * navigation paths.
	 */
	public boolean daydream = false;
	private Controller mController;
	private ControllerManager mControllerManager;

	public void setIsAdvent(boolean isAdvent) {
		this.isAdvent = isAdvent;
	}

	public boolean isAdvent() {
		return isAdvent;
	}

	public void setStreaming(boolean b) {
		streaming = b;
	}

	/**
	 * Needs mProgressBar, so it is only usable once onCreate has assigned it.
	 */
	public void setSeekingEnabled(boolean b) {
		seekEnabled = b;
		mProgressBar.setSeekingEnabled(b);
	}

	@Override
	public void onBackPressed() {
		// Handle on back pressed event
		// differently so we can ensure that the command
		// to destroy the advent will be executed
		log.d("onBackPressed");
		// For content that AdventManager reports as an advent, back deletes the local copy and
		// returns to the selection screen with clear-top instead of the default back action.
		if (getContent() != null
				&& AdventManager.getInstance().isAdvent(getContent().getId())) {
			log.d("onBackPressed", "isAdvent");
			if (ContentManager.isLocalContent(this.contentId)) {
				SelfDestructService.deleteContent(this.contentId);
			}
			Intent intent = new Intent(PlayContentBaseActivity.this,
					SelectContentActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the presence of these extras counts, not their values.
		if (getIntent().hasExtra(KEY_STARTED_FROM_VR)) {
			startedFromVR = true;
		}

		if (getIntent().hasExtra(KEY_DAYDREAM)) {
			daydream = true;
		}

		// The tracker depends on the daydream flag, so this must follow the flag being read.
		tracker = VRSEApplication.getInstance().getTracker(daydream);

		setStreaming(false);
		// Needed for the onEvent handlers; onPause unregisters and onResume registers again.
		EventBus.getDefault().register(this);
		rotation = Rotation.LANDSCAPE;
		surfaceReady = false;

		// make sure orientation transition animates
		setRotationAnimation();

		setContentView(R.layout.activity_vr);

		if (ConfigurationManager.getInstance().getBgImageUrl() != null) {
			BackgroundUtil
					.loadBGImage(
							this,
							ConfigurationManager.getInstance().getBgImageUrl(),
							true,
							findViewById(R.id.playContentRotateBG),
							findViewById(R.id.playContentInsertBG));
		}
		// Subclass setup runs before the audio, view and content-list code below reads content
		// state.
		onCreateContent();

		// Bluetooth A2DP output gets a fixed 16384-byte buffer; otherwise the buffer follows the
		// device's frames-per-buffer property.
		AudioManager manager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (manager.isBluetoothA2dpOn()) {
			NativeInterfaceActivity.nativeSetBufferSize(4 * 4096);
		} else {
			// frames per buffer * 2 channels * 4 bytes per sample
			int idealAudioBufferSize = Integer.parseInt(manager
					.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER))
					* 2 * 4;
			log.d("onCreate", "audio buffer size=" + idealAudioBufferSize);
			// Example: 240 frames × 2 × 4 = 1920 bytes, raised to the 4096 floor; 1024 frames
			// gives 8192.
			NativeInterfaceActivity.nativeSetBufferSize(Math.max(4096,
					idealAudioBufferSize));
		}

		// Both handlers are bound to the main thread because onCreate runs there.
		mHandler = new Handler();
		mSubtitleHandler = new Handler();

		// The same view is the renderer target and the GVR view, and it receives touch events
		// below.
		mCardboardView = (GvrView) findViewById(R.id.cardboard_view);
		mCardboardView.setRenderer(this);
		setGvrView(mCardboardView);

		// Stereo is the default when the extra is missing.
		mPlayStereo = getIntent().getBooleanExtra(KEY_STEREO, true);

		// Enable scanline racing if available.
		if (mPlayStereo && mCardboardView.setAsyncReprojectionEnabled(true)) {
			// Async reprojection is only tried in stereo; sustained performance mode is enabled
			// only when it succeeds.
			log.d("Successfully enabled scanline racing.");
			AndroidCompat.setSustainedPerformanceMode(this, true);
		} else {
			log.d("Failed to enable scanline racing.");
		}

		// Touch panning rotates the globe and a confirmed single tap acts as a trigger; see
		// RotationPan.
		gestureDetector = new GestureDetector(this, new RotationPan());

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mCardboardView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		// Mono shows a single undistorted view for holding the phone by hand.
		mCardboardView.setStereoModeEnabled(mPlayStereo);

		Matrix.setIdentityM(mRotationMatrix, 0);

		mInsertOverlay = findViewById(R.id.playContentInsertInstructions);
		mRotateOverlay = findViewById(R.id.playContentRotateInstructions);
		// Stereo shows the insert-in-headset overlay and mono shows the rotate-phone overlay; the
		// header of each overlay goes to content selection through onClick.
		if (!mPlayStereo) {
			mInsertOverlay.setVisibility(View.GONE);
			mRotateOverlay.setVisibility(View.VISIBLE);
			mRotateOverlay.findViewById(R.id.playContentRotateHeader)
					.setOnClickListener(this);
		} else {
			mInsertOverlay.setVisibility(View.VISIBLE);
			mRotateOverlay.setVisibility(View.GONE);
			mInsertOverlay.findViewById(R.id.playContentInsertHeader)
					.setOnClickListener(this);
		}

		// These flags mirror the overlays so the GL thread knows which instruction logic to run.
		mShowStereoInsertInstructions = mPlayStereo;
		mShowMonoRotateInstructions = !mPlayStereo;

		// Mono on-screen controls start hidden and appear on tap through displayMonoUI.
		mMonoButtonsLayout = findViewById(R.id.playContentMonoButtons);
		mMonoButtonsLayout.setVisibility(View.GONE);
		if (!mPlayStereo) {
			mMonoButtonsLayout.findViewById(R.id.playContentBtnShare)
					.setOnClickListener(this);
			mMonoButtonsLayout.findViewById(R.id.playContentBtnReplay)
					.setOnClickListener(this);
			mMonoButtonsLayout.findViewById(R.id.playContentBtnMore)
					.setOnClickListener(this);
			FontUtil.applyFont(
					getAssets(),
					FontUtil.Font.PROXIMA_NOVA,
					(TextView) mMonoButtonsLayout
							.findViewById(R.id.playContentBtnShare),
					(TextView) mMonoButtonsLayout
							.findViewById(R.id.playContentBtnReplay),
					(TextView) mMonoButtonsLayout
							.findViewById(R.id.playContentBtnMore));
			mPlayMonoButton = (Button) mMonoButtonsLayout
					.findViewById(R.id.playContentBtnPlay);
			mPlayMonoButton.setOnClickListener(this);
			mPlayMonoButton.setActivated(true);

			// Progress bar and elapsed-time view come from different layouts in mono and stereo,
			// but the rest of the class uses the same fields for both.
			mProgressBar = (ToggleSeekbar) mMonoButtonsLayout
					.findViewById(R.id.playProgressMono);
			mTimeElapsedView = (TextView) findViewById(R.id.playContentTimeElapsed);
		} else {
			mProgressBar = (ToggleSeekbar) findViewById(R.id.playProgressStereo);
			mTimeElapsedView = (TextView) findViewById(R.id.playContentTimeElapsedStereo);
		}
		mProgressBar.setOnSeekBarChangeListener(this);

		mStereoSeekLayout = findViewById(R.id.playContentStereoSeekLayout);
		mStereoSeekLayout.setVisibility(View.GONE);

		// contentId is read here, after onCreateContent has run; the first play of an id records
		// it in the store.
		mFirstPlay = !(StoreManager.fetchFeatureIds(this).contains(contentId));
		if (mFirstPlay) {
			StoreManager.addFeature(this, contentId);
		}

		// Set by the launcher, including the relaunch made by CheckWebContent.
		if (getIntent().hasExtra("hasWebContent")) {
			hasWebContent = getIntent().getExtras().getBoolean("hasWebContent");
			Log.d("BaseContentWeb", String.valueOf(hasWebContent));
		} else {
			Log.d("BaseContentWeb", "No extra");
		}

		// Content gathering is skipped in daydream and streaming, which leaves thisContentLocal
		// null and the format dimension empty.
		content = new ArrayList<>();
		ContentLocal thisContentLocal = null;
		if (!daydream && !streaming) {
			for (ContentLocal contentLocal : ContentManager.getInstance()
					.getContent()) {
				if (contentLocal.getId() != getContent().getId()) {
					content.add(contentLocal);
					log.d("id: " + contentLocal.getId());
				} else {
					thisContentLocal = contentLocal;
				}
			}
		}

		// A start from VR hides both overlays, since startContent will run once the surface is
		// created.
		if (startedFromVR) {
			mInsertOverlay.setVisibility(View.GONE);
			mRotateOverlay.setVisibility(View.GONE);
		}

		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// set up GA dimensions
		dimensionFormat = "";
		// Format dimension taken from the first camera of the playing content.
		if (thisContentLocal != null) {
			Camera camera = thisContentLocal.getCameras().get(0);
			dimensionFormat = camera.getVideoFormat();
		}

		dimensionValueDelivery = streaming ? "streaming" : "downloaded";
		dimensionValueViewMode = mPlayStereo ? "vr" : "magic window";

		// In daydream mode the controller drives input, the 2D progress widgets are hidden, and
		// the close button goes back to the selection screen.
		if (daydream) {
			ControllerEventListener listener = new ControllerEventListener();
			mControllerManager = new ControllerManager(this, listener);
			mController = mControllerManager.getController();
			mController.setEventListener(listener);

			// update playback UI
			mProgressBar.setSeekingEnabled(false);
			mProgressBar.setVisibility(View.GONE);
			mTimeElapsedView.setVisibility(View.GONE);
			findViewById(R.id.playContentDurationStereo).setVisibility(
					View.GONE);
			mCardboardView.setOnCloseButtonListener(new Runnable() {
				@Override
				public void run() {

					startActivity(new Intent(PlayContentBaseActivity.this,
							SelectContentActivity.class));
					PlayContentBaseActivity.this.finish();
				}
			});
		}
	}

	/**
	 * Sets the window's rotation animation attribute.
	 */
	protected void setRotationAnimation(){
		// The attribute only takes effect once the changed LayoutParams are set back on the
		// window.
		int rotationAnimation = 1;

		final Window win = getWindow();
		final WindowManager.LayoutParams winParams = win.getAttributes();

		winParams.rotationAnimation = rotationAnimation;
		win.setAttributes(winParams);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onCreate already registered, so this only re-registers after an onPause.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		// Resumes only when nothing is on screen that is waiting for the user: no buttons, no
		// instructions, and no mono buttons over a paused movie.
		if (!mDisplayButtons && !mShowStereoInsertInstructions
				&& !mShowMonoRotateInstructions
				&& !(mShowMonoButtons && !mGlobe.isMoviePlaying())) {
			resumeMovie();
		}

		// Focus is requested on every resume and abandoned in onPause.
		int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			log.d("onResume", "audio focus granted");
		} else {
			log.w("onResume", "audio focus not granted");
		}
	}

	@Override
	protected void onPause() {
		// Unregistered before pausing so that events are not delivered while paused.
		EventBus.getDefault().unregister(this);
		// Watch-time, furthest-watched and buffering counts are reported only when the activity is
		// really finishing, not on every pause.
		if (isFinishing()) {
			log.d("onPause", "isFinishing");
			mHandler.removeCallbacksAndMessages(null);
			// totalPlayTime is in ms and is sent in whole seconds.
			tracker.send(new HitBuilders.EventBuilder()
					.setCustomDimension(2, dimensionFormat)
					.setCustomDimension(3, dimensionValueDelivery)
					.setCustomDimension(4, dimensionValueViewMode)
					.setCategory("Video").setAction("TotalWatchTime")
					.setLabel(getContent().getId() + " - " +
							getContent().getTitle())
					.setValue(totalPlayTime / 1000).build());
			double furtherWatchedPercent = 0;
			// keep sending the other events if this calculation fails
			try {
				// Rounds down to a 10% bucket: 45000 of 100000 ms gives floor(4.5) × 10 = 40.
				furtherWatchedPercent =
						Math.floor((double)furthestWatched / (double)getVideoDuration() * 10) * 10;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			tracker.send(new HitBuilders.EventBuilder()
					.setCustomDimension(2, dimensionFormat)
					.setCustomDimension(3, dimensionValueDelivery)
					.setCustomDimension(4, dimensionValueViewMode)
					.setCategory("Video")
					.setAction("FurthestWatched_" + (long) furtherWatchedPercent)
					.setLabel(getContent().getId() + " - " +
							getContent().getTitle())
					.build());

			tracker.send(new HitBuilders.EventBuilder()
					.setCustomDimension(2, dimensionFormat)
					.setCustomDimension(3, dimensionValueDelivery)
					.setCustomDimension(4, dimensionValueViewMode)
					.setCategory("Video")
					.setAction("Buffer")
					.setLabel(getContent().getId() + " - " +
							getContent().getTitle())
					.setValue(numberOfTimesBuffering())
					.build());
		}

		// Stops video, audio, subtitles and timers before the superclass pause.
		pauseMovie();
		super.onPause();
		mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
	}

	@Override
	protected void onDestroy() {
		// Lets the subclass release its player first; handler clearing is in a try because a
		// failing onCreate can leave the handlers unset.
		onDestroyVideo();
		try {
			mHandler.removeCallbacksAndMessages(null);
			mSubtitleHandler.removeCallbacksAndMessages(null);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onSurfaceCreated(EGLConfig eglConfig) {
		log.d("onSurfaceCreated");
		// GL objects are created on the GL thread here, since textures need the current context.
		mGlobe = new MovieGlobe();
		// Headset-only panels exist only in stereo; updateObjects and drawObjects reach them
		// through flags that stay false in mono.
		if (mPlayStereo) {
			setupStereoObjects();
		}

		// Cursor panel, 5 units in front, later rotated by head or controller pose.
		Bitmap cursorBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.view_indicator);
		mCursor = new Panel();
		mCursor.setTexture(ShaderUtils.loadTexture(cursorBitmap));
		mCursor.setTranslation(0f, 0f, -5.0f);
		mCursor.setScale(cursorScale, cursorScale);

		// Starts with an empty-view texture; displaySubtitle replaces it for each subtitle.
		subtitlePanel = new Panel();
		subtitlePanel.setTranslation(0, -.5F, -.5F);
		subtitlePanel.setScale(subtitleXscale, subtitleXscale);
		subtitlePanel.setTexture(ShaderUtils.loadTexture(TitleUtil
				.getBitmapFromView(new View(getApplicationContext()))));

		// Content started from VR begins as soon as GL is ready.
		if (startedFromVR) {
			startContent();
		}
		// Set last, so doCardboardTrigger ignores taps until every panel above exists.
		surfaceReady = true;
	}

	@SuppressLint({ "InflateParams", "SetTextI18n" })
	protected void setupStereoObjects() {
		// Panel shown after Share or More, asking the user to take the headset off.
		mInstructionRemovePanel = new Panel();
		mInstructionRemovePanel.setTranslation(0.0f, 0.0f, -4.0f);
		mInstructionRemovePanel.setScale(1f, 1f);
		mInstructionRemovePanel.setTexture(ShaderUtils.loadTexture(this,
				R.drawable.remove_cardboard));

		// Background bar, 4 units wide after scaling (-2..2), and the only part of the bar that
		// receives triggers.
		progressBarBG = new SelectablePanel();
		progressBarBG.setTranslation(0.0f, -.75f, -5.0f);
		progressBarBG.setScale(2.0f, 0.025f);
		progressBarBG.setTexture(ShaderUtils.loadTexture(this,
				R.drawable.gray_with_transparency));
		progressBarBG.setScaleWhenSelected(false);
		progressBarBG.id = BTN_PROGRESS_BAR;
		progressBarBG.setTriggerListener(buttonTriggerListener);
		progressBarBG.setHasTimer(false);

		// Foreground bar starts at zero width at the left end and is resized each frame in
		// updateObjects.
		progressBarFG = new SelectablePanel();
		progressBarFG.setTranslation(-2.0f, -.75f, -5.0f);
		progressBarFG.setScale(0.0f, 0.025f);
		progressBarFG.setTexture(ShaderUtils.loadTexture(this,
				R.drawable.blue));
		progressBarFG.setScaleWhenSelected(false);
		progressBarFG.setHasTimer(false);

		// The handle swaps between the seek-handle texture while the bar is looked at and the
		// indicator texture otherwise.
		scrubHandle = new Panel();
		scrubHandle.setTranslation(-2.0f, -.735f, -4.9f);
		scrubHandle.setScale(.25f, .25f);
		seekHandleTexId = ShaderUtils.loadTexture(this,
				R.drawable.seek_handle);
		seekIndicatorTexId = ShaderUtils.loadTexture(this,
				R.drawable.seek_indicator);

		// The inflated views are measured and laid out by hand because they are never attached to
		// a window; ShaderUtils renders them to textures.
		TextView tv = (TextView) LayoutInflater.from(this).inflate(
				R.layout.button_3d, null);
		tv.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.measure(0, 0);
		tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
		FontUtil.applyFont(getAssets(), FontUtil.Font.PROXIMA_NOVA, tv);

		TextView tvFuse = (TextView) LayoutInflater.from(this).inflate(
				R.layout.button_3d_fuse, null);
		tvFuse.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tvFuse.measure(0, 0);
		tvFuse.layout(0, 0, tvFuse.getMeasuredWidth(),
				tvFuse.getMeasuredHeight());

		timeTextView = (TextView) LayoutInflater.from(this).inflate(
				R.layout.time_text, null);
		timeTextView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		timeTextView.measure(0, 0);
		timeTextView.layout(0, 0, timeTextView.getMeasuredWidth(),
				timeTextView.getMeasuredHeight());
		FontUtil.applyFont(getAssets(), FontUtil.Font.PROXIMA_NOVA,
				timeTextView);

		// Shared background texture used as the second texture of every button.
		int bgTextId = ShaderUtils.loadTexture(tvFuse);

		// Centered start button, shown while the insert instructions are up and closed at once
		// when started from VR.
		mBtnStart = new SelectablePanel();
		mBtnStart.setTranslation(0.0f, 0.0f, -5.0f);
		mBtnStart.setScale(0.5f, 0.5f);
		tv.setText(R.string.btn_start_content);
		mBtnStart.setTexture(ShaderUtils.loadTexture(tv));
		mBtnStart.setTexture2(bgTextId);
		mBtnStart.setTriggerListener(buttonTriggerListener);
		mBtnStart.id = BTN_START_CONTENT;

		if (startedFromVR) {
			mBtnStart.close();
		}

		// Time label panels sit left and right under the progress bar; one TextView is re-rendered
		// for each.
		mTimeElapsedPanel = new Panel();
		mTimeElapsedPanel.setTranslation(-1.7f, -.95f, -5.0f);
		mTimeElapsedPanel.setScale(.65f, .65f / 3);
		timeTextView.setText("00:00");
		mTimeElapsedPanel.setTexture(ShaderUtils.loadTexture(timeTextView));

		// Total time panel starts closed; updateTimePanels uses that state to render the duration
		// once.
		mTotalTimePanel = new Panel();
		mTotalTimePanel.isStatic();
		mTotalTimePanel.setTranslation(1.7f, -.95f, -5.0f);
		mTotalTimePanel.setScale(.65f, .65f / 3);
		timeTextView.setText("00:00");
		mTotalTimePanel.setTexture(ShaderUtils.loadTexture(timeTextView));
		mTotalTimePanel.close();

		// Grid panels are built and rotated in displayStereoUI, but updateObjects and drawObjects
		// do not process them.
		mBtnGridRight = new SelectablePanel();
		mBtnGridRight.setTranslation(0.0f, 0.0f, -5.0f);
		mBtnGridRight.setScale(.5f, .5f);
		mBtnGridRight.setTexture(ShaderUtils.loadTexture(this,
				R.drawable.ic_navigation_chevron_right));
		mBtnGridRight.setTexture2(bgTextId);
		mBtnGridRight.id = BTN_RIGHT;
		mBtnGridRight.setRotationY(90.0f);
		mBtnGridRight.setTriggerListener(buttonTriggerListener);

		mBtnGridLeft = new SelectablePanel();
		mBtnGridLeft.setTranslation(0.0f, 0.0f, -5.0f);
		mBtnGridLeft.setScale(.5f, .5f);
		mBtnGridLeft.setTexture(ShaderUtils.loadTexture(this,
				R.drawable.ic_navigation_chevron_left));
		mBtnGridLeft.setTexture2(bgTextId);
		mBtnGridLeft.id = BTN_LEFT;
		mBtnGridLeft.setRotationY(90.0f);
		mBtnGridLeft.setTriggerListener(buttonTriggerListener);

		mBtnCloseGrid = new SelectablePanel();
		mBtnCloseGrid.setTranslation(0.0f, -.85f, -5.0f);
		mBtnCloseGrid.setScale(.3f, .3f);
		mBtnCloseGrid.setTexture(ShaderUtils.loadTexture(this,
				R.drawable.btn_back));
		mBtnCloseGrid.setTexture2(bgTextId);
		mBtnCloseGrid.id = BTN_CLOSE_GRID;
		mBtnCloseGrid.setRotationY(90.0f);
		mBtnCloseGrid.setTriggerListener(buttonTriggerListener);

		mBtnShare = new SelectablePanel();
		mBtnShare.setTranslation(-1.8f, 0.0f, -5.0f);
		mBtnShare.setScale(.5f, .5f);
		tv.setText(getString(R.string.btn_share));
		mBtnShare.setTexture(ShaderUtils.loadTexture(tv));
		mBtnShare.setTexture2(bgTextId);
		mBtnShare.id = BTN_SHARE;
		mBtnShare.setRotationY(90.0f);

		// Both play-button textures are made up front so that updatePlayButtonState only swaps
		// IDs.
		mBtnPlay = new SelectablePanel();
		tv.setText(getString(R.string.btn_play_pause));
		mPlayBtnTexturePause = ShaderUtils.loadTexture(tv);
		tv.setText(getString(R.string.btn_play));
		mPlayBtnTexturePlay = ShaderUtils.loadTexture(tv);
		mBtnPlay.setTexture(mPlayBtnTexturePause);
		mBtnPlay.setTexture2(bgTextId);
		mBtnPlay.id = BTN_PLAY;
		mBtnPlay.setRotationY(90.0f);
		mBtnPlay.setTriggerListener(buttonTriggerListener);

		// With web content the four buttons are spread at -1.8, -0.6, 0.6, 1.8; without it Share
		// is closed and Play, Replay and More sit at -1.2, 0 and 1.2.
		if (hasWebContent) {
			mBtnShare.setTriggerListener(buttonTriggerListener);
			mBtnPlay.setTranslation(-.6f, 0.0f, -5.0f);
			mBtnPlay.setScale(.5f, .5f);

			mBtnReplay = new SelectablePanel();
			mBtnReplay.setTranslation(.6f, 0.0f, -5.0f);
			mBtnReplay.setScale(.5f, .5f);
			tv.setText(getString(R.string.btn_replay));
			mBtnReplay.setTexture(ShaderUtils.loadTexture(tv));
			mBtnReplay.setTexture2(bgTextId);
			mBtnReplay.id = BTN_REPLAY;
			mBtnReplay.setRotationY(90.0f);
			mBtnReplay.setTriggerListener(buttonTriggerListener);

			mBtnMore = new SelectablePanel();
			mBtnMore.setTranslation(1.8f, 0.0f, -5.0f);
			mBtnMore.setScale(.5f, .5f);
			tv.setText(getString(R.string.btn_more_content));
			mBtnMore.setTexture(ShaderUtils.loadTexture(tv));
			mBtnMore.setTexture2(bgTextId);
			mBtnMore.id = BTN_MORE;
			mBtnMore.setRotationY(90.0f);
			mBtnMore.setTriggerListener(buttonTriggerListener);
		} else {
			mBtnShare.close();
			mBtnPlay.setTranslation(-1.2f, 0.0f, -5.0f);
			mBtnPlay.setScale(.5f, .5f);

			mBtnReplay = new SelectablePanel();
			mBtnReplay.setTranslation(0.0f, 0.0f, -5.0f);
			mBtnReplay.setScale(.5f, .5f);
			tv.setText(getString(R.string.btn_replay));
			mBtnReplay.setTexture(ShaderUtils.loadTexture(tv));
			mBtnReplay.setTexture2(bgTextId);
			mBtnReplay.id = BTN_REPLAY;
			mBtnReplay.setRotationY(90.0f);
			mBtnReplay.setTriggerListener(buttonTriggerListener);

			mBtnMore = new SelectablePanel();
			mBtnMore.setTranslation(1.2f, 0.0f, -5.0f);
			mBtnMore.setScale(.5f, .5f);
			tv.setText(getString(R.string.btn_more_content));
			mBtnMore.setTexture(ShaderUtils.loadTexture(tv));
			mBtnMore.setTexture2(bgTextId);
			mBtnMore.id = BTN_MORE;
			mBtnMore.setRotationY(90.0f);
			mBtnMore.setTriggerListener(buttonTriggerListener);
		}

		// no gaze timers on the buttons for daydream
		if (daydream) {
			// Panels with the timer turned off react only to an explicit trigger.
			mBtnPlay.setHasTimer(false);
			mBtnMore.setHasTimer(false);
			mBtnReplay.setHasTimer(false);
		}
	}

	/**
	 * Same effect as the startedFromVR extra, so it must be called before onSurfaceCreated to take
	 * effect there.
	 */
	public void startFromConfig() {
		startedFromVR = true;
	}

	/**
	 * Loads subtitle information.
	 */
	private void loadSubtitles() {
		// Parses the subtitle JSON with Jackson; any failure, including a missing file, is
		// swallowed and leaves subtitles as they were.
		ObjectMapper mapper = new ObjectMapper();
		log.d("loadSubtitles was called");
		try {
			// Reset before parsing, so even a failed parse restarts the index.
			mSubtitleIndex = 0;
			mSubtitles = mapper.readValue(new File(
					getContent().getSubtitlePath()), Subtitles.class);
			// Keeps the chosen language if this file has it; otherwise it falls back to the first
			// listed language.
			if (mSubtitleLanguage == null
					|| !mSubtitles.getLanguages().contains(mSubtitleLanguage)) {
				mSubtitleLanguage = mSubtitles.getLanguages().get(0);
				log.d("loadSubtitles", "Selected default language:"
						+ mSubtitleLanguage);
			}
			// Scheduling needs the video position, so it only starts with a loaded player.
			if (isPlayerLoaded()) {
				Subtitles.Subtitle nextSubtitle = getNextSubtitle(mSubtitleIndex);

				displaySubtitle(nextSubtitle);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Gets the {@link Subtitles.Subtitle} at the given index and advances the
	 * index.
	 */
	private Subtitles.Subtitle getNextSubtitle(int index) {
		// Returns null when the index is past the end; ArrayIndexOutOfBoundsException is a
		// subclass of the caught exception.
		Subtitles.Subtitle result;

		try {
			mSubtitleIndex = index;
			log.d("getNextSubtitle, "
					+ mSubtitles.getSubtitles()[mSubtitleIndex].getText().get(
							mSubtitleLanguage));
			// Post-increment leaves mSubtitleIndex on the next entry for the chained call in
			// displaySubtitle.
			result = mSubtitles.getSubtitles()[mSubtitleIndex++];
		} catch (IndexOutOfBoundsException e) {
			log.e("getNextSubtitle", "" + e.getMessage());
			result = null;
		}

		return result;
	}

	/**
	 * Displays the subtitle.
	 */
	private void displaySubtitle(final Subtitles.Subtitle subtitle) {

		// A null subtitle, from the end of the list, ends the chain with only a log.
		if (subtitle == null) {
			log.d("displaySubtitle", "subtitle is null");
		} else {
			log.d("displaySubtitle", subtitle.getText().get(mSubtitleLanguage));

			// The subtitle bitmap is made off the main thread; onPostExecute then schedules the
			// show and hide on mSubtitleHandler.
			AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					log.d("displaySubtitle doInBackground");
					return TitleUtil.createSubtitleImage(subtitle,
							mSubtitleLanguage);
				}

				@Override
				protected void onPostExecute(final Bitmap result) {
					log.d("displaySubtitle onPostExecute");
					// Delays are measured from the position at render time. Example: position
					// 3000, start 5000, end 7000 and no difference give a show after 2000 ms and a
					// hide after 4000 ms.
					int videoPosition = getVideoPosition();
					mSubtitleHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Texture work must run on the GL thread, so it is queued on the view.
							mCardboardView.queueEvent(new Runnable() {
								@Override
								public void run() {
									displaySubtitle(result,
											subtitle.getDepth(),
											subtitle.getElevation());
								}
							});

							// Each show schedules the next subtitle, so the list is walked one
							// entry at a time; clearing mSubtitleHandler stops the chain.
							if (mSubtitleIndex < mSubtitles.getSubtitles().length) {
								Subtitles.Subtitle nextSubtitle = getNextSubtitle(mSubtitleIndex);

								displaySubtitle(nextSubtitle);
							}
						}
					}, Math.max(0L, subtitle.getStartTime() - videoPosition));

					mSubtitleHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mCardboardView.queueEvent(new Runnable() {
								@Override
								public void run() {
									hideSubtitle(subtitle);
								}
							});
						}
					}, Math
							.max(
									0L,
									subtitle.getEndTime() - videoPosition
											- mSubtitleDifference));
				}
			};
			// Runs on the thread pool so that subtitle rendering does not wait behind other
			// AsyncTasks.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Displays the subtitle image on the subtitle {@link Panel}.
	 * 
	 * @param image
	 *            The subtitle image.
	 */
	void displaySubtitle(final Bitmap image, final float depth,
			final float elevation) {
		log.d("displaySubtitle");
		// Square-root depth keeps far subtitles readable. Example: depth 4 places the panel at z =
		// -2, scales its width to 0.6, and a 400×100 image gets height 0.15.
		float mappedDepth = (float) Math.sqrt(depth);
		subtitlePanel.setTexture(ShaderUtils.loadTexture(image));
		Vector3 translation = subtitlePanel.getTranslation();
		// translation is modified in place, so this moves the panel directly.
		translation.z = -mappedDepth;
		translation.y = (float) (elevation * 0.5 * mappedDepth);
		float yScale = (float) image.getHeight() / (float) image.getWidth();
		subtitlePanel.setScale(subtitleXscale * mappedDepth, subtitleXscale
				* mappedDepth * yScale);
		subtitlePanel.open();
	}

	/**
	 * Hides the subtitle.
	 */
	void hideSubtitle(Subtitles.Subtitle subtitle) {
		// Does nothing before any subtitles are loaded; a null subtitle forces the panel closed,
		// as pause and seek do.
		if (mSubtitles != null) {
			if (subtitle == null) {
				subtitlePanel.close();
			} else if (isPlayerLoaded()) {
				int videoPosition = getVideoPosition();

				// close the panel once the last subtitle has ended
				if (videoPosition >= mSubtitles.getSubtitles()[mSubtitles
						.getSubtitles().length - 1].getEndTime()) {
					subtitlePanel.close();
				} else {
					// Allows 67 ms of lateness. Example: end 5000 and position 5100 leave the
					// panel open and set a difference of 100, which shortens the next hide delay.
					int mSubtitleEnd = ((int) subtitle.getEndTime() + 67);
					log.d("hideSubtitles cur " + videoPosition + " sub "
							+ subtitle.getEndTime() + " index "
							+ mSubtitleIndex);
					if (videoPosition > mSubtitleEnd) {
						log.d("hideSubtitlesError");
						mSubtitleDifference = videoPosition
								- ((int) subtitle.getEndTime());
					} else {
						mSubtitleDifference = 0;
						subtitlePanel.close();
					}
				}
			}
		}
	}

	@Override
	public void onSurfaceChanged(int width, int height) {
		log.d("onSurfaceChanged " + width + "x" + height);
	}

	/**
	 * Turns touch drags into globe panning and single taps into triggers.
	 */
	class RotationPan extends GestureDetector.SimpleOnGestureListener {

		// must return true
		@Override
		public boolean onDown(MotionEvent event) {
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
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			log.d("onScroll");

			float distance = 0.0f;
			// Picks the drag axis that is horizontal for the current device rotation, so panning
			// follows the screen as the user sees it.
			switch (rotation) {
			case LANDSCAPE:
				distance = distanceX;
				break;
			case PORTRAIT:
				distance = -distanceY;
				break;
			case REVERSE_LANDSCAPE:
				distance = -distanceX;
				break;
			case REVERSE_PORTRAIT:
				distance = distanceY;
				break;
			default:
				break;
			}

			// 24 px of drag turns 1 degree; the next step wraps the result into 0..2π, even for
			// negative values.
			mInitialHeadTransformAngle = (float) (mInitialHeadTransformAngle
					+ Math.toRadians(distance / 24.0));
			mInitialHeadTransformAngle = (float) ((mInitialHeadTransformAngle
					% (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI));
			return true;
		}

		@Override
		public void onLongPress(MotionEvent point) {
			log.d("onLongPress");
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			log.d("onFling");
			return true;
		}

		// consume taps
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			log.d("onSingleTapConfirmed");
			// Taps do nothing during advent content.
			if (!isAdvent) {
				doCardboardTrigger();
			}
			return true;
		}
	}

	/**
	 * Device orientation worked out from the head roll in onNewFrame.
	 */
	private enum Rotation {
		PORTRAIT, LANDSCAPE, REVERSE_PORTRAIT, REVERSE_LANDSCAPE
	}

	private static final float Z_NEAR = 0.1f;
	private static final float Z_FAR = 110.0f;
	/**
	 * True when the roll is within 15° of angle, or of angle − 360 for negative rolls. Example:
	 * angle 270 accepts 255..285 or -105..-75.
	 */
	public boolean isInRange(int angle) {
		return (mRoll >= (angle - CONTROLLER_ANGLE_OFFSET) && mRoll <= (angle + CONTROLLER_ANGLE_OFFSET)) ||
				(mRoll >= (angle - 360 - CONTROLLER_ANGLE_OFFSET) && mRoll <= (angle - 360 + CONTROLLER_ANGLE_OFFSET));
	}

	/**
	 * The mono button layout is a View, so it is rotated on the UI thread.
	 */
	private void setMonoButtonsRotation(final float degrees) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mMonoButtonsLayout.setRotation(degrees);
			}
		});
	}

	@Override
	public void onNewFrame(HeadTransform headTransform) {
		float[] angles = new float[3];
		headTransform.getEulerAngles(angles, 0);
		// A NaN angle restarts the activity with its own intent after reporting an error event.
		for (float f : angles) {
			if (Float.isNaN(f)) {
				log.d("onNewFrame",
						"getEulerAngles returned NaN, restarting activity");

				// Google analytics
				tracker.send(new HitBuilders.EventBuilder()
						.setCustomDimension(2, dimensionFormat)
						.setCustomDimension(3, dimensionValueDelivery)
						.setCustomDimension(4, dimensionValueViewMode)
						.setCategory(
								getString(R.string.analytics_category_error))
						.setAction("headTransform").setLabel("NaN")
						.build());

				Intent intent = getIntent();
				finish();
				startActivity(intent);
				return;
			}
		}

		// In daydream mode the cursor follows the controller: its pitch is lowered by 15° and its
		// matrix is tilted 15° about X; mRoll is not updated in this branch.
		if (daydream) {
			mController.update();
			Quaternion controllerQuaternion = new Quaternion(
					mController.orientation.x,
					mController.orientation.y,
					mController.orientation.z,
					mController.orientation.w
			);

			mPitch = (float) Math
					.toDegrees(controllerQuaternion.getPitch()) - CONTROLLER_ANGLE_OFFSET;
			mYaw = (float) Math.toDegrees(controllerQuaternion.getYaw());
			float[] tmp = new float[16];
			Matrix.setIdentityM(tmp, 0);
			Matrix.rotateM(tmp, 0, -CONTROLLER_ANGLE_OFFSET, 1f, 0f, 0f);
			float[] controllerOrientationSrc = mController.orientation.toRotationMatrix(new float[16]);
			Matrix.multiplyMM(controllerOrientation, 0, controllerOrientationSrc, 0, tmp, 0);
			mCursor.setRotationMatrix(controllerOrientation);

		} else {

			// Otherwise the cursor follows the head's Euler angles, converted to degrees.
			mPitch = (float) Math.toDegrees(angles[0]);
			mYaw = (float) Math.toDegrees(angles[1]);
			mRoll = (float) Math.toDegrees(angles[2]);
			mCursor.setRotation(new Vector3(mPitch, mYaw, mRoll));
		}

		// Checked in the order 0, 270, 180, 90, and each branch acts only on a change, so the
		// buttons are rotated once per new orientation.
		if (isInRange(0) && rotation != Rotation.LANDSCAPE) {
			rotation = Rotation.LANDSCAPE;
			setMonoButtonsRotation(0);
		} else if (isInRange(270) && rotation != Rotation.PORTRAIT) {
			rotation = Rotation.PORTRAIT;
			setMonoButtonsRotation(270);
		} else if (isInRange(180)
				&& rotation != Rotation.REVERSE_LANDSCAPE) {
			rotation = Rotation.REVERSE_LANDSCAPE;
			setMonoButtonsRotation(180);
		} else if (isInRange(90) && rotation != Rotation.REVERSE_PORTRAIT) {
			rotation = Rotation.REVERSE_PORTRAIT;
			setMonoButtonsRotation(90);
		}

		// A head yaw of zero on the first frame leaves the reference unset, since zero is also the
		// unset marker.
		mHeadTransformAngle = (float) (angles[1] - Math.PI / 2);
		if (mInitialHeadTransformAngle == 0.0f) {
			mInitialHeadTransformAngle = mHeadTransformAngle;
			log.d("onNewFrame", "mInitialHeadTransformAngle="
					+ mInitialHeadTransformAngle);
		}
		// Relative yaw wrapped to 0..2π for the native layer. Example: head 1.0 and reference 2.0
		// give (−1 + 2π) mod 2π ≈ 5.28.
		float differenceHeadTransformAngle = (float) ((mHeadTransformAngle - mInitialHeadTransformAngle + 2 * Math.PI) % (2 * Math.PI));
		NativeInterfaceActivity
				.nativeSetViewingAngle(differenceHeadTransformAngle);

		// Build the camera matrix.
		Matrix.setLookAtM(mCamera, 0, 0.0f, 0.0f, CAMERA_Z, 0.0f, 0.0f, 0.0f,
				0.0f, 1.0f, 0.0f);

		// mHeadView must be refreshed before updateObjects, which uses it for HUD panels and the
		// tilt test.
		headTransform.getHeadView(mHeadView, 0);
		if (daydream) {
			updateObjects(controllerOrientation, mPitch, mRoll, mYaw);
		} else {
			updateObjects(mHeadView, mPitch, mRoll, mYaw);
		}
	}

	/**
	 * Every 60 frames it logs the recent and the overall rate; 60 frames in 1000 ms logs 60.
	 */
	private void logFps() {
		if (startTime == 0) {
			startTime = System.currentTimeMillis();
			lastLogTime = startTime;
		}
		frameCount++;
		if (frameCount % 60 == 0) {
			Long currentTime = System.currentTimeMillis();
			int fps = (int) (60 * 1000f / (currentTime - lastLogTime));
			int average = (int) (frameCount * 1000f / (currentTime - startTime));
			log.d("logFps", "fps=" + fps, "average=" + average);
			lastLogTime = currentTime;
		}
	}

	/**
	 * Runs on the GL thread each frame; controlMatrix is the head view or the controller
	 * orientation that decides what is pointed at.
	 */
	protected void updateObjects(float[] controlMatrix, float pitch, float roll, float yaw) {
		// The controller orientation is inverted so that it acts like a view matrix for
		// hit-testing.
		if (daydream) { float[] invContollerView = new float[16];
		Matrix.invertM(invContollerView, 0, controlMatrix, 0);
		controlMatrix = invContollerView; }
		mGlobe.onFrame();
		if (mShowStereoInsertInstructions || mShowMonoRotateInstructions
				|| mShowMonoButtons) {

			float[] orientation = new float[4];
			orientation[0] = 1.0f;
			orientation[1] = 0.0f;
			orientation[2] = 0.0f;
			orientation[3] = 0.0f;
			float[] upVector = new float[4];
			upVector[0] = 0.0f;
			upVector[1] = 1.0f;
			upVector[2] = 0.0f;
			upVector[3] = 1.0f;
			// Takes the y component of the head view applied to (0,1,0,1), a measure of device
			// tilt that drives the overlay fade and the rotate-to-start test.
			Matrix.multiplyMV(orientation, 0, mHeadView, 0, upVector, 0);

			if (mShowStereoInsertInstructions) {
				// alpha = sqrt(clamp((|1 − y| − 0.25) / 0.5, 0, 1)); for y = 0.5 this gives
				// sqrt(0.5) ≈ 0.71.
				final float alpha = (float) Math
						.pow(Math.max(
								0.0,
								Math.min(1.0, (Math
										.abs(1.0f - orientation[1]) - 0.25) / 0.5)),
								0.5);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mInsertOverlay.setAlpha(alpha);
					}
				});

				// The start button is kept in front of the user's current yaw.
				mBtnStart.setRotationY(mYaw);
				mBtnStart.onFrame(controlMatrix);

			} else if (mShowMonoRotateInstructions
					&& Math.abs(orientation[1]) > 0.8f) {
				// Cleared before the trigger, so that content starts only once when the phone is
				// rotated past the threshold.
				mShowMonoRotateInstructions = false;
				onStartContentTrigger();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mRotateOverlay.setVisibility(View.GONE);
					}
				});
			}
		}

		// The cursor is updated every frame, even when it is not drawn.
		mCursor.onFrame(controlMatrix);
		if (mShowStereoRemoveInstructions) {
			mInstructionRemovePanel.setRotationY(mYaw);
			mInstructionRemovePanel.onFrame(controlMatrix);

		} else if (mDisplayButtons) {
			// progressRatio is the played fraction (0..1) and progressLength doubles it (0..2). The
			// foreground bar gets half-width progressLength centred at -2 + progressLength, so it
			// grows from the left end at -2.
			// Half way through, it spans -2..0.
			float progressRatio = (float) getVideoPosition() / getVideoDuration();
			// Dividing by a zero duration gives a non-finite ratio, so this expects a player that
			// reports a duration.
			float progressLength = PROGRESS_BAR_WIDTH * progressRatio;

			progressBarBG.onFrame(controlMatrix);
			// Hit-test bounds in the panel's local space; a hit sets the handle to 2 ×
			// localHit[0], matching the -2..2 range used in buttonTriggerListener.
			if (seekEnabled && progressBarBG.localHit[0] > -1.0f
					&& progressBarBG.localHit[0] < 1.0f
					&& progressBarBG.localHit[1] < 2.0f
					&& progressBarBG.localHit[1] > -2.0f) {
				scrubHandleDist = 2.0f * progressBarBG.localHit[0];
				scrubHandle.getTranslation().x = scrubHandleDist;
				if (scrubHandle.getTexture() != seekHandleTexId) {
					scrubHandle.setTexture(seekHandleTexId);
				}
				if (seekEnabled) {
					scrubHandle.onFrame(controlMatrix);
				}
				progressBarFG.onFrame(controlMatrix);
				progressBarBG.setSelected(true);
			} else {
				if (scrubHandle.getTexture() != seekIndicatorTexId) {
					scrubHandle.setTexture(seekIndicatorTexId);
				}
				// Without a hit the handle follows playback: halfway, progressLength is 1, so it
				// sits at x = 0.
				scrubHandle.getTranslation().x = -2.0f + 2.0f * progressLength;
				if (seekEnabled) {
					scrubHandle.onFrame(mHeadView);
				}
				progressBarBG.onFrame(mHeadView);
				progressBarFG.onFrame(mHeadView);
				progressBarBG.setSelected(false);
			}
			// Scale and translation are changed together so that the left edge stays fixed at -2.
			progressBarFG.setScale(progressLength, progressBarFG.getScale().y);
			progressBarFG.getTranslation().x = -2.0f + progressLength;

			updateTimePanels();
			mTimeElapsedPanel.onFrame(mHeadView);
			mTotalTimePanel.onFrame(mHeadView);

			mBtnReplay.onFrame(controlMatrix);
			mBtnShare.onFrame(controlMatrix);
			mBtnMore.onFrame(controlMatrix);
			mBtnPlay.onFrame(controlMatrix);
		}

		// Subtitles follow the head on every frame.
		subtitlePanel.setRotation(new Vector3(mPitch, mYaw, mRoll));
		subtitlePanel.onFrame(mHeadView);
	}

	/**
	 * Limits in to [min, max] by checking min first and max second.
	 */
	private float clamp(float in, float min, float max) {
		float clamped = (in < min) ? (min) : (in);
		return (clamped > max) ? (max) : (clamped);
	}

	@Override
	public void onDrawEye(Eye eye) {

		// Both buffers are cleared for each eye before the globe is drawn.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
				| GLES20.GL_DEPTH_BUFFER_BIT);

		// mView combines the eye transform with the camera built in onNewFrame; drawObjects uses
		// this field.
		Matrix.multiplyMM(mView, 0, eye.getEyeView(), 0, mCamera, 0);
		float[] perspective = eye.getPerspective(Z_NEAR, Z_FAR);

		float[] globeMatrix = new float[16];
		float yRotation = (float) Math.toDegrees(mInitialHeadTransformAngle);

		// The globe uses the head view rotated about Y by the pan reference, so panning and
		// startMovie turn the scene.
		Matrix.rotateM(globeMatrix, 0, mHeadView, 0, yRotation, 0.0f, 1.0f,
				0.0f);

		mGlobe.onDraw(globeMatrix, perspective, eye.getType());

		// Panels are blended as premultiplied alpha over the globe.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		drawObjects(mView, perspective);
	}

	protected void drawObjects(float[] view, float[] perspective) {
		// Only one group is drawn: start instructions, then the remove panel, then the playback
		// buttons, in that priority; subtitles are always drawn.
		if (mShowStereoInsertInstructions) {
			mBtnStart.onDraw(mView, perspective);
			mCursor.onDraw(mView, perspective);
		} else if (mShowStereoRemoveInstructions) {
			mInstructionRemovePanel.onDraw(mView, perspective);
		} else if (mDisplayButtons) {
			mBtnShare.onDraw(mView, perspective);
			mBtnMore.onDraw(mView, perspective);
			mBtnReplay.onDraw(mView, perspective);
			mBtnPlay.onDraw(mView, perspective);
			progressBarBG.onDraw(mView, perspective);
			progressBarFG.onDraw(mView, perspective);
			if (seekEnabled) {
				scrubHandle.onDraw(mView, perspective);
			}
			mTimeElapsedPanel.onDraw(mView, perspective);
			mTotalTimePanel.onDraw(mView, perspective);
			mCursor.onDraw(mView, perspective);
		}
		subtitlePanel.onDraw(mView, perspective);
	}

	@Override
	public void onFinishFrame(Viewport viewport) {
	}

	@Override
	public void onRendererShutdown() {
	}

	/**
	 * Only stereo uses the headset trigger; mono taps come through RotationPan.
	 */
	@Override
	public void onCardboardTrigger() {
		if (mPlayStereo) {
			doCardboardTrigger();
		}
	}

	/**
	 * Synchronized because the auto-hide runnable reads the flag inside its own monitor while
	 * other paths write it.
	 */
	public synchronized boolean isStateTappedTimeout() {
		return stateTappedTimeout;
	}

	public synchronized void setStateTappedTimeout(boolean stateTappedTimeout) {
		this.stateTappedTimeout = stateTappedTimeout;
	}

	/**
	 * Hides only the rotate overlay; the insert overlay is handled elsewhere.
	 */
	protected void hideOverlays() {
		mRotateOverlay.setVisibility(View.GONE);
	}

	/**
	 * Single entry for taps, headset triggers and controller clicks; it does nothing until the GL
	 * panels exist.
	 */
	private void doCardboardTrigger() {
		log.d("doCardboardTrigger");
		if (surfaceReady) {
			mTriggerEvent.consumed = false;

			// while the start button is showing, only it handles the trigger
			if (mBtnStart != null && !mBtnStart.isClosed()) {
				mBtnStart.processTrigger(mTriggerEvent);
			} else {
				// Mono taps over a paused movie with buttons shown are ignored, so the buttons
				// stay.
				super.onCardboardTrigger();

				// ignore taps while the mono buttons are showing and the
				// movie is not playing
				if (mMonoButtonsLayout.getVisibility() == View.VISIBLE
						&& !mGlobe.isMoviePlaying())
					return;

				// The second trigger after Share or More leaves, using the target stored earlier.
				if (mShowStereoRemoveInstructions) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							launchIntent();
						}
					});
				} else if (mPlayStereo) {
					// Each panel gets a chance to claim the trigger; an unclaimed trigger while
					// playing hides the UI.
					if (mDisplayButtons) {

						// handle trigger events on ui components
						progressBarBG.processTrigger(mTriggerEvent);
						mBtnShare.processTrigger(mTriggerEvent);
						mBtnMore.processTrigger(mTriggerEvent);
						mBtnReplay.processTrigger(mTriggerEvent);
						mBtnPlay.processTrigger(mTriggerEvent);

						if (!mTriggerEvent.consumed) {
							if (mGlobe.isMoviePlaying()) {
								hideUI();
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mStereoSeekLayout
												.setVisibility(View.GONE);
									}
								});
							}
						}

					} else {
						displayStereoUI();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mStereoSeekLayout.setVisibility(View.VISIBLE);
							}
						});
					}
					// Playing arms the auto-hide loop; paused clears its flag, so the buttons stay
					// up.
					if (mGlobe.isMoviePlaying()) {
						doTriggerTimeout();
					} else {
						setStateTappedTimeout(false);
					}
				} else if (mGlobe.isMoviePlaying()) {
					// Mono taps toggle the button layout, but only while the movie plays.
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
	 * Posts a runnable that ticks every 100 ms while the flag is set; after more than 50 ticks,
	 * about 5 s, with nothing selected, it hides the UI.
	 */
	private void doTriggerTimeout() {
		if (!isStateTappedTimeout() && !isRunning) {
			setStateTappedTimeout(true);
			mHandler.postDelayed(new Runnable() {
				int timeCounter = 0;

				@Override
				public synchronized void run() {
					if (isStateTappedTimeout()) {
						isRunning = true;
						// After hiding, the flag is cleared, so the next tick ends the loop
						// through the else branch.
						if (timeCounter > 50) {
							hideUI();
							if (!mPlayStereo) {
								PlayContentBaseActivity.this
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mMonoButtonsLayout
														.setVisibility(View.GONE);
												mShowMonoButtons = false;
											}
										});
							}
							setStateTappedTimeout(false);
							isRunning = false;
						}
						// Looking at a button, or at the bar with seeking enabled, restarts the
						// count and enlarges the cursor and moves it closer as focus feedback.
						if (mPlayStereo
								&& (isPlaybackButtonSelected()
										|| (progressBarBG.isSelected() && seekEnabled) || progressBarFG
											.isSelected() && seekEnabled)) {
							timeCounter = 0;
							mCursor.setScale(cursorScale * 1.5f, cursorScale * 1.5f);
							mCursor.setTranslation(0.0f, 0.0f, -4.9f);
							mCursor.setTranslation(0.0f, 0.0f, -4.9f);
						}
						else {
							timeCounter++;
							mCursor.setScale(cursorScale, cursorScale);
							mCursor.setTranslation(0.0f, 0.0f, -5.0f);
						}
						// Reposting the same instance keeps timeCounter between ticks.
						mHandler.postDelayed(this, 100);
					} else {
						isRunning = false;
					}
				}
			}, 100);
		}
	}

	private boolean isPlaybackButtonSelected() {
		return mBtnShare.isSelected() || mBtnReplay.isSelected()
				|| mBtnMore.isSelected() || mBtnPlay.isSelected();
	}

	/**
	 * Forces a fresh loop by clearing both guards before arming again.
	 */
	private void resetTimeoutTrigger() {
		setStateTappedTimeout(false);
		isRunning = false;
		doTriggerTimeout();
	}

	/**
	 * Share returns RESULT_OK to the caller and finishes; More opens the selection screen.
	 */
	private void launchIntent() {
		switch (mIntentTarget) {
		case SHARE:
			setResult(RESULT_OK);
			finish();
			break;
		case MORE:
			if (daydream) {
				startActivity(new Intent(this, UnityPlayerActivity.class));
				finish();
				return;
			}

			Intent intent = new Intent(this, SelectContentActivity.class);
			// On a first play the task is cleared and selection is started fresh; otherwise it
			// navigates up to the existing selection activity.
			if (mFirstPlay) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} else {
				NavUtils.navigateUpTo(this, intent);
			}
			break;
		default:
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Both overlay headers and More go to content selection, the same way as launchIntent's
		// More.
		case (R.id.playContentInsertHeader):
		case (R.id.playContentRotateHeader):
		case (R.id.playContentBtnMore):
			Intent intent = new Intent(this, SelectContentActivity.class);
			if (mFirstPlay) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			} else {
				NavUtils.navigateUpTo(this, intent);
			}
			break;
		// Share sets RESULT_OK and finishes; its flag is cleared first so a pending auto-hide tick
		// stops.
		case (R.id.playContentBtnShare):
			setResult(RESULT_OK);
			setStateTappedTimeout(false);
			finish();
			break;
		case (R.id.playContentBtnReplay):
			mMonoButtonsLayout.setVisibility(View.GONE);
			setStateTappedTimeout(false);
			mShowMonoButtons = false;
			replayMovie();
			break;
		// The mono play button's activated state means playing; after completion it replays
		// instead.
		case (R.id.playContentBtnPlay):
			if (mPlaybackComplete) {
				setStateTappedTimeout(false);
				replayMovie();
			} else if (mPlayMonoButton.isActivated()) {
				mPlayMonoButton.setActivated(false);
				pauseMovie();
			} else {
				mPlayMonoButton.setActivated(true);
				resumeMovie();
			}
			break;
		// Pausing and then resuming restarts playback.
		case (R.id.bufferingNotification):
			// Restarting video due to buffering
			pauseMovie();
			resumeMovie();
			break;
		}
	}

	/**
	 * Replays only with a loaded player; all timers on mHandler are cleared first, including any
	 * auto-hide loop.
	 */
	protected void replayMovie() {
		log.d("replayMovie()");
		if (isPlayerLoaded()) {
			mVideoSyncRunnable.killMyself();
			mProgressDisplayRunnable.killMyself();
			mHandler.removeCallbacksAndMessages(null);
			mGlobe.playMovie(true);
			replayVideo();
			mPlaybackComplete = false;
			updatePlayButtonState(true);
			if (useSound(mCameraIndex)) {
				// Audio is moved to the video position after 250 ms; a failing position read tears
				// down and reloads the content from the start.
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						int seek;
						try {
							seek = getVideoPosition();
							log.d("onStopTrackingTouch audio seek=" + seek);
						} catch (final IllegalStateException e) {
							errorAndReload(0);
							return;
						}
						log.d("onStopTrackingTouch audio seek=" + seek);
						NativeInterfaceActivity.nativeSeekAudio(seek);
						NativeInterfaceActivity.nativeSetAudioPlayback(true);
					}
				}, 250);
				// First sync comes sooner than the usual VIDEO_SYNC_DELAY.
				mVideoSyncRunnable.start(500);
			}
			mProgressDisplayRunnable.start(0);
			resetTimeoutTrigger();

			// Subtitles restart from the first entry.
			mSubtitleIndex = 0;
			loadSubtitles();
		} else {
			log.d("replayMovie", "player is not loaded");
		}
	}

	/**
	 * Stops video, clears any subtitle on the GL thread, drops pending subtitle events and stops
	 * both timers and the audio.
	 */
	public void pauseMovie() {
		log.d("pauseMovie()");
		pauseVideo();
		mCardboardView.queueEvent(new Runnable() {
			@Override
			public void run() {
				hideSubtitle(null);
			}
		});
		mSubtitleHandler.removeCallbacksAndMessages(null);
		mVideoSyncRunnable.killMyself();
		mProgressDisplayRunnable.killMyself();
		if (useSound(mCameraIndex)) {
			NativeInterfaceActivity.nativeSetAudioPlayback(false);
		}
	}

	/**
	 * Audio is driven only for cameras where the subclass reports sound.
	 */
	protected void pauseAudio() {
		if (useSound(mCameraIndex)) {
			NativeInterfaceActivity.nativeSetAudioPlayback(false);
		}
	}

	protected void playAudio() {
		if (useSound(mCameraIndex)) {
			NativeInterfaceActivity.nativeSetAudioPlayback(true);
		}
	}

	/**
	 * Video work runs only with a loaded player; audio and sync are restarted whenever the camera
	 * has sound, and any shown UI is hidden.
	 */
	public void resumeMovie() {
		log.d("resumeMovie");
		if (isPlayerLoaded()) {
			log.d("movie started");
			startVideoPlayback();
			mProgressDisplayRunnable.start(0);
			loadSubtitles();
		}
		if (useSound(mCameraIndex)) {
			NativeInterfaceActivity.nativeSetAudioPlayback(true);
			mVideoSyncRunnable.start(VIDEO_SYNC_DELAY);
		}

		hideUI();
	}

	/**
	 * Stops timers and audio, then either leaves (for advent content, after deleting its local
	 * copy) or shows the end buttons with the replay behavior.
	 */
	protected void onPlaybackComplete() {
		log.d("onPlaybackComplete");
		mVideoSyncRunnable.killMyself();
		mProgressDisplayRunnable.killMyself();
		setStateTappedTimeout(false);
		mGlobe.playMovie(false);
		NativeInterfaceActivity.nativeSetAudioPlayback(false);
		mPlaybackComplete = true;
		if (isAdvent) {
			if (ContentManager.isLocalContent(this.contentId)) {
				SelfDestructService.deleteContent(this.contentId);
			}
			Intent intent = new Intent(PlayContentBaseActivity.this,
					SelectContentActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		} else {
			showButtons();
		}
		// Daydream mode also leaves, to the same activity that launchIntent opens for More there.
		if (daydream) {
			startActivity(new Intent(this, UnityPlayerActivity.class));
			finish();
		}
	}

	/**
	 * Mono views are changed on the UI thread and stereo panels on the GL thread.
	 */
	protected void showButtons() {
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

	/**
	 * Stereo swaps the texture and resets the button's gaze timer; mono only sets the activated
	 * state.
	 */
	private void updatePlayButtonState(boolean on) {
		if (mPlayStereo) {
			mBtnPlay.setTexture(on ? mPlayBtnTexturePause
					: mPlayBtnTexturePlay);
			mBtnPlay.resetTimer();
			mVrPlayButtonState = on;
		} else {
			mPlayMonoButton.setActivated(on);
		}
	}

	/**
	 * Reports the state the shown play button represents, not the player's own state.
	 */
	protected boolean getPlayButtonState() {
		return (mPlayStereo) ? mVrPlayButtonState : mPlayMonoButton
				.isActivated();
	}

	/**
	 * Must run on the UI thread because it touches views.
	 */
	private void displayMonoUI() {
		log.d("displayMonoUI");
		updatePlayButtonState(isPlaying());
		mMonoButtonsLayout.setVisibility(View.VISIBLE);
		mShowMonoButtons = true;

		// Share is hidden when no web page exists for this content.
		if (!hasWebContent) {
			mMonoButtonsLayout.findViewById(R.id.playContentBtnShare)
					.setVisibility(View.GONE);
		}
	}

	/**
	 * Faces the buttons toward the current yaw.
	 */
	private void displayStereoUI() {
		displayStereoUI(mYaw);
	}

	private void displayStereoUI(final float forwardYaw){

		log.d("displayStereoUI");
		// Panel rotations and mDisplayButtons are set on the GL thread, so a frame sees them
		// together.
		mCardboardView.queueEvent(new Runnable() {
			@Override
			public void run() {
				updatePlayButtonState(isPlaying());
				try {
					log.d("displayStereoUI forwardYaw=" + forwardYaw);
					mBtnCloseGrid.setRotationY(forwardYaw);
					// Grid arrows are placed 37.5° to either side of forward.
					mBtnGridRight.setRotationY(forwardYaw - 37.5f);
					mBtnGridLeft.setRotationY(forwardYaw + 37.5F);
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
	 * Flags are cleared on the GL thread and the seek layout is hidden on the UI thread.
	 */
	private void hideUI() {
		log.d("hideUI");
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
	 * Programmatic updates are skipped, so only user drags scrub.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		if (fromUser) {
			log.d("onProgressChanged " + progress);
			mSeek = progress;
			// Example: 125000 ms gives minutes 2 and seconds 5, shown as "02:05".
			int minutes = mSeek / 60000;
			int seconds = (mSeek - minutes * 60000) / 1000;
			mTimeElapsedView.setText(String.format(Locale.US, "%02d:%02d",
					minutes, seconds));

			onSeekBarScrub(progress);
		}
	}

	/**
	 * When a drag starts, it clears the completion and auto-hide state, stops subtitles, timers
	 * and audio, and tells the subclass that seeking began.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		setStateTappedTimeout(false);
		mPlaybackComplete = false;
		startSeeking();

		mCardboardView.queueEvent(new Runnable() {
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

	/**
	 * Seeks to the bar's final value, resumes the globe and the progress loop, and re-arms
	 * auto-hide.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		log.d("onStopTrackingTouch seek=" + mSeek);
		stopSeeking(seekBar.getProgress());
		mGlobe.playMovie(true);
		mProgressDisplayRunnable.start(0);
		doTriggerTimeout();

		if (mSubtitles != null && isPlayerLoaded()) {
			// Finds the first subtitle starting after the new position. Example: starts 1000,
			// 4000, 9000 at position 5000 give index 2; with no match the index is the length and
			// getNextSubtitle returns null.
			for (int i = 0; i < mSubtitles.getSubtitles().length; i++) {
				if (mSubtitles.getSubtitles()[i].getStartTime() > getVideoPosition()) {
					mSubtitleIndex = i;
					log.d("stopTrackSubtitleIndex = "+i);
					break;
				}
				// at the end of the video
				mSubtitleIndex = mSubtitles.getSubtitles().length;
			}

			displaySubtitle(getNextSubtitle(mSubtitleIndex));
		}
	}

	/**
	 * True when the position moves forward into a new 10% bucket. Example: 19000 → 21000 of 100000
	 * moves from 10 to 20.
	 */
	private boolean thresholdCrossed(int currentPosition) {
		double lastWatchedPercent =
				Math.floor((double)lastWatchedPosition /
						(double)getVideoDuration() * 10) * 10;

		double currentWatchedPercent =
				Math.floor((double)currentPosition / (double)getVideoDuration() * 10) * 10;
		return lastWatchedPercent != currentWatchedPercent
				&& currentPosition > lastWatchedPosition;
	}

	/**
	 * Runs from ProgressDisplayRunnable on the main thread: it reports percent milestones, adds
	 * play time, tracks the furthest point, updates the 2D widgets and reposts itself.
	 */
	protected void updateProgressBarProgress() {
		int videoPosition = getVideoPosition();
		if (thresholdCrossed(videoPosition)) {
			log.d("threshold crossed");
			try {
				double currentWatchedPercent =
						Math.floor((double)videoPosition / (double)getVideoDuration() * 10) * 10;
				tracker.send(new HitBuilders.EventBuilder()
						.setCustomDimension(2, dimensionFormat)
						.setCustomDimension(3, dimensionValueDelivery)
						.setCustomDimension(4, dimensionValueViewMode)
						.setCategory("Video")
						.setAction("PercentPlayed_" + (long) currentWatchedPercent)
						.setLabel(getContent().getId() + " - " +
								getContent().getTitle()).build());
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		// only count small forward steps as play time, ignoring large jumps
		if (lastWatchedPosition < videoPosition &&
				videoPosition - lastWatchedPosition < 1000) {
			// Example: 5000 → 5120 adds 120 ms; a jump from 5000 to 60000 adds nothing.
			totalPlayTime += videoPosition - lastWatchedPosition;
		}
		lastWatchedPosition = videoPosition;
		if (videoPosition > furthestWatched) {
			furthestWatched = videoPosition;
		}

		mProgressBar.setProgress(videoPosition);
		int minutes = videoPosition / 60000;
		int seconds = (videoPosition - minutes * 60000) / 1000;
		mTimeElapsedView.setText(String.format(Locale.US, "%02d:%02d", minutes,
				seconds));

		// Reposting is the last step, so the 120 ms loop continues only when this method
		// completes.
		mHandler.postDelayed(mProgressDisplayRunnable, 120);
	}

	/**
	 * Seconds value last rendered into the elapsed panel texture.
	 */
	private int mTimeElapsedInSeconds;
	/**
	 * Index of the next subtitle to schedule, shared by the loader, the chained display and the
	 * seek handler.
	 */
	private int mSubtitleIndex;
	/**
	 * Called from updateObjects on the GL thread; textures are rebuilt only when the shown value
	 * changes, because each rebuild renders the TextView again.
	 */
	public void updateTimePanels() {
		int videoPosition = getVideoPosition();
		int minutes = videoPosition / 60000;
		int seconds = (videoPosition - minutes * 60000) / 1000;

		if (seconds != mTimeElapsedInSeconds) {

			mTimeElapsedInSeconds = seconds;
			timeTextView.setText(String.format(Locale.US, "%02d:%02d", minutes,
					seconds));
			mTimeElapsedPanel.setTexture(ShaderUtils
					.loadTexture(timeTextView));
		}

		// Closed only before the first call, so the duration is rendered once and the panel then
		// stays open.
		if (mTotalTimePanel.isClosed()) {
			minutes = getVideoDuration() / 60000;
			seconds = (getVideoDuration() - minutes * 60000) / 1000;
			timeTextView.setText(String.format(Locale.US, "%02d:%02d", minutes,
					seconds));
			mTotalTimePanel.setTexture(ShaderUtils
					.loadTexture(timeTextView));
			mTotalTimePanel.open();
		}
	}

	/**
	 * Controller tracking follows the visible lifecycle.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (daydream) {
			mControllerManager.start();
		}
	}

	@Override
	protected void onStop() {
		if (daydream) {
			mControllerManager.stop();
		}
		super.onStop();
	}

	/**
	 * Receives controller status and input on the controller's callback path and turns button
	 * presses into triggers.
	 */
	private class ControllerEventListener extends
			Controller.EventListener implements
			ControllerManager.EventListener, Runnable {
		/**
		 * Records the latest connection state and API status.
		 */
		private int controllerState = 0;
		private String apiStatus;
		private boolean unstarted = true;

		@Override
		public void onApiStatusChanged(int state) {
			apiStatus = ControllerManager.ApiStatus.toString(state);
		}

		/**
		 * A recenter while the buttons are up moves them to face yaw 0.
		 */
		@Override
		public void onRecentered() {
			if(mDisplayButtons){
				displayStereoUI(0.0f);
			}
		}

		@Override
		public void onConnectionStateChanged(int state) {
			controllerState = state;
		}

		@Override
		public void run() {
		}

		/**
		 * Edge flags: each press acts once until the button is released.
		 */
		boolean clickHandled = false;
		boolean appButtonHandled = false;
		@Override
		public void onUpdate() {
			if (mController.clickButtonState && !clickHandled) {
				clickHandled = true;
				doCardboardTrigger();

			} else if (!mController.clickButtonState) {
				clickHandled = false;
			}

			// App button hides the buttons if they are shown; otherwise it pauses and leaves.
			if (mController.appButtonState && !appButtonHandled) {
				appButtonHandled = true;
				if (mDisplayButtons) {
					hideUI();
				} else {
					pauseMovie();
					finish();
				}

			} else if (!mController.appButtonState) {
				appButtonHandled = false;
			}
		}
	}

	// Cycle between the available cameras.
	public void cycleMovie(int dir) {
		// dir is the step, such as +1 or −1; nothing happens with fewer than two cameras.
		log.d("cycleMovie");
		int cameraIndex = mCameraIndex + dir;
		int numCamera = getCameras().size();
		if (numCamera > 1) {
			mVideoSyncRunnable.killMyself();
			mProgressDisplayRunnable.killMyself();
			// Wraps negative indices. Example: index 0 with dir −1 and 3 cameras gives ((−1 % 3) +
			// 3) % 3 = 2.
			final int cameraIndexSwitch = ((cameraIndex % numCamera) + numCamera)
					% numCamera;
			// Sequential playback loads the new camera's audio and starts from 0; otherwise the
			// video resumes 300 ms past the current position and the native audio is cycled by the
			// same step.
			if (getPlayback().equals("sequential")) {
				loadAudio(cameraIndexSwitch);
				runOnUiThread(new java.lang.Thread() {
					@Override
					public void run() {
						startMovie(cameraIndexSwitch, 0);
					}
				});
			} else {
				final int cameraIndexFinal = cameraIndexSwitch;
				final int seek = getVideoPosition();
				runOnUiThread(new java.lang.Thread() {
					@Override
					public void run() {
						startMovie(cameraIndexFinal, seek + 300);
					}
				});
				if (useSound(cameraIndexSwitch)) {
					NativeInterfaceActivity.nativeCycleAudio(dir);
				}
			}
		}
	}

	/**
	 * Advent content must have decrypted audio first; until then this requests decryption and
	 * returns, and the listener calls back in once.
	 */
	public void startContent() {
		log.d("startContent ");
		if (isAdvent()) {
			ArrayList<String> decryptedCameras = DecryptAudioUtil.getInstance()
					.getDecryptedAudio(getCameras());

			if (decryptedCameras == null) {
				DecryptAudioUtil.getInstance().setOnAudioDecryptedListener(
						new DecryptAudioUtil.OnAudioDecryptedListener() {

					@Override
					public void onAudioDecrypted(int contentId) {
						// The listener removes itself before calling again, so it cannot fire
						// twice.
						DecryptAudioUtil.getInstance().setOnAudioDecryptedListener(null);
						startContent();
					}
				});
				AdventDetails advDetails = AdventManager.getInstance()
						.getAdventDetails(getContent().getId());
				// Without advent details no decryption is requested, and content does not start.
				if (advDetails != null) {
					DecryptAudioUtil.getInstance().decryptAudio(
							(ContentLocal) getContent(), advDetails.key);
				}
				return;
			}
		}

		// Loads audio and starts the first camera at 0 on the UI thread.
		runOnUiThread(new java.lang.Thread() {
			@Override
			public void run() {
				loadAudio();
				startMovie(0, 0);
				mRotateOverlay.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Sends a playback-start event, then sets up the subclass player for the camera and seek
	 * position; a failed setup shows an error and finishes.
	 */
	public void startMovie(int cameraIndex, int seek) {
		log.d("startMovie " + cameraIndex);
		tracker.send(new HitBuilders.EventBuilder()
				.setCustomDimension(2, dimensionFormat)
				.setCustomDimension(3, dimensionValueDelivery)
				.setCustomDimension(4, dimensionValueViewMode)
				.setCategory("Video").setAction("PlaybackStart")
				.setLabel(getContent().getId() + " - " +
						getContent().getTitle()).build());
		// Resets the pan reference so the new video faces the current head direction.
		mInitialHeadTransformAngle = mHeadTransformAngle;

		mGlobe.setVideoFormat(getVideoFormat(cameraIndex));
		boolean success = setupVideoPlayer(cameraIndex, seek);
		if (!success) {
			log.d("setup failed error");
			errorAndFinish();
		} else {
			startVideoPlayback();

			// Bar maximum is the duration in ms, matching the positions used by setProgress.
			mProgressBar.setMax(getVideoDuration());
			mProgressDisplayRunnable.start(0);

			int minutes = getVideoDuration() / 60000;
			int seconds = (getVideoDuration() - minutes * 60000) / 1000;
			((TextView) findViewById(mPlayStereo ? R.id.playContentDurationStereo
					: R.id.playContentDuration)).setText(String.format(
					Locale.US, "%02d:%02d", minutes, seconds));
			// Recorded only after a successful setup, so a failure keeps the previous camera.
			mCameraIndex = cameraIndex;
			hideUI();
			loadSubtitles();
		}
	}

	/**
	 * Prepares the player for a camera at a start position in ms and returns false on failure.
	 */
	abstract boolean setupVideoPlayer(int cameraIndex, int seekPos);

	abstract boolean isPlayerLoaded();

	abstract boolean isPlaying();

	/**
	 * Positions and durations in these hooks are in ms, as the time formatting throughout the
	 * class assumes.
	 */
	abstract void seekTo(int seek);

	abstract void pauseVideo();

	abstract void startVideoPlayback();

	abstract void replayVideo();

	abstract void onDestroyVideo();

	protected abstract int getVideoDuration();

	abstract int getVideoPosition();

	// Starts audio playback and sync once the video has started.
	public void onEvent(VideoStartEvent event) {
		log.d("onEvent", "VideoStartEvent");
		// Posted when video actually starts; audio is started here and a first sync follows 500 ms
		// later.
		if (useSound()) {
			NativeInterfaceActivity.nativeSetAudioPlayback(true);
			mVideoSyncRunnable.start(500);
		}
	}

	/**
	 * Starts a web-page check for the chosen content; its result relaunches playback.
	 */
	public void onEvent(StartContentFromVREvent event) {
		contentId = event.id;
		new CheckWebContent().execute();
	}

	public abstract void onCreateContent();

	protected abstract Content getContent();

	/**
	 * Whether a given camera has audio for the native player; most audio paths check this.
	 */
	protected abstract boolean useSound(int cameraIndex);

	protected abstract void onSeekBarScrub(int time);

	protected abstract void onStartContentTrigger();

	/**
	 * Buffering count sent as the Buffer event value when finishing.
	 */
	abstract int numberOfTimesBuffering();

	protected abstract String getMovie(int index);

	protected abstract VideoFormat getVideoFormat(int index);

	protected abstract String getPlayback();

	protected abstract void loadAudio();

	protected abstract void loadAudio(int index);

	protected abstract ArrayList<Camera> getCameras();
	protected abstract void startSeeking();
	protected abstract void stopSeeking(int progress);
	/**
	 * Called by VideoSyncRunnable; the subclass can set mSyncRecheck to ask for a sooner next
	 * check.
	 */
	abstract void syncAudioVideo();

	/**
	 * Maps the format string to a VideoFormat; null or any unknown value gives MONO.
	 */
	protected VideoFormat parseVideoFormat(String videoFormat) {
		VideoFormat format;
		if (videoFormat == null) {
			format = VideoFormat.MONO;
		} else {
			switch (videoFormat) {
			case "stereo_top_bottom":
				format = VideoFormat.STEREO_TOP_BOTTOM;
				break;
			case "stereo_left_right":
				format = VideoFormat.STEREO_LEFT_RIGHT;
				break;
			default:
				format = VideoFormat.MONO;
			}
		}
		return format;
	}

	/**
	 * Shows an error on the UI thread and then finishes.
	 */
	protected void errorAndFinish() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(PlayContentBaseActivity.this,
						R.string.error_load_video, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	/**
	 * Tears down the player and timers and starts the content again from the beginning; the seek
	 * argument is not used.
	 */
	private void errorAndReload(int seek) {
		onDestroyVideo();
		mVideoSyncRunnable.killMyself();
		mProgressDisplayRunnable.killMyself();
		mHandler.removeCallbacksAndMessages(null);
		startContent();
	}

	/**
	 * Self-rescheduling sync on mHandler; killMe starts true, so nothing runs until start is
	 * called.
	 */
	class VideoSyncRunnable implements Runnable {
		private boolean killMe = true;

		@Override
		public void run() {
			// Locking on the runnable ties the kill check, the sync and the repost together.
			synchronized (this) {
				if (!killMe) {
					log.d("VideoSyncRunnable", "run", "mSyncRecheck="
							+ mSyncRecheck);
					syncAudioVideo();
					// Recheck every 1 s while mSyncRecheck is set, otherwise every 10 s.
					mHandler.postDelayed(this,
							(mSyncRecheck) ? 1000 : VIDEO_SYNC_DELAY);
				}
			}
		}

		/**
		 * Marks the runnable dead and removes any pending post; a run already in progress sees
		 * killMe and does not repost.
		 */
		void killMyself() {
			synchronized (this) {
				log.d("VideoSyncRunnable", "killMyself");
				killMe = true;
				mHandler.removeCallbacks(this);
			}
		}

		/**
		 * Posts only when dead, so repeated starts never queue two copies.
		 */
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
	 * Progress loop; the repost is inside updateProgressBarProgress, not here.
	 */
	class ProgressDisplayRunnable implements Runnable {
		private boolean killMe = true;

		@Override
		public void run() {
			// Exceptions are logged rather than passed to the main thread's looper.
			if (!killMe) {
				try {
					updateProgressBarProgress();
				} catch (Exception ex) {
					log.e(ex, "ProgressDisplayRunnable");
				}
			}
		}

		void killMyself() {
			killMe = true;
			mHandler.removeCallbacks(this);
		}

		/**
		 * Posts only when dead, so it does not double the 120 ms loop.
		 */
		public void start(int delay) {
			if (killMe) {
				killMe = false;
				mHandler.postDelayed(this, delay);
			}
		}
	}

	static {
		// Loads the native library when the class is first initialized, before any instance calls
		// the native audio methods.
		log.d("LoadLibrary");
		System.loadLibrary("VRSE");
	}

	/**
	 * The two places the stereo Share and More buttons can send the user.
	 */
	private enum LinkTarget {
		SHARE, MORE
	}

	/**
	 * Checks in the background whether a web page exists for contentId; an IOException is counted
	 * as available.
	 */
	class CheckWebContent extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... voids) {
			String url = "http://www.vrstories.example/watch/id/" + contentId;
			log.d(url);
			HttpURLConnection httpConnection = null;
			try {
				URL urlObj = new URL(url);
				httpConnection = (HttpURLConnection) urlObj
						.openConnection();
				httpConnection.setRequestMethod("GET");
				httpConnection.connect();
				SELogUtil.log("HttpManager : downloadFile : response="
						+ httpConnection.getResponseCode());
				// Only HTTP 200 counts as available.
				return httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
			} catch (IOException e) {
				e.printStackTrace();
				return true;
			} finally {
				if (httpConnection != null) {
					httpConnection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean isAvailable) {
			Log.d("hasWebContent = ", String.valueOf(isAvailable));
			// Relaunches local playback for the matching content with the web flag and the
			// startedFromVR extra, then finishes this activity.
			hasWebContent = isAvailable;
			ArrayList<ContentLocal> contentLocals = ContentManager.getInstance()
					.getContent();
			for (ContentLocal content : contentLocals) {
				if (content.getId() == contentId) {
					Intent intent = PlayLocalContentActivity.getLaunchIntent(
							getApplicationContext(), content, true).putExtra(
							"hasWebContent", hasWebContent);
					intent.putExtra(KEY_STARTED_FROM_VR, true);
					startActivity(intent);
					finish();
				}
			}
		}
	}

	// volume keys adjust the music stream outside daydream
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Outside daydream mode the volume keys are consumed here and adjust the music stream with
		// the system volume UI; other keys go to the superclass.
		if (!daydream) {
			AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_RAISE,
						AudioManager.FLAG_SHOW_UI);
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER,
						AudioManager.FLAG_SHOW_UI);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
