/*
 * Shows a splash screen: a Daydream version with fonted text and VR and mobile buttons when a
 * Daydream headset is in use, otherwise a plain notice. Each resume runs an app update check and
 * rebuilds the layout. Both button handlers save that the splash has been seen, open
 * SelectContentActivity and finish; launchDaydream also stores a flag to launch VR after
 * permissions and sends an analytics event.
 */
package com.altalin.vrsecardboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.altalin.contentdownloadplugin.managers.StoreManager;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.util.FontUtil;
import com.altalin.vrsecardboard.util.VRSEUtil;

import java.util.HashMap;

public class SplashActivity extends AppCompatActivity {

	/**
	 * StoreManager keys; the button handlers only ever write false to the two splash keys and true
	 * to the launch-VR key.
	 */
	private static final String KEY_SHOW_DAYDREAM_SPLASH = "show_daydream_splash";
	private static final String KEY_LAUNCH_VR_AFTER_PERMISSIONS = "launch_vr_after_permissions";
	private static final String KEY_SHOW_SPLASH = "show_splash";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		//Check for updates to this app.
		AppVersionChecker.INSTANCE.runUpdateCheck(this);

		// The layout is set here instead of in onCreate, so every resume inflates it again and
		// applies the fonts again.
		showSplash();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the runUpdateCheck call in onResume.
		AppVersionChecker.INSTANCE.onPause();
	}

	public void showSplash() {
		if (VRSEUtil.usingDaydreamHMD(this)) {
			setContentView(R.layout.daydream_splash);

			FontUtil.applyFont(getAssets(), FontUtil.Font.DEFAULT,
					(TextView) findViewById(R.id.daydream_splash_text_1),
					(TextView) findViewById(R.id.daydream_splash_text_2));
			FontUtil.applyFont(getAssets(), FontUtil.Font.BOLD,
					(TextView) findViewById(R.id.daydream_vr_button),
					(TextView) findViewById(R.id.daydream_mobile_button));
		} else {
			setContentView(R.layout.vrse_is_now_within);
		}
	}

	public void closeSplashScreen(View view) {
		StoreManager.putBoolean(this, KEY_SHOW_DAYDREAM_SPLASH, false);
		StoreManager.putBoolean(this, KEY_SHOW_SPLASH, false);

		startActivity(new Intent(this, SelectContentActivity.class));
		finish();
	}

	public void launchDaydream(View view) {
		StoreManager.putBoolean(this, KEY_LAUNCH_VR_AFTER_PERMISSIONS, true);
		StoreManager.putBoolean(this, KEY_SHOW_DAYDREAM_SPLASH, false);
		StoreManager.putBoolean(this, KEY_SHOW_SPLASH, false);

		VRSEApplication.getInstance().getTracker()
				.AppEvent("launchDaydreamFromSplash", new HashMap<>());

		startActivity(new Intent(this, SelectContentActivity.class));
		finish();
	}
}
