/*
 * Routes one piece of content, read from the launching intent, to a player activity, either right
 * away or, in Daydream mode, once a controller connects. onCreate loads the content; if the
 * Daydream extra is present it installs a GvrView with a close button and a controller manager
 * whose connection callback starts the stereo player once, otherwise it picks stereo or
 * magic-window playback at once. The lifecycle methods start and stop the controller manager only
 * in Daydream mode, keep the activity registered with EventBus while resumed so a self-destruct
 * event can remove local content and return to the content list, and finish the activity when it
 * resumes after a pause in Daydream mode.
 */
package com.altalin.vrsecardboard.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.vr.ndk.base.DaydreamApi;
import com.google.vr.sdk.base.GvrActivity;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.ControllerManager;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.models.within.Camera;
import com.altalin.contentdownloadplugin.models.within.Content;
import com.altalin.contentdownloadplugin.models.within.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;
import com.altalin.contentdownloadplugin.utils.ContentUtil;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.advents.AdventDetails;
import com.altalin.vrsecardboard.advents.AdventManager;
import com.altalin.vrsecardboard.events.SelfDestructEvent;
import com.altalin.vrsecardboard.services.SelfDestructService;
import com.altalin.vrsecardboard.util.VRSEUtil;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import within.android.siren.SirenApi;

public class SelectExperienceActivity extends GvrActivity implements View.OnClickListener {
	/**
	 * Intent extra keys written by the two getLaunchIntent overloads and read back by
	 * showSelectExperienceView and onClick.
	 */
	private static String KEY_STEREO = "stereo";
	private static String KEY_FEATURE_BG = "featurebg";
	private SELogUtil log = new SELogUtil(SelectExperienceActivity.class);

	/**
	 * Copied from the launching intent's "hasWebContent" extra in handleContent and put on every
	 * player intent; stays false when that extra is absent.
	 */
	private boolean hasWebContent;
	private Content content;

	private Controller mController;
	private ControllerEventListener mControllerEventListener;
	private ControllerManager mControllerManager;

	//'true' when the launch intent asked for the Daydream setup
	private boolean daydream = false;
	/**
	 * Starts false, so the onResume that follows onCreate never finishes the activity; only a
	 * resume that comes after a pause can.
	 */
	boolean killOnResume = false;

	/**
	 * The caller chooses the extra key for the content, so the content is only found if
	 * ContentUtil.getContent reads that same key.
	 */
	public static Intent getLaunchIntent(String actionName, Context context, Content content,
			boolean isVrReady) {
		Intent intent = new Intent(context, SelectExperienceActivity.class);
		intent.putExtra(actionName, content);
		intent.putExtra(KEY_STEREO, isVrReady);
		return intent;
	}

