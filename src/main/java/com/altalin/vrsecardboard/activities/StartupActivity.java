/*
 * Decides analytics consent at startup and then forwards to the content list. If no consent choice
 * has been stored yet, GDPRUtil checks EU membership in the background. Its callbacks move back to
 * the UI thread, where EU users get a consent dialog whose buttons save the choice and continue,
 * while non-EU users and check errors continue straight away. finalizeStartup sends the open
 * events once per process, copies the notification-origin extra, and when the intent carries data,
 * resolves observer deep-link data to open a Daydream activity, a web player tab, or the content
 * list.
 */
package com.altalin.vrsecardboard.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.models.ObserverLaunchData;
import com.altalin.contentdownloadplugin.utils.ObserverLaunchUtil;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.util.AppReviewUtil;

import java.util.concurrent.atomic.AtomicBoolean;

import within.android.gdprutil.GDPRResultsListener;
import within.android.gdprutil.GDPRUtil;
import within.android.siren.SirenApi;

public class StartupActivity extends AppCompatActivity implements GDPRResultsListener {

	/**
	 * Static, so it lives as long as the process; getAndSet lets only the first finalizeStartup
	 * call send the authenticate and open events and count the app open.
	 */
	public static final AtomicBoolean hasHit = new AtomicBoolean(false);
	SELogUtil log = new SELogUtil(StartupActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log.d("onCreate");

		//If no consent option has been chosen yet, have the SDK check whether the user is
		//in the EU.  Otherwise continue straight on.
		if (!GDPRUtil.Companion.hasPreviouslyChosenConsentOption(this)) {
			GDPRUtil.Companion.checkForEU(this, true, this);
		} else {
			finalizeStartup();
		}
	}

	@Override
	public void onCheckComplete(boolean inEu) {
		runOnUiThread(() -> {
			// The EU check can finish after the activity has started finishing; returning early
			// means no dialog is shown and no second launch happens.
			if (isFinishing()) {
				return;
			}

			if (inEu) { //Open the analytics dialog, then launch content depending on result.
				//If we are in the EU, we need to disable analytics until we know for sure
				//that the user wishes to use it.
				VRSEApplication.getInstance().enableTracking(true);
				VRSEApplication.getInstance().getTracker().setOptOut(true);

				//Ask for user opt-in.
				runUserConsentDialog();
			} else {
				//Not in the EU
				GDPRUtil.Companion.setValidatedNotInEU(this);
				VRSEApplication.getInstance().enableTracking(false);
				finalizeStartup();
			}
		});
	}

	private void runUserConsentDialog() {
		//disable analytics during opt-in.  If the dialog is somehow dismissed before either
		//button has been tapped, analytics gets disabled.
		VRSEApplication.getInstance().getTracker().setOptOut(true);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		//prevent user from just tapping back
		builder.setCancelable(false);

		final Context context = getApplicationContext();
		// Both button lambdas use the application context, so saving the consent choice does not
		// depend on the dialog's activity.
		builder.setTitle(context.getString(R.string.analytics_consent_title))
				.setMessage(R.string.user_analytics_consent)
				.setPositiveButton(R.string.yes, (dialog, which) -> {
					OptIntoAnalytics(context);
				})
				.setNegativeButton(R.string.no, (dialog, which) -> {
					OptOutOfAnalytics(context);
				});

		AlertDialog dialog = builder.create();
		dialog.show();

		//ensure that the message on this dialog is clickable
		TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
		if (null != messageText) {
			messageText.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	private void OptOutOfAnalytics(Context context) {
		setOptInPreference(context, false);
		finalizeStartup();
	}

	private void OptIntoAnalytics(Context context) {
		setOptInPreference(context, true);
		finalizeStartup();
	}

	private void setOptInPreference(Context context, boolean isOptIn) {
		// The tracker opt-out is set to the opposite of the choice, then the choice is saved
		// through GDPRUtil and registered as "allow" or "deny".
		VRSEApplication.getInstance().getTracker().setOptOut(!isOptIn);
		GDPRUtil.Companion.setUserConsented(context, isOptIn);
		SirenApi.Companion.RegisterProperty("userConsentResponse", isOptIn ? "allow" : "deny");
	}

	@Override
	public void onError() {
		runOnUiThread(() -> {
			finalizeStartup();
		});
	}

	private void finalizeStartup() {
		if (!hasHit.getAndSet(true)) {
			VRSEApplication.getInstance().getTracker().Authenticate(null);
			VRSEApplication.getInstance().getTracker().SendOpenEvents();
			AppReviewUtil.Companion.with(this).incrementAppOpenCount(); //for app review
		}

		Intent intent = SelectContentActivity.createLaunchIntent(this);
		// NEW_TASK with CLEAR_TOP puts the content list at the top of its task and clears any
		// activities above an existing copy of it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (getIntent().hasExtra(ContentDetailActivity.EXTRA_CLICK_ORIGIN_NOTIFICATION)) {
			intent.putExtra(ContentDetailActivity.EXTRA_CLICK_ORIGIN_NOTIFICATION,
					getIntent().getBooleanExtra(
							ContentDetailActivity.EXTRA_CLICK_ORIGIN_NOTIFICATION, false));
		}

		//might have data to process
		if (getIntent().getData() != null) {
			// Launch data, such as a deep link, has to be resolved asynchronously before anything
			// starts.
			launchSelectContentWithObserver(intent);
		} else {
			launchSelectContent(intent);
		}
	}

	private void launchSelectContent(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.still, R.anim.still);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setExitTransition(null);
		}
		finish();
	}

	private void launchSelectContentWithObserver(final Intent intent) {
		// A Daydream result opens DaydreamCompatActivity with a watch URL built from the id. A
		// web-only result opens the web player. Any other success, including null data, or a
		// failure opens the content list, with the observer data attached when there is any.
		ObserverLaunchUtil.getObserverDataAsync(getIntent(), new ObserverLaunchUtil.Callback() {
			@Override
			public void onSuccess(ObserverLaunchData data) {
				if (data != null) {
					if (data.isDaydream) {
						String url = "http://vrapp.example/watch/daydream/id/" + data.id;
						launchDaydreamCompatActivity(url);
						return;
					} else {
						intent.putExtra("deeplink_observer_data", data);
					}
				}

				launchSelectContent(intent);
			}

			@Override
			public void onWebOnly(ObserverLaunchData data) {
				launchChromeTab(intent, data.id);
			}

			@Override
			public void onFailed() {
				launchSelectContent(intent);
			}
		});

	}

	private void launchDaydreamCompatActivity(String url) {
		startActivity(DaydreamCompatActivity.getLauncherIntent(StartupActivity.this, url));
		finish();
	}

	private void launchChromeTab(Intent intent, int id) {
		// Deep links are turned off while the content list and then the custom tab are started,
		// and turned back on afterwards. The list is started with a loading-splash flag before the
		// tab opens the embed URL for the id.
		VRSEApplication.getInstance().setDeeplinkEnabled(false);
		String url = "https://player.vrapp.example/embed/?id=" + id;
		Uri uri = Uri.parse(url);
		CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
				.setToolbarColor(ContextCompat.getColor(this, R.color.category_purple_header))
				.build();
		intent.putExtra("show_loading_splash", true); //add flag to show loading splash
		startActivity(intent);
		customTabsIntent.launchUrl(this, uri);
		VRSEApplication.getInstance().setDeeplinkEnabled(true);
		finish();
	}

}
