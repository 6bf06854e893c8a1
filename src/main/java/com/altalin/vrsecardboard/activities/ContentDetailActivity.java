/*
 * Shows the detail page for one piece of content, chosen by an integer id from the launch intent,
 * and hands off to SelectExperienceActivity to play it either streamed or from a local copy.
 * onCreate reads the id, possibly rewriting the intent from observer launch data, and slides the
 * page up into view. onResume registers with the EventBus and with WithinContentLoader, then
 * passes the best available ContentObject to updatePage. updatePage fills the views through
 * displayContent and the thumbnail loaders. The fields mContentId, content, loadedImageId and
 * sirenProperties are shared across these paths, and onPause undoes the listener and EventBus
 * registrations.
 */
package com.altalin.vrsecardboard.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.altalin.NetworkChangeEvent;
import com.altalin.NetworkListeningInterface;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.ContentDownloader;
import com.altalin.contentdownloadplugin.DownloadService;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.events.DownloadSuccessEvent;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.contentdownloadplugin.models.DownloadItem;
import com.altalin.contentdownloadplugin.models.ObserverLaunchData;
import com.altalin.contentdownloadplugin.models.within.Camera;
import com.altalin.contentdownloadplugin.models.within.Content;
import com.altalin.contentdownloadplugin.models.within.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.ContentObject;
import com.altalin.contentdownloadplugin.models.within.ImageType;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Audio;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Image;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Resolution;
import com.altalin.contentdownloadplugin.utils.ContentDateUtil;
import com.altalin.contentdownloadplugin.utils.ContentUtil;
import com.altalin.contentdownloadplugin.utils.ObserverLaunchUtil;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.events.ContentReleasedEvent;
import com.altalin.vrsecardboard.events.SelfDestructEvent;
import com.altalin.vrsecardboard.events.StreamingAudioReadyEvent;
import com.altalin.vrsecardboard.managers.ReleaseManager;
import com.altalin.vrsecardboard.services.SelfDestructService;
import com.altalin.vrsecardboard.ui.DetailButtonsView;
import com.altalin.vrsecardboard.ui.PanoramicImageView;
import com.altalin.vrsecardboard.util.AppReviewUtil;
import com.altalin.vrsecardboard.util.ExtensionsKt;
import com.altalin.vrsecardboard.util.FontUtil;
import com.altalin.vrsecardboard.util.GestureTransitionRunnable;
import com.altalin.vrsecardboard.util.SirenUtil;
import com.altalin.vrsecardboard.util.VRSEUtil;
import com.altalin.vrsecardboard.util.ViewUtil;
import com.altalin.vrsecardboard.util.WebContentValidator;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import within.android.siren.SirenApi;

/**
 * Receives back, header and share clicks, content updates from the loader, download, delete and
 * experience callbacks from DetailButtonsView, the web content validation result, and the end of a
 * gesture transition.
 */