	/**
	 * When a Daydream headset is in use, the intent gets both Daydream extras, which sends
	 * onCreate down the Daydream path. It also stores a background drawable id, and the tablet
	 * branch checks for that id.
	 */
	public static Intent getLaunchIntent(String actionName, Context context, Content content,
			int resourceId) {
		Intent launchIntent = new Intent(context, SelectExperienceActivity.class);
		if (VRSEUtil.usingDaydreamHMD(context)) {
			launchIntent.putExtra(PlayContentBaseManager.KEY_DAYDREAM, true);
			launchIntent.putExtra(PlayContentBaseManager.KEY_STARTED_FROM_VR, true);
		}
		launchIntent.putExtra(actionName, content);
		launchIntent.putExtra(KEY_FEATURE_BG, resourceId);
		return launchIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handleContent();
		// handleContent has already shown a toast, reported the error and called finish; returning
		// stops the code below from using a null content.
		if (content == null) {
			return;
		}

		// Only the presence of the key is tested, so an extra stored with the value false still
		// selects the Daydream path.
		daydream = getIntent().hasExtra(PlayContentBaseManager.KEY_DAYDREAM);
		if (daydream) {
			showDaydreamSetup();
		} else {
			showSelectExperienceView();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		//'killOnResume' is set in onPause for Daydream users, at which point we force kill
		//the activity
		if (killOnResume) {
			finish();
		}

		// onResume can run many times, and EventBus throws if the same subscriber is registered
		// twice, so registration is guarded both here and in onPause.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Records the mode at each pause, so a Daydream session ends the next time it is resumed.
		killOnResume = daydream;

		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// mControllerManager is only created in showDaydreamSetup, so outside Daydream mode it is
		// null and must not be touched.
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

	private void handleContent() {
		content = ContentUtil.getContent(getIntent());
		if (content == null) {
			Toast.makeText(this, R.string.unable_to_load_content, Toast.LENGTH_SHORT).show();
			SirenApi tracker = VRSEApplication.getInstance().getTracker();
			HashMap<String, String> props =
					VRSEApplication.getInstance().getDefaultTrackerProperties(false);
			props.put("activityName", getClass().getName());
			tracker.AppError(getString(R.string.siren_content_error),
					getString(R.string.analytics_action_load_detail_content), props);
			finish();
			return;
		}
		System.out.println(" isAdvent in selectExp " + content.getEventId());
		if (this.getIntent().hasExtra("hasWebContent")) {
			hasWebContent = getIntent().getExtras().getBoolean("hasWebContent");
			Log.d("SelectExperience", String.valueOf(hasWebContent));
		}
	}

	/**
	 * On tablets, the feature-background extra chooses the four-argument overload; otherwise
	 * magic-window playback starts, and the activity finishes. On phones the stereo extra decides,
	 * with a default of true. For example, an intent built by the resourceId overload carries no
	 * stereo key, so a phone starts the stereo player.
	 */
	private void showSelectExperienceView() {
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (getResources().getBoolean(R.bool.isTablet)) {
			if (getIntent().hasExtra(KEY_FEATURE_BG)) {
				startPlayActivity(
						SelectExperienceActivity.this,
						content,
						false,
						getIntent().getIntExtra(
								KEY_FEATURE_BG,
								R.drawable.bg_90));
			} else {
				startPlayActivity(SelectExperienceActivity.this, content, false);
			}
			finish();
		} else {
			startPlayActivity(SelectExperienceActivity.this, content,
							  getIntent().getBooleanExtra(KEY_STEREO, true));

		}
	}

	private void showDaydreamSetup() {
		daydream = true;
		//Use the "Close" button of the GvrView so the user can leave from within the headset.
		GvrView view = new GvrView(this);
		view.setOnCloseButtonListener(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
		setGvrView(view);

		// One listener object takes both the ControllerManager callbacks (API status) and the
		// Controller callbacks (connection state).
		mControllerEventListener = new ControllerEventListener();
		mControllerManager = new ControllerManager(this, mControllerEventListener);
		mController = mControllerManager.getController();
		mController.setEventListener(mControllerEventListener);
	}

	/**
	 * Turns controller events into a single player launch. Only onConnectionStateChanged acts; the
	 * other callbacks only record state or do nothing.
	 */
	private class ControllerEventListener extends Controller.EventListener
			implements ControllerManager.EventListener, Runnable {
		private String mApiStatus;
		private int mControllerState = Controller.ConnectionStates.DISCONNECTED;
		/**
		 * Keeps a disconnect followed by a reconnect from launching the player a second time.
		 */
		private boolean activityLaunched = false;

		@Override
		public void onApiStatusChanged(int state) {
			mApiStatus = ControllerManager.ApiStatus.toString(state);
		}

		@Override
		public void onRecentered() {
		}

		@Override
		public void run() {
		}

		@Override
		public void onConnectionStateChanged(int state) {
			mControllerState = state;

			// Any state other than CONNECTED, such as connecting or disconnected, only updates
			// mControllerState.
			if (mControllerState == Controller.ConnectionStates.CONNECTED && !activityLaunched) {
				//controller is connected and we haven't launched the real activity yet.
				activityLaunched = true;

				startPlayActivity(SelectExperienceActivity.this, content, true);
			}
		}

		@Override
		public void onUpdate() {
			//not doing anything so no need to spam us about it
		}
	}

	@Deprecated
	private void startPlayActivity(Context context, Content content, boolean playStereo,
			int resourceId) {
		log.e("startPlayActivity : Reimplement startPlayActivity method if needed.");
		isLocalContent(content);
	}

	/**
	 * The stereo flag picks StereoPlayerActivity, otherwise MagicWindowPlayerActivity.
	 * hasWebContent is handed on, and this activity always finishes afterwards.
	 */
	private void startPlayActivity(Context context, Content content, boolean playStereo) {
		log.d("startPlayActivity");

		Intent launchIntent = null;
		if (playStereo) {
			launchIntent = StereoPlayerActivity.Companion.getLaunchIntent(context, content);
		} else {
			launchIntent = MagicWindowPlayerActivity.Companion.getLaunchIntent(context, content);
		}

		launchIntent.putExtra("hasWebContent", hasWebContent);

		// For stereo playback on a Daydream headset, the intent goes through
		// DaydreamApi.launchInVr, and the API object is closed right after that one call; every
		// other case uses startActivity.
		if (playStereo) {
			if (VRSEUtil.usingDaydreamHMD(this)) {
				DaydreamApi api = DaydreamApi.create(this);
				api.launchInVr(launchIntent);
				api.close();
			} else {
				startActivity(launchIntent);
			}
		} else {
			startActivity(launchIntent);
		}
		finish();
	}

	/**
	 * True only for ContentLocal whose first camera has exactly one audio entry; get(0) throws if
	 * the camera list is empty.
	 */
	private boolean isTBE(Content content) {
		boolean result = false;
		if (isLocalContent(content)) {
			result = ((ContentLocal) content).getCameras().get(0).getAudioArray().length
					== 1;
		}
		return result;
	}

	private boolean isLocalContent(Content localContent) {
		return localContent instanceof ContentLocal;
	}

	/**
	 * Falls back to false when AdventManager has no details for the content id.
	 */
	private boolean isEncrypted(Content content) {
		boolean result = false;
		AdventDetails details = AdventManager.getInstance().getAdventDetails(content.getId());
		if (details != null) {
			result = details.encrypted;
		}
		return result;
	}

	private boolean isContentLink(Content content) {
		return content instanceof WithinContentLinkV1;
	}

	/**
	 * Both buttons are disabled before anything launches, so a quick second tap cannot start
	 * another player.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.selectExperienceBtnYes:
			disableButtons();

			startPlayActivity(this, content, true);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();

			break;
		case R.id.selectExperienceBtnNo:
			disableButtons();

			if (getIntent().hasExtra(KEY_FEATURE_BG)) {
				startPlayActivity(
						SelectExperienceActivity.this,
						content,
						false,
						getIntent().getIntExtra(
								KEY_FEATURE_BG,
								R.drawable.bg_90));
			} else {
				startPlayActivity(SelectExperienceActivity.this, content, false);
			}
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// In Daydream mode, back is left to GvrActivity's own handling; otherwise the activity
		// just finishes.
		if (daydream) {
			super.onBackPressed();
		} else {
			finish();
		}
	}

	public void disableButtons() {
		findViewById(R.id.selectExperienceBtnYes).setEnabled(false);
		findViewById(R.id.selectExperienceBtnNo).setEnabled(false);
	}

	/**
	 * Makes the window crossfade instead of rotating when the screen orientation changes.
	 */
	private void setRotationAnimation() {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
		win.setAttributes(winParams);
	}

	/**
	 * EventBus calls this method on the main thread because of its name. It ignores events for
	 * other content, deletes the downloaded copy only when the content is local, and then returns
	 * to SelectContentActivity.
	 */
	public void onEventMainThread(SelfDestructEvent event) {
		Log.d("onEvent", "SelfDestructEvent");
		if (event.contentId == content.getId()) {
			if (WithinContentLoader.getInstance().isLocal((content.getId()))) {
				SelfDestructService.deleteContent(content.getId());
			}
			startActivity(new Intent(this, SelectContentActivity.class));
			finish();
		}
	}
}