public class ContentDetailActivity extends AppCompatActivity implements View.OnClickListener,
        WithinContentLoader.CallbackContentObject, DetailButtonsView.Listener, WebContentValidator.Listener, GestureTransitionRunnable.Listener {

    /**
     * Request code for SelectExperienceActivity. onActivityResult calls shareContent when that
     * activity returns RESULT_OK with this code.
     */
    static final int SHARE_CONTENT_REQUEST = 1;
    private static SELogUtil log = new SELogUtil(ContentDetailActivity.class.getSimpleName());
    /**
     * Intent extra holding the int content id. onCreate reads it with a default of -1.
     */
    private static String EXTRA_CONTENT="contentId";
    /**
     * The three click-origin keys are boolean extras. maybeLogClickEvent reads them and removes
     * each one after logging it, so an origin is reported only once per intent.
     */
    public static String EXTRA_CLICK_ORIGIN_LIST="clickedFromList";
    public static String EXTRA_CLICK_ORIGIN_NOTIFICATION="clickedFromNotification";
    public static String EXTRA_CLICK_ORIGIN_DEEPLINK="clickedFromDeeplink";
    /**
     * Carries the content id to SelectContentActivity when handleNoContentMaybeReloadWithDeeplink
     * redirects there.
     */
    static String EXTRA_NOTIFICATION_LAUNCH_ID = "ExtraNotificationLaunchId";
    /**
     * Written into the intent from the observer launch data's raw URL in onCreate.
     */
    private static String EXTRA_URL="contentURL";

    /**
     * The object currently displayed. It is null until the first updatePage, and only updatePage
     * replaces it, when a different instance arrives.
     */
    private ContentObject content;
    /**
     * Key used for the loader listener, the download service, the web validator and notification
     * dismissal. It is -1 when the launch intent has no id, and handleNotificationIntent can
     * rebind it to a notification's id.
     */
    int mContentId;
    /**
     * Set when the launch came from observer data, or when a notification arrived before
     * SelectContentActivity was hit. In onCreate it becomes the deeplink-origin extra.
     */
    private boolean mObserverLaunch;
    private DetailButtonsView mDetailButtonsView;
    PanoramicImageView panoramicImageView;
    /**
     * The tracker is fetched from the application when the activity is constructed.
     */
    SirenApi tracker = VRSEApplication.getInstance().getTracker();
    /**
     * Base tracking properties. updatePage rebuilds them with the content's fields. Most events
     * send a copy with extra keys added, so the base map keeps only the shared keys.
     */
    private HashMap<String, String> sirenProperties = new HashMap<String, String>();
    /**
     * True when the content has online info. displayContent passes its inverse to
     * DetailButtonsView as the local flag. setupContentLocal forces it to false.
     */
    private boolean isContentLink;
    /**
     * Result of WebContentValidator. It is forwarded to SelectExperienceActivity as the
     * "hasWebContent" extra.
     */
    private boolean hasWebContent;
    private GestureTransitionRunnable mGestureTransitionRunnable;
    /**
     * Id of the content whose image finished loading, or -1 for none. When a new object with the
     * same id arrives, the loaders skip reloading. For example, once content 42's image succeeds
     * this is 42, and a later refresh of content 42 just hides the spinner.
     */
    private int loadedImageId = -1;

    private boolean animationIdle = true;
    private boolean waitingForAnimation;

    /**
     * Only the id extra is put into the intent.
     */
    public static Intent getContentIntent(Context context, int contentId, boolean isExternalLaunchForDeeplink) {
        Intent i = new Intent(context, ContentDetailActivity.class);
        i.putExtra(EXTRA_CONTENT, contentId);
        return i;
    }

    /**
     * Adds a data URI ending with the content id. The id still also travels in the EXTRA_CONTENT
     * extra.
     */
    public static Intent getDeeplinkIntent(Context context, int contentId) {
        Intent i = getContentIntent(context, contentId, false);
        i.setData(Uri.parse("http://www.vr-films.example/watch/id/" + contentId));
        return i;
    }

    /**
     * Puts the id under ContentDownloader.EXTRA_NOTIFICATION, which onCreate or onNewIntent hand
     * to handleNotificationIntent. NEW_TASK lets it start from outside an activity, and CLEAR_TOP
     * removes activities stacked above an existing instance.
     */
    public static Intent getNotificationIntent(Context context, int contentId) {
        Intent i = getNotificationIntent(context);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(ContentDownloader.EXTRA_NOTIFICATION, contentId);
        return i;
    }

    /**
     * Plain explicit intent with no extras.
     */
    public static Intent getNotificationIntent(Context context) {
        return new Intent(context, ContentDetailActivity.class);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        log.d("onCreate");
        super.onCreate(savedInstanceState);
        // Portrait is requested on every API level except 26.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // A recreated instance finishes at once instead of restoring state, so the page is only
        // shown from a fresh launch.
        if(savedInstanceState!=null){
            finish();
            return;
        }
        setContentView(R.layout.activity_content_detail);
        panoramicImageView = (PanoramicImageView) findViewById(R.id.detailImageHolder);
        panoramicImageView.initialize();
        mDetailButtonsView = (DetailButtonsView) findViewById(R.id.detailbuttonsView);
        final View contentFrame = (findViewById(R.id.content_frame));
        // Starts the frame one screen height below its place so the pre-draw animation further
        // down can slide it up.
        contentFrame.setTranslationY((float) getResources().getDisplayMetrics().heightPixels);

        // On API 21 and above the layout draws behind a transparent status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // The back button gets its listener only after 500 ms, so taps before then do nothing. The
        // runnable is posted on the activity's handler, which onDestroy clears.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.contentDetailBtnBack).setOnClickListener(ContentDetailActivity.this);
            }
        }, 500);
        findViewById(R.id.contentDetailBtnShare).setOnClickListener(this);
        clearInterface();

        // When observer launch data is present, its URL and id are written into the intent so the
        // id read below comes from it, and the launch is treated as a deeplink.
        ObserverLaunchData data = ObserverLaunchUtil.getObserverData(getIntent());
        if (data != null) {
            getIntent().putExtra(EXTRA_URL, data.rawUrl);
            getIntent().putExtra(EXTRA_CONTENT, data.id);
            mObserverLaunch = true;
        }

        mContentId = getIntent().getIntExtra(EXTRA_CONTENT, -1);
        log.d("onCreate", String.valueOf(mContentId), (mObserverLaunch ? "is deeplink" : "is not deeplink"));
        // The deeplink-origin flag is not written when the intent already marks a notification
        // click. maybeLogClickEvent checks the notification origin before the deeplink origin
        // anyway.
        if (!getIntent().getBooleanExtra(EXTRA_CLICK_ORIGIN_NOTIFICATION, false)) {
            getIntent().putExtra(EXTRA_CLICK_ORIGIN_DEEPLINK, mObserverLaunch);
        }
        FontUtil.applyFont(getAssets(), FontUtil.Font.DEFAULT, (TextView) findViewById(R.id.contentDetailTitle),
                (TextView) findViewById(R.id.contentDetailDescription),
                (TextView) findViewById(R.id.contentDetailBtnShare),
                (TextView) findViewById(R.id.contentDetailRating),
                (TextView) findViewById(R.id.contentDetailDuration),
                (TextView) findViewById(R.id.contentDetailDate),
                (TextView) findViewById(R.id.contentDetailAuthor)
        );
        ExtensionsKt.enableRippleEffect(findViewById(R.id.contentDetailBtnBack), true, true);
        ExtensionsKt.enableRippleEffect(findViewById(R.id.contentDetailBtnShare), true, true);
        ExtensionsKt.enableRippleEffect(findViewById(R.id.btn_settings), true, true);
        //in case this is already running, need to check this state.
        if (getIntent().hasExtra(ContentDownloader.EXTRA_NOTIFICATION)) {
            // This may start SelectContentActivity and finish this activity before the rest of
            // setup is used.
            handleNotificationIntent(getIntent());
        }

        contentFrame.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    public boolean onPreDraw() {
                        // The listener removes itself so the slide-in runs only before the first
                        // draw. Returning true lets that frame draw.
                        contentFrame.getViewTreeObserver().removeOnPreDrawListener(
                                this);
                        // Slides the frame from one screen height down to 0 over 700 ms, after a
                        // 100 ms delay.
                        contentFrame.animate().translationY(0).setInterpolator(new FastOutSlowInInterpolator()).setStartDelay(100).setDuration(700);
                        return true;
                    }
                });

        // Watches the root content view. When its transition completes it calls onTransitionEnd.
        mGestureTransitionRunnable = new GestureTransitionRunnable(findViewById(android.R.id.content));
        mGestureTransitionRunnable.setListener(this);

        // Default properties used until updatePage knows the content and adds its fields.
        sirenProperties = VRSEApplication.getInstance().getDefaultTrackerProperties(false);
        sirenProperties.put("activityName", getClass().getName());

        if (VRSEUtil.isTablet()) {
            scaleInfoContainer();
        }
    }

    /**
     * On tablets, shrinks the info container once so the settings button fits. The button's bottom
     * is its height plus its on-screen y. The safe area is twice the second value from ViewUtil's
     * display size. When the bottom is beyond the safe area, both axes are scaled by safe /
     * (bottom × 1.1). For example, a second value of 1000 gives a safe area of 2000. A bottom of
     * 2500 is beyond it, so the scale is 2000 / 2750 ≈ 0.727.
     */
    private void scaleInfoContainer(){
        final View mContentDetailInfoContainer = findViewById(R.id.contentDetailInfoContainer);

        mContentDetailInfoContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The listener removes itself so the check and scaling happen on the first layout
                // change only.
                v.removeOnLayoutChangeListener(this);

                View enterSettingsButton = mDetailButtonsView.findViewById(R.id.btn_settings);
                int heightOfSettingsButton = enterSettingsButton.getHeight() + ExtensionsKt.getLocationOnScreen(enterSettingsButton).y;

                int [] displaySize = ViewUtil.INSTANCE.getDisplaySize(ContentDetailActivity.this);
                int buttonSafeArea = displaySize[1] * 2;
                boolean isScaleNeeded = heightOfSettingsButton > buttonSafeArea;


                if (isScaleNeeded) {
                    float scaleY = buttonSafeArea / (heightOfSettingsButton * 1.1f);

                    mContentDetailInfoContainer.setScaleX(scaleY);
                    mContentDetailInfoContainer.setScaleY(scaleY);
                    mContentDetailInfoContainer.invalidate();
                    mContentDetailInfoContainer.requestLayout();
                }
            }
        });
    }

    /**
     * Runs on the main thread. A streaming download posts StreamingAudioReadyEvent, which this
     * activity also receives to switch the buttons to DETECT_VIEWING_OPTIONS_OR_LAUNCH. In every
     * case the buttons are marked as download finished.
     */
    public void onEventMainThread(DownloadSuccessEvent event) {
        log.d("ContentDetailActivity", "DownloadSuccessEvent");
        if (event.isStreaming) {
            EventBus.getDefault().post(new StreamingAudioReadyEvent());
        }
        mDetailButtonsView.setDownloadFinished(true);
    }

    /**
     * Declared as onEvent, so EventBus delivers it on the posting thread. It acts only when the
     * released link's id matches the shown content and ReleaseManager reports it released. It then
     * hides the timer, message and info views and reruns setupContent.
     */
    public void onEvent(ContentReleasedEvent event) {
        log.d("onEvent", "ContentReleasedEvent : " + event.contentLink.getId());
        if (content != null && event.contentLink.getId() == content.getId()) {
            if (ReleaseManager.isReleased(event.contentLink)) {
                findViewById(R.id.timerView).setVisibility(View.GONE);
                findViewById(R.id.messageText).setVisibility(View.GONE);
                findViewById(R.id.infoText).setVisibility(View.GONE);
                setupContent();
            }
        }
    }


    boolean networkDisconnected = false;
    /**
     * When connectivity returns, the app version check runs again.
     */
    public void onEventMainThread(NetworkChangeEvent event) {
        if(event.isConnected){
            AppVersionChecker.INSTANCE.runUpdateCheck(this);
            networkDisconnected = false;
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        log.d("onMenuOpened ");
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNotificationIntent(intent);
    }

    @Override
    public void onBackPressed() {
        if (mDetailButtonsView.getSettingsOpen()) {
            mDetailButtonsView.closeSettings();
            return;
        }
        final View contentFrame = (findViewById(R.id.content_frame));
        cancelAudioDownload();
        contentFrame.animate().translationY((float) getResources().getDisplayMetrics().heightPixels).setInterpolator(new FastOutSlowInInterpolator()).setStartDelay(0).setDuration(700).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                exitToSelectContentActivity();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Calls the superclass back handling directly, which skips the slide-out in the override. On
     * API 24 and above, or 19 and below, it uses a fade transition. Any exception thrown here is
     * swallowed.
     */
    private void exitToSelectContentActivity() {
        try {
            super.onBackPressed();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SHARE_CONTENT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                shareContent();
            }
        }
    }

    /**
     * Handles the id carried under ContentDownloader.EXTRA_NOTIFICATION, with -1 when it is
     * missing. SelectContentActivity.hasHit is a static flag. While it is false, this may redirect
     * to SelectContentActivity or finish. The intent is then marked as a notification click, and a
     * different id clears the texts and rebinds mContentId.
     */
    private void handleNotificationIntent(Intent intent) {
        int notId = intent.getIntExtra(ContentDownloader.EXTRA_NOTIFICATION, -1);
        if (!SelectContentActivity.hasHit.get()) {
            mObserverLaunch = true;
            handleNoContentMaybeReloadWithDeeplink(notId);
        }
        getIntent().putExtra(EXTRA_CLICK_ORIGIN_NOTIFICATION, true);
        if (mContentId != notId) {
            clearInterface();
            mContentId = notId;
        }
        // If the shown content already matches, the system notification whose id equals the
        // content id is cancelled. Otherwise the buttons view is told to tear down.
        if (content != null && content.getId() == notId) {
            dismissNotification(notId);
        } else {
            if (mDetailButtonsView != null) {
                mDetailButtonsView.onDestroy();
            }
        }
    }

    /**
     * Redirects to SelectContentActivity when the loader reports the id as a link, or when the
     * current intent carries a notification extra. The redirect passes the id and the
     * notification-origin flag, uses NEW_TASK and CLEAR_TOP, and finishes this page. Otherwise
     * handleNoContent shows a toast and finishes.
     */
    private void handleNoContentMaybeReloadWithDeeplink(int id) {
        if (WithinContentLoader.getInstance().isLink(id)||getIntent().hasExtra(ContentDownloader.EXTRA_NOTIFICATION)) {
            Intent intent = new Intent(this, SelectContentActivity.class);
            intent.putExtra(EXTRA_NOTIFICATION_LAUNCH_ID, id);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(EXTRA_CLICK_ORIGIN_NOTIFICATION, true);
            startActivity(intent);
            finish();
            return;
        }else{
            handleNoContent();
        }
    }

    /**
     * Empties only the title, author and description. Visibility of the other detail fields is
     * left as it was.
     */
    private void clearInterface() {
        ((TextView) findViewById(R.id.contentDetailTitle)).setText("");
        ((TextView) findViewById(R.id.contentDetailAuthor)).setText("");
        ((TextView) findViewById(R.id.contentDetailDescription)).setText("");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppVersionChecker.INSTANCE.onPause();
        if (panoramicImageView != null) {
            panoramicImageView.onPause();
        }

        WithinContentLoader.getInstance().removeListener(mContentId, this);
        EventBus.getDefault().unregister(this);

        if (mDetailButtonsView != null) {
            mDetailButtonsView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppReviewUtil util = AppReviewUtil.Companion.with(this);
        if (util.canRequestFeedback()) {
            util.askForRating();
        }
        // Restores the alpha that onExperienceSelected faded to 0 before launching the player.
        showDetailViews();

        AppVersionChecker.INSTANCE.runUpdateCheck(this);
        if (panoramicImageView != null) {
            panoramicImageView.onResume();
        }
        // The check is needed because greenrobot EventBus throws when a subscriber is registered
        // twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        WithinContentLoader.getInstance().addListener(mContentId, this);
        ContentObject content = WithinContentLoader.getInstance().getContent(mContentId);
        // With neither a cached nor a held object, the page redirects or closes. Otherwise the
        // loader's object is preferred, and updatePage ignores it if it is the same instance
        // already shown.
        if ((content == null)&&(this.content == null)) {
            handleNoContentMaybeReloadWithDeeplink(mContentId);
        } else {
            updatePage(content != null ? content : this.content);
        }
        // When returning from the player, a launching state is mapped back to DOWNLOADED or
        // NOT_DOWNLOADED so the buttons offer the right action again.
        if (mDetailButtonsView != null) {
            if (mDetailButtonsView.getState() == DetailButtonsView.STATE.LAUNCHING_LOCAL) {
                mDetailButtonsView.setState(DetailButtonsView.STATE.DOWNLOADED);
            }
            if (mDetailButtonsView.getState() == DetailButtonsView.STATE.LAUNCHING_STREAMING) {
                mDetailButtonsView.setState(DetailButtonsView.STATE.NOT_DOWNLOADED);
            }
            mDetailButtonsView.onResume();
        }

        mGestureTransitionRunnable.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (panoramicImageView != null) {
            panoramicImageView.destroy();
        }
        WebContentValidator.cancel(mContentId);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mDetailButtonsView != null) {
            mDetailButtonsView.onDestroy();
        }
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Path for downloaded content. Validation starts first, the link flag is forced false so the
     * buttons receive local as true, and no placeholder is loaded before the thumbnail.
     */
    private void setupContentLocal() {
        WebContentValidator.validate(this, content.getId(), content.getShortName());
        this.isContentLink = false;
        log.d("setupContentLocal");
        displayContent(content);
        loadDetailThumbnail();
    }

    @Override
    public void onUpdate(final ContentObject object) {
        handler.post(() -> updatePage(object));
    }

    /**
     * A null object closes the page. The check uses instance identity, so only a new object
     * rebuilds the page, even when it has the same id. A rebuild refreshes tracking properties,
     * logs the click origin once, and rewires the buttons. It then shows the spinner and sets up
     * as online content when nothing is downloaded, or sets up as local content otherwise.
     */
    public void updatePage(ContentObject object){
        if(object == null){
            handleNoContent();
        }else if (object != this.content){
            this.content = object;
            sirenProperties = VRSEApplication.getInstance().getDefaultTrackerProperties(false);
            // The cast requires the shown object to be a Content.
            SirenUtil.injectContentToProperties(sirenProperties, (Content) content);
            sirenProperties.put("activityName", getClass().getName());
            maybeLogClickEvent();
            mDetailButtonsView.setListener(this);
            mDetailButtonsView.setDownloadFinished(false);
            clearInterface();
            if (content.getDownloadedInfo() == null) {
                findViewById(R.id.loadingProgress).setVisibility(View.VISIBLE);
                setupContent();
            } else {
                setupContentLocal();
            }
        }
    }

    /**
     * Origins are checked in this order: list, notification, deeplink. Only the first one that is
     * set is logged as AppClick, with an "origin" key, and its extra is removed. Only the list
     * path replaces a missing contentStrId with "sideloaded" and also logs a pending search query.
     */
    private void maybeLogClickEvent(){
        // if we were clicked from the list, log the event
        if (getIntent().hasExtra(ContentDetailActivity.EXTRA_CLICK_ORIGIN_LIST) &&
                getIntent().getBooleanExtra(ContentDetailActivity.EXTRA_CLICK_ORIGIN_LIST, false)) {

            HashMap<String, String> properties = new HashMap<>(sirenProperties);
            properties.put("origin", "contentList");
            String contentStrId = sirenProperties.get("contentStrId");
            if (contentStrId == null) {
                // no content id, treat as sideloaded
                contentStrId = "sideloaded";
            }

            tracker.AppClick(contentStrId, properties);
            getIntent().removeExtra(ContentDetailActivity.EXTRA_CLICK_ORIGIN_LIST);

            // if we were clicked from search, log the event
            if (getIntent().hasExtra("searchQuery")) {
                tracker.AppSearch(getIntent().getStringExtra("searchQuery"), sirenProperties);
                getIntent().removeExtra("searchQuery");
            }
        } else if (getIntent().hasExtra(ContentDetailActivity.EXTRA_CLICK_ORIGIN_NOTIFICATION) &&
                getIntent().getBooleanExtra(ContentDetailActivity.EXTRA_CLICK_ORIGIN_NOTIFICATION, false)) {

            HashMap<String, String> properties = new HashMap<>(sirenProperties);
            properties.put("origin", "notification");
            tracker.AppClick(sirenProperties.get("contentStrId"),properties);
            getIntent().removeExtra(ContentDetailActivity.EXTRA_CLICK_ORIGIN_NOTIFICATION);
        } else if (getIntent().hasExtra(EXTRA_CLICK_ORIGIN_DEEPLINK) && getIntent().getBooleanExtra(ContentDetailActivity.EXTRA_CLICK_ORIGIN_DEEPLINK, false)) {
            HashMap<String, String> properties = new HashMap<>(sirenProperties);
            properties.put("origin", "deeplink");
            tracker.AppClick(sirenProperties.get("contentStrId"), properties);
            getIntent().removeExtra(ContentDetailActivity.EXTRA_CLICK_ORIGIN_DEEPLINK);
        }
    }

    @Override
    public void OnWebContentValidated(boolean hasWebContent) {
        this.hasWebContent = hasWebContent;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int visibility = ContentDetailActivity.this.hasWebContent ? View.VISIBLE : View.GONE;
                findViewById(R.id.contentDetailBtnShare).setVisibility(visibility);
                if (ContentDetailActivity.this.content.getShortName() == null) {
                    findViewById(R.id.contentDetailBtnShare).setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Delegates to Content.getImageData with null as the second argument.
     */
    public Image getImageData(Content content, ImageType type) {
        return content.getImageData(type, null);
    }


    /**
     * Setup for content with no downloaded info. The link flag follows the presence of online
     * info. The placeholder is prepared before the 360 thumbnail loads, and web validation starts
     * last.
     */
    private void setupContent() {
        this.isContentLink = content.getOnlineInfo() != null;
        displayContent(content);
        prepareThumbnailPlaceholder();
        loadDetailThumbnail();
        WebContentValidator.validate(this, content.getId(), content.getShortName());
    }

    /**
     * If this content's image already loaded, only the spinner is hidden. Otherwise loadedImageId
     * is reset and the placeholder drawable is shown.
     */
    private void prepareThumbnailPlaceholder() {
        if (loadedImageId == content.getId()) {
            this.findViewById(R.id.loadingProgress).setVisibility(View.GONE);
            return;
        }
        loadedImageId = -1;
        panoramicImageView.loadPlaceholder(R.drawable.placeholder);
    }

    /**
     * Tries the static 360 image, but only when the preview preference allows it, defaulting to
     * true. Its resolution comes from the image, or falls back to the resolution resolved from
     * "wp-thumbnail-array". Success hides the spinner and records the id. A missing image, a
     * missing URL or a load error switches to loadFallbackDetails.
     */
    private void loadDetailThumbnail() {
        if (loadedImageId == content.getId()) {
            this.findViewById(R.id.loadingProgress).setVisibility(View.GONE);
            return;
        }
        boolean contentPreviewAllowed = ContentManager.getContentPreviewAllowedPref(this, true);
        Image image = contentPreviewAllowed ? getImageData((Content) content, ImageType.STATIC_360) : null;
        if (image != null && image.getUrl() != null) {
            Resolution resolution = Resolution.forValue(image.getResolution());
            Pair<Integer,Integer> placeHolderResolution = Resolution.forValue(Image.resolveResolution("wp-thumbnail-array")).getValue();
            final Pair<Integer,Integer> resPair = resolution != null ? resolution.getValue() : placeHolderResolution;
            panoramicImageView.load360Image(
                    image.getUrl(),
                    resPair,
                    () -> {
                        ContentDetailActivity.this.findViewById(R.id.loadingProgress).setVisibility(View.GONE);
                        loadedImageId = content.getId();
                        return false;
                    },
                    e -> {
                        loadFallbackDetails();
                        return false;
                    }
            );
        } else {
            loadFallbackDetails();
        }
    }

    /**
     * Switches to a flat layout. The placeholder image view is shown, the info card's top is
     * attached to its bottom, and the card background becomes fully transparent. The DETAIL image
     * is tried first and the MAIN image next. If both are missing or fail to load, the placeholder
     * is used. The spinner becomes INVISIBLE here rather than GONE.
     */
    private void loadFallbackDetails(){
        findViewById(R.id.placeholderImageView).setVisibility(View.VISIBLE);
        ConstraintSet set = new ConstraintSet();
        ConstraintLayout contentFrame = (ConstraintLayout)findViewById(R.id.content_frame);
        set.clone(contentFrame);
            set.connect(R.id.contentDetailInfoContainer, ConstraintSet.TOP, R.id.placeholderImageView, ConstraintSet.BOTTOM, 0);
        set.applyTo(contentFrame);
        ((CardView)findViewById(R.id.contentDetailInfoContainer)).setCardBackgroundColor(Color.argb(0,0,0,0));

        Image image = getImageData((Content) content, ImageType.DETAIL);
        if (image == null || image.getUrl() == null) {
            image = getImageData((Content) content, ImageType.MAIN);
        }
        if (image != null && image.getUrl() != null) {
            panoramicImageView.load2DImage(
                    image.getUrl(),
                    () -> {
                        findViewById(R.id.loadingProgress).setVisibility(View.INVISIBLE);
                        loadedImageId = content.getId();
                        return false;
                    },
                    e -> {
                        findViewById(R.id.loadingProgress).setVisibility(View.INVISIBLE);
                        prepareThumbnailPlaceholder();
                        return false;
                    }
            );
        } else {
            prepareThumbnailPlaceholder();
            findViewById(R.id.loadingProgress).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The toast appears only when the device has internet and the activity is not destroyed. The
     * exception is created and printed for the log, not thrown. The page closes with a transition
     * on API 21 and above.
     */
    private void handleNoContent(){
        if (NetworkListeningInterface.hasInternet(this)) {
            if (!isDestroyed()) {
                Toast.makeText(this, getString(R.string.unableToLoadOnlineContent), Toast.LENGTH_SHORT).show();
            }
            Exception e = new Exception("Unable to load online content " + mContentId);
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    /**
     * Fills the text fields. The summary is used unless it is null or empty, in which case the
     * description is used. Text that contains a tag such as "<b>" is parsed as HTML with clickable
     * links. Other text is set as plain text and its web URLs are linkified.
     */
    private void displayContent(ContentObject content) {
        ((TextView) findViewById(R.id.contentDetailTitle)).setText(content.getTitle());
        ((TextView) findViewById(R.id.contentDetailAuthor)).setText(content.getAuthor());

        String description = content.getSummary();
        if (description == null || description.isEmpty()){
            description = content.getDescription();
        }

        TextView tv = (TextView)findViewById(R.id.contentDetailDescription);
        if(description != null){
            if (description.matches(".*\\<[^>]+>.*")) {
                if(Build.VERSION.SDK_INT >= 24) tv.setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
                else tv.setText(Html.fromHtml(description));
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                tv.setText(description);
                Linkify.addLinks(tv, Linkify.WEB_URLS);
            }
        } else {
            // With no description the field stays empty from clearInterface, and an AppError is
            // reported.
            VRSEApplication.getInstance().getTracker().AppError("content", "noContentSummary", sirenProperties);
        }


        // The rating view shows only when the first content warning exists and is non-empty.
        if (content.getContentWarnings() != null && content.getContentWarnings().length != 0
                && content.getContentWarnings()[0]!=null&&!content.getContentWarnings()[0].isEmpty()) {
            findViewById(R.id.contentDetailRating).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.contentDetailRating).setVisibility(View.GONE);
        }
        String durationString = content.getDurationAsString();
        // Duration is hidden for null, empty or "0".
        if (durationString != null && durationString.length() > 0 && !durationString.equals("0")) {
            findViewById(R.id.contentDetailDuration).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.contentDetailDuration)).setText(content.getDurationAsString());
        } else {
            findViewById(R.id.contentDetailDuration).setVisibility(View.GONE);
        }
        // Only the year of the release date is shown, formatted with the US locale.
        if (content.getReleaseDate() != null && content.getReleaseDate().length() > 0) {
            Date date = ContentDateUtil.getDateFormatted(content.getReleaseDate());
            SimpleDateFormat format = new SimpleDateFormat("yyyy", Locale.US);
            String datetext = format.format(date);
            ((TextView) findViewById(R.id.contentDetailDate)).setText(datetext);
            findViewById(R.id.contentDetailDate).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.contentDetailDate).setVisibility(View.GONE);
        }
        // File size appears only for content with online info and a non-empty size string.
        if (content.getOnlineInfo() != null) {
            String filesize = content.getOnlineInfo().getFileSize();
            if (filesize != null && !filesize.isEmpty()) {
                ((TextView) findViewById(R.id.contentDetailFilesize)).setText(filesize);
                findViewById(R.id.contentDetailFilesize).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.contentDetailFilesize).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.contentDetailFilesize).setVisibility(View.GONE);
        }
        mDetailButtonsView.setData(content, !isContentLink);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contentDetailBtnBack:
                try {
                    onBackPressed();
                } catch (IllegalStateException e) {
                    log.e(e, "onClick","onBackPressed");
                }
                break;
            case R.id.header:
                Intent intent = new Intent(this, SelectContentActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
            case R.id.contentDetailBtnShare:
                cancelAudioDownload();
                shareContent();
                break;
        }
    }

    @Override
    public void onDownloadClicked(boolean streaming) {
        ContentLocal info = content.getDownloadedInfo();
        if (info != null && info.isUpdateRequired()) {
            HashMap<String, String> properties = new HashMap<>(sirenProperties);
            Camera camera = info.getCameras().get(0);
            properties.put("contentVideoVersion", String.valueOf(camera.getVersion()));
            if (camera.getAudio() != null) {
                for (Audio audio : camera.getAudio().getSortedList()) {
                    properties.put(String.format("contentAudio%sVersion", audio.getDirection()), String.valueOf(audio.getVersion()));
                }
            }
            tracker.ContentEvent("update", sirenProperties.get("contentStrId"), properties);
        }
    }

    public void onEventMainThread(StreamingAudioReadyEvent event) {
        // Reached through the event posted from the DownloadSuccessEvent handler when a streaming
        // download finishes.
        mDetailButtonsView.setState(DetailButtonsView.STATE.DETECT_VIEWING_OPTIONS_OR_LAUNCH);
    }


    private void dismissNotification(int contentId) {
        // Cancels the notification whose id equals the content id.
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(contentId);
    }

    /**
     * Asks for confirmation before deleting. With nothing downloaded, an error is reported and the
     * page closes. Otherwise a delete event is logged, the loader deletes the files, and any
     * exception is printed before the refresh. Cancel does nothing.
     */
    private void deleteLocalContent() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_delete_content_message);
        builder.setPositiveButton(R.string.dialog_delete_content_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (content == null || content.getDownloadedInfo() == null) {
                    tracker.AppError("contentDeleteError", "Content not downloaded", sirenProperties);
                    ContentDetailActivity.this.finish();
                } else {
                    tracker.ContentEvent("delete", sirenProperties.get("contentStrId"), sirenProperties);
                    try {
                        WithinContentLoader.getInstance().deleteContent(mContentId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    refreshAfterDelete();
                }
            }
        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Content without online info has nothing left to show after deletion, so the page closes.
     * Otherwise the loader refreshes its local content. A NullPointerException, such as from a
     * null content, also closes the page.
     */
    private void refreshAfterDelete() {
        try {
        if (content.getOnlineInfo() == null) {
                handleNoContent();
            } else {
            WithinContentLoader.getInstance().refreshLocalContentInstant();
        }
        } catch (NullPointerException e) {
            e.printStackTrace();
            handleNoContent();
        }
    }

    /**
     * Cancels only when the download service's item for this id is an audio download.
     */
    private void cancelAudioDownload() {
        DownloadItem downloadItem = DownloadService.getDownloadItem(mContentId);
        if( downloadItem != null && downloadItem.isAudio) {
            DownloadService.cancelAudioDownloadService(this, mContentId);
        }
    }

    /**
     * Builds the share text from a string resource with the title and short name, logs it with the
     * share event, and opens the system chooser. Also called after SelectExperienceActivity
     * returns RESULT_OK.
     */
    void shareContent() {
        String title = getString(R.string.share_watch_on_within, content.getTitle(), content.getShortName());
        HashMap<String, String> properties = new HashMap<>(sirenProperties);
        properties.put("shareText", title);

        tracker.ContentEvent("share", sirenProperties.get("contentStrId"), properties);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, title);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share via"));
    }

    /**
     * Acts only when shown content exists with the event's id. Downloaded files are deleted
     * through SelfDestructService, then the page opens SelectContentActivity and finishes.
     */
    public void onEventMainThread(SelfDestructEvent event){
        log.d("onEvent","SelfDestructEvent");
        Intent i = new Intent(this, SelectContentActivity.class);
        if (content != null) {
            if (event.contentId != content.getId()) {
                return;
            }
            if(content.getDownloadedInfo() != null) {
                SelfDestructService.deleteContent(event.contentId);
            }
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onDeleteClicked() {
        deleteLocalContent();
    }

    @Override
    public void onExperienceSelected(final boolean streaming, final boolean stereo) {
        findViewById(R.id.contentDetailInfoContainer).animate().alpha(0f).start();
        findViewById(R.id.contentDetailBtnBack).animate().alpha(0f).start();
        findViewById(R.id.detailImageHolder).animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                findViewById(R.id.detailImageHolder).animate().setListener(null);
                LaunchExperience(streaming,stereo);
            }

        });
    }

    /**
     * Fades the three views back to full opacity.
     */
    private void showDetailViews() {
        findViewById(R.id.contentDetailInfoContainer).animate().alpha(1f).start();
        findViewById(R.id.detailImageHolder).animate().alpha(1f).start();
        findViewById(R.id.contentDetailBtnBack).animate().alpha(1f).start();
    }

    /**
     * Offline content with no download shows a toast and restores the page. A download that fails
     * validateLocalContent is logged as "notFoundOnDisk" with its path and first camera video, and
     * the page is re-read from the loader. Otherwise it streams when asked or when the local copy
     * needs an update, and plays the local copy in other cases.
     */
    private void LaunchExperience(boolean streaming,boolean stereo){

        if(!NetworkListeningInterface.hasInternet(this) && content.getDownloadedInfo() == null) {
            Toast.makeText(this, "No Network Available", Toast.LENGTH_LONG).show();
            showDetailViews();
            return;
        }

        boolean valid = WithinContentLoader.getInstance().validateLocalContent(content.getId());
        //this is an extra validation in case something else deleted the content without letting us know
        if (content.getDownloadedInfo() != null && !valid) {
            Toast.makeText(this, R.string.unable_to_find_content, Toast.LENGTH_SHORT).show();
            String path = content.getDownloadedInfo().getPath();
            Camera c = content.getDownloadedInfo().getCameras().get(0);

            HashMap<String, String> properties = new HashMap<String, String>(sirenProperties);
            properties.put("contentPath", path);
            properties.put("contentVideoUrl", c.getVideo());
            tracker.ContentEvent("notFoundOnDisk", sirenProperties.get("contentStrId"), properties);

            ContentObject c2 = WithinContentLoader.getInstance().getContent(content.getId());
            showDetailViews();
            // Leads to handleNoContent when the loader returns null. Nothing changes if it returns
            // the instance already shown.
            updatePage(c2);
            return;
        }

        Intent selectExperienceIntent;
        if (streaming || (content.getDownloadedInfo() != null && content.getDownloadedInfo().isUpdateRequired())) {
            mDetailButtonsView.setState(DetailButtonsView.STATE.LAUNCHING_STREAMING);
            selectExperienceIntent = SelectExperienceActivity.getLaunchIntent(ContentUtil.KEY_CONTENT_LINK, this, content.getOnlineInfo(), stereo);
        } else {
            mDetailButtonsView.setState(DetailButtonsView.STATE.LAUNCHING_LOCAL);
            selectExperienceIntent = SelectExperienceActivity.getLaunchIntent(ContentUtil.KEY_CONTENT_LOCAL, this, content.getDownloadedInfo(), stereo);
        }
        selectExperienceIntent.putExtra("hasWebContent", hasWebContent);

        // Started for a result with SHARE_CONTENT_REQUEST, so RESULT_OK from the player side
        // triggers sharing.
        startActivityForResult(selectExperienceIntent, SHARE_CONTENT_REQUEST);
        dimensionValueDelivery = streaming ? "streaming" : "downloaded";
        dimensionFormat = WithinContentLoader.getInstance().getVideoFormat(0,content.getId());

        HashMap<String, String> properties = new HashMap<String, String>(sirenProperties);
        properties.put("videoFormat", dimensionFormat);
        // "VR" is recorded for stereo viewing and "Magic Window" otherwise.
        properties.put("viewingType", stereo ? "VR" : "Magic Window");
        tracker.ContentEvent("launchPlayer", sirenProperties.get("contentStrId"), properties);
    }

    @Override
    public void reset() {
        findViewById(R.id.contentDetailDescription).setVisibility(View.VISIBLE);
    }

    /**
     * Video format and delivery mode are set each time the player launches.
     */
    String dimensionFormat = "";
    String dimensionValueDelivery = "";
    /**
     * Created with the activity, so posted tasks run on its thread. Used for content updates and
     * the delayed back listener, and cleared in onDestroy.
     */
    Handler handler = new Handler();

    @Override
    public void onTransitionEnd(){
        cancelAudioDownload();
        exitToSelectContentActivity();
    }
}
