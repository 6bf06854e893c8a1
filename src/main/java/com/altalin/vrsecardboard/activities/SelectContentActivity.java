/*
 * Runs the main content list screen. onCreate first checks whether to hand off to the Unity
 * player, the splash screen or the permissions screen, and each of those paths finishes and
 * returns before any setup. Otherwise it builds the list, toolbar, category panel, search and
 * offline icon, and registers with WithinContentLoader. Content from onContentUpdated is posted to
 * the UI thread, rebuilt into mContent and mAdapterData, then narrowed by the current category or
 * search filter. The internet and wasOnline flags come from onResume and NetworkChangeEvent, and
 * they decide between the offline icon, the connectivity dialog and the downloaded-only category.
 * A loading overlay hides the list until thumbnails load or a 30-second spinner ends.
 */
package com.altalin.vrsecardboard.activities;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bugsnag.android.BreadcrumbType;
import com.bugsnag.android.Bugsnag;
import com.google.android.gms.security.ProviderInstaller;
import com.onesignal.OneSignal;
import com.altalin.NetworkChangeEvent;
import com.altalin.NetworkListeningInterface;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.ContentDownloader;
import com.altalin.contentdownloadplugin.DownloadService;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.managers.ConfigurationManager;
import com.altalin.contentdownloadplugin.managers.StoreManager;
import com.altalin.contentdownloadplugin.models.ContentUpdatePackage;
import com.altalin.contentdownloadplugin.models.ObserverLaunchData;
import com.altalin.contentdownloadplugin.models.within.Configuration;
import com.altalin.contentdownloadplugin.models.within.ContentLoadingType;
import com.altalin.contentdownloadplugin.models.within.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.ContentObject;
import com.altalin.contentdownloadplugin.models.within.ThumbnailDownloadEvent;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCodeManager;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCode_Plugins;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorSeverity;
import com.altalin.vrsecardboard.ConnectivityDialog;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.VRSEApplication;
import com.altalin.vrsecardboard.adapters.ContentListAdapter;
import com.altalin.vrsecardboard.advents.AdventDetailsUpdateEvent;
import com.altalin.vrsecardboard.advents.AdventManager;
import com.altalin.vrsecardboard.advents.DecryptAudioUtil;
import com.altalin.vrsecardboard.advents.TimedAdventDialogUtil;
import com.altalin.vrsecardboard.events.ContentReleasedEvent;
import com.altalin.vrsecardboard.events.ContentVersionUpdate;
import com.altalin.vrsecardboard.events.ImageLoadedEvent;
import com.altalin.vrsecardboard.events.SelfDestructEvent;
import com.altalin.vrsecardboard.managers.PreCachingLayoutManager;
import com.altalin.vrsecardboard.services.SelfDestructService;
import com.altalin.vrsecardboard.ui.CategoryList;
import com.altalin.vrsecardboard.ui.SearchInputView;
import com.altalin.vrsecardboard.ui.SelectContentCategoriesHandler;
import com.altalin.vrsecardboard.util.AnnouncementsDialog;
import com.altalin.vrsecardboard.util.AppReviewUtil;
import com.altalin.vrsecardboard.util.BackgroundUtil;
import com.altalin.vrsecardboard.util.ExtensionsKt;
import com.altalin.vrsecardboard.util.FontUtil;
import com.altalin.vrsecardboard.util.VRSEUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.ProviderException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Implements six callback interfaces: adapter item clicks, swipe refresh (onRefresh), security
 * provider install results, loader callbacks (onContentUpdated, onConfigurationUpdated), category
 * banner clicks (onClick) and category selection.
 */
public class SelectContentActivity extends AppCompatActivity implements
        ContentListAdapter.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
        ProviderInstaller.ProviderInstallListener, WithinContentLoader.CardboardCallback, View.OnClickListener, CategoryList.OnCategorySelectedListener {
    /**
     * Preference key. It defaults to true, so while a Daydream headset is in use onCreate keeps
     * redirecting to SplashActivity until something stores false under it.
     */
    private static final String KEY_SHOW_DAYDREAM_SPLASH = "show_daydream_splash";
    /**
     * One-shot preference key: onCreate writes false before calling launchDaydream, so the launch
     * happens once per write of true.
     */
    private static final String KEY_LAUNCH_VR_AFTER_PERMISSIONS = "launch_vr_after_permissions";
    /**
     * Intent extra holding a serialized ObserverLaunchData. Its id is injected before every
     * reload, and it is opened once after the first successful online fetch.
     */
    public static final String KEY_DEEPLINK_OBSERVER_DATA = "deeplink_observer_data";
    /**
     * Only the presence of this extra is checked, never its value. When present, onCreate skips
     * the loading overlay and the fourth-thumbnail path in the ImageLoadedEvent handler does not
     * try to hide it.
     */
    public static final String KEY_HIDE_LOADING_SPLASH = "show_loading_splash";
    private static final SELogUtil log = new SELogUtil(SelectContentActivity.class.getSimpleName());
    /**
     * Static, so every instance shares it. It is set true in each onResume and false in onDestroy.
     */
    public static final AtomicBoolean hasHit = new AtomicBoolean(false);
    private ContentListAdapter mContentAdapter;
    /**
     * The same list instance is handed to ContentListAdapter, so clearing or adding here changes
     * what the adapter shows once it is notified. addContent rebuilds it and checkExpiredContent
     * prunes it.
     */
    private ArrayList<ContentObject> mAdapterData = new ArrayList<>();
    private RecyclerView mRecyclerView;
    /**
     * Id-keyed map from the last non-null content array, in delivery order. It stays null until
     * the first addContent, and updateContent feeds its values to search.
     */
    private LinkedHashMap<Integer, ContentObject> mContent;
    /**
     * Null until onConfigurationUpdated receives a non-null value. While non-null and listing
     * content configs, it limits which items enter mAdapterData.
     */
    private Configuration mConfiguration;
    private View categoryBanner;
    private SearchInputView mSearchInputView;
    private TextView searchTitleHeader;
    private AdventManager mAdventManager;
    private TimedAdventDialogUtil mTimedAdventDialogUtil;
    private SelectContentCategoriesHandler categoryPanel;
    private CategoryList categoryList;
    private Toolbar toolbar;
    /**
     * Platform handler captured in onCreate before this activity installs its own. Both branches
     * of uncaughtExceptionHandler delegate to it.
     */
    Thread.UncaughtExceptionHandler defaultUEH;
    IntentFilter filter;
    private View offlineHeaderImage;
    private View noDownloadsLayout;
    private boolean usbDeviceConnected;

    /**
     * On any uncaught exception this clears the staging flag first. In release builds it then
     * relaunches this activity, delegates to the captured handler and exits with status 2. In
     * debug builds it delegates and finishes.
     */
    Thread.UncaughtExceptionHandler uncaughtExceptionHandler =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {

                    // Writes only when the flag is currently true, so a crash always leaves
                    // staging mode off for the next start.
                    if (StoreManager.getBoolean(SelectContentActivity.this, "staging", false)){
                        StoreManager.putBoolean(SelectContentActivity.this,"staging",false);
                    }
                    // si debug no tiramos crash
                    if(!getResources().getBoolean(R.bool.debug)) {

                        // NEW_TASK with CLEAR_TASK starts the activity in a fresh task with the
                        // old back stack removed.
                        Intent intent = new Intent(getApplication(), SelectContentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);

                        // Delegates first and calls System.exit(2) afterwards, so the process ends
                        // even if the captured handler returns.
                        defaultUEH.uncaughtException(thread, e);
                        e.printStackTrace();
                        System.exit(2);

                    } else {
                        defaultUEH.uncaughtException(thread, e);
                        e.printStackTrace();
                        finish();
                    }
                }
            };

    /**
     * Debounce flag. temporarilyDisableClicks sets it for one second, and item clicks, banner
     * clicks and search opening each check it.
     */
    private boolean isClickHandled = false;
    /**
     * Holds -1 until ProviderInstaller reports, then 1 on success or 0 on failure. onResume
     * refreshes content only when the value is not -1, so the first load always comes from the
     * provider callback.
     */
    private AtomicInteger appSecure = new AtomicInteger(-1);

    /**
     * Last category whose list bottom was reported. Starting at MIN_VALUE lets the first end hit
     * of any category report. Example: reaching the end of category 3 twice sends one event, while
     * 3, then 5, then 3 sends three.
     */
    private int previousCategoryEndHit = Integer.MIN_VALUE;

    /**
     * Explicit intent with no extras, so the loading overlay is shown on start.
     */
    public static Intent createLaunchIntent(Context context) {
        return new Intent(context, SelectContentActivity.class);
    }

    public static Intent getNotificationIntent(Context context,int contentId) {
        return ContentDetailActivity.getNotificationIntent(context,contentId);
    }

    /**
     * Created in onCreate on the main thread. onContentUpdated posts through it so updateContent
     * runs on that thread.
     */
    private Handler handler;
    ObserverLaunchData observerLaunchData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clears the window enter transition on API 21+. setupTransitions may set it again
            // below API 24.
            getWindow().setEnterTransition(null);
        }
        setContentView(R.layout.activity_select_content);

        // Check for deeplink observer data
        StoreManager.consumeDeeplinkData(getApplicationContext());
        // consumeDeeplinkData runs before this whether or not the extra is present.
        if (getIntent().hasExtra(KEY_DEEPLINK_OBSERVER_DATA)) {
            observerLaunchData = (ObserverLaunchData)getIntent().getSerializableExtra(KEY_DEEPLINK_OBSERVER_DATA);
        }

        // A launch with no action and the Daydream category is forwarded to the Unity player, and
        // this activity finishes without building its UI.
        if (getIntent().getAction() == null && getIntent().getCategories() != null &&
                getIntent().getCategories().contains("com.google.intent.category.DAYDREAM")) {
            startActivity(VRSEUtil.getUnityPlayerIntent(this));

            finish();
            return;
        }

        if (VRSEUtil.usingDaydreamHMD(this) &&
                StoreManager.getBoolean(this, KEY_SHOW_DAYDREAM_SPLASH, true)) {
            startActivity(new Intent(SelectContentActivity.this, SplashActivity.class));

            finish();
            return;
        }

        // Write permission is required only when content already sits on external storage. Without
        // such content the screen continues even if permission is denied.
        final int writePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        log.d("onCreate", "writePermission=" + writePermission);
        //Check for external write permission and start onboarding if needed
        if (ContentDownloader.HasContentOnExternalStorage(this, true)) {
            if (writePermission != PackageManager.PERMISSION_GRANTED) {

                startActivity(new Intent(this, PermissionsActivity.class));

                finish();
                return;
            }
        }

        if (StoreManager.getBoolean(this, KEY_LAUNCH_VR_AFTER_PERMISSIONS, false)) {
            StoreManager.putBoolean(SelectContentActivity.this, KEY_LAUNCH_VR_AFTER_PERMISSIONS, false);
            launchDaydream();
        }

        OneSignal.clearOneSignalNotifications();

        // Runs before the custom uncaught exception handler is installed.
        createDeviceParams();

        // The previous handler is kept so onDestroy can restore it, but only if this activity's
        // handler is still the installed one.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);

        if (getResources().getBoolean(R.bool.debug)) {
            log.d("onCreate", "debug build");
        } else {
            log.d("onCreate", "release build");
        }
        handler = new Handler();

        // Asynchronous. The result arrives at onProviderInstalled or onProviderInstallFailed, and
        // both call doUpdate for the first content load.
        ProviderInstaller.installIfNeededAsync(this, this);
        setupRecyclerView();
        setupToolbar();
        setupCategoryUI();
        setupSearchUI();
        // Must run before the FontUtil call below, which casts offlineHeaderImage to TextView, so
        // that view has to be a TextView in the layout.
        setupOfflineIcon();

        // The listener is added before the fetch is requested, so the configuration callback
        // reaches this activity.
        WithinContentLoader.getInstance().addListener(this);
        WithinContentLoader.getInstance().fetchConfigurationData();

        mAdventManager = AdventManager.getInstance();

        setupTransitions();

        // The empty click listener makes the overlay consume taps, so the list underneath cannot
        // be clicked while loading.
        findViewById(R.id.selectContentLoadingOverlay).setOnClickListener((onClick)->{});

        FontUtil.applyFont(getAssets(), FontUtil.Font.DEFAULT, (TextView) offlineHeaderImage, (TextView) findViewById(R.id.no_downloads_text), (TextView) findViewById(R.id.categoryBannerTextView));

        if (!getIntent().hasExtra(KEY_HIDE_LOADING_SPLASH)) {
            // isSplashVisible blocks banner clicks and search opening until the overlay is hidden
            // or times out.
            isSplashVisible = true;
            findViewById(R.id.selectContentLoadingOverlay).setVisibility(View.VISIBLE);
            // 10800 degrees over 30000 ms is 30 full turns, one per second at linear speed. The
            // end action splashTimeoutRunnable therefore serves as a 30-second timeout.
            findViewById(R.id.selectContentLoadingSpinner).animate().rotation(10800).setDuration(30000).setInterpolator(new LinearInterpolator()).withEndAction(splashTimeoutRunnable).start();
            findViewById(R.id.info_drawer).setClickable(false);
            // The list, header and banner start fully transparent and the background is gone.
            // hideLoadingSplash or the timeout restores them.
            findViewById(R.id.selectContentList).setAlpha(0.0f);
            findViewById(R.id.header).setAlpha(0.0f);
            findViewById(R.id.selectContentBG).setVisibility(View.GONE);
            findViewById(R.id.categoryBanner).setAlpha(0.0f);
        }
    }

    /**
     * A tap opens the fullscreen connectivity dialog. Its refresh re-checks internet and always
     * reloads from cache through doUpdate, and it closes the dialog only when a connection is
     * found.
     */
    private void setupOfflineIcon() {
        offlineHeaderImage = findViewById(R.id.offlineHeaderImage);
        offlineHeaderImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectivityDialog.showDialogFullscreen(getApplicationContext(), getSupportFragmentManager(), new ConnectivityDialog.OnFragmentInteractionListener() {
                    @Override
                    public void onRefresh() {
                        internet = NetworkListeningInterface.hasInternet(SelectContentActivity.this.getApplicationContext());
                        doUpdate();
                        if (internet) {
                            ConnectivityDialog.cancel(getSupportFragmentManager());
                        }
                    }
                },true);
            }
        });

        ExtensionsKt.enableRippleEffect(offlineHeaderImage, true, true);
    }

    private void setupCategoryUI() {
        categoryPanel = (SelectContentCategoriesHandler) findViewById(R.id.categoryMenu);
        categoryPanel.onCreate();

        categoryList = (CategoryList) findViewById(R.id.categoryMainList);
        categoryList.setOnCategorySelectedListener(this);
        findViewById(R.id.categoryBanner).setOnClickListener(this);
        categoryBanner = findViewById(R.id.categoryBanner);
    }

    /**
     * Tablets get a two-column grid where position 0 spans both columns. Phones get a
     * PreCachingLayoutManager given the screen height in pixels.
     */
    private void setupRecyclerView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.selectContentList);
        if (VRSEUtil.isTablet()) {
            GridLayoutManager lm = new GridLayoutManager(this, 2);
            lm.setOrientation(LinearLayoutManager.VERTICAL);
            lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (position == 0) {
                        return 2;
                    } else {
                        return 1;
                    }
                }
            });
            mRecyclerView.setLayoutManager(lm);
        } else {
            PreCachingLayoutManager llm = new PreCachingLayoutManager(this, getResources().getDisplayMetrics().heightPixels);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(llm);
        }

        noDownloadsLayout = findViewById (R.id.no_downloads_layout);

        mRecyclerView.setHasFixedSize(true);
        // The adapter receives mAdapterData itself, not a copy made here.
        mContentAdapter = new ContentListAdapter(this, mRecyclerView, mAdapterData);
        mRecyclerView.setAdapter(mContentAdapter);
        mContentAdapter.setOnItemClickListener(this);

        // Sends a categoryEndHit analytics event when scrolling stops at the bottom of a category.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // canScrollVertically(1) returning false means nothing more lies below.
                    if (!recyclerView.canScrollVertically(1)) { // 1 for down
                        Integer currentCategory = categoryList.getCurrentCategory();
                        // A null current category, such as none selected, sends no event.
                        if (currentCategory != null && previousCategoryEndHit != currentCategory) {
                            previousCategoryEndHit = currentCategory;
                            HashMap<String, String> props = new HashMap<>();
                            props.put("categoryName", getCategoryTitle(currentCategory, false));
                            VRSEApplication.getInstance().getTracker().AppEvent("categoryEndHit", props);
                        }
                    }
                }
            }
        });
    }

    /**
     * The header starts INVISIBLE, so it takes part in the first layout pass. The pre-draw
     * listener removes itself and sets GONE before that first frame is drawn.
     */
    private void setupSearchUI() {
        searchTitleHeader = findViewById(R.id.notifyEnvironmentIndicator);
        searchTitleHeader.setVisibility(View.INVISIBLE);
        searchTitleHeader.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        searchTitleHeader.getViewTreeObserver().removeOnPreDrawListener(this);
                        searchTitleHeader.setVisibility(View.GONE);
                        return true;
                    }
                });
        mSearchInputView = findViewById(R.id.search_input_view);
        // An anonymous ArrayList subclass filled in its initializer. It lists the views the search
        // view hides while open.
        mSearchInputView.setViewsToHide(new ArrayList<View>() {{
            add(findViewById(R.id.within_logo));
        }});
        mSearchInputView.setListener(new SearchInputView.Listener() {
            @Override
            public void onClose() {
                handleSearchClosed();
            }

            @Override
            public boolean onOpen() {
                return handleSearchOpened();
            }

            @Override
            public void onDataFiltered(@NotNull ArrayList<Integer> ids, boolean areResults) {
                log.d("DEBUG** : onDataFiltered : filteredData.size() = " + ids.size() );
                // An empty search result leaves the adapter's current filter unchanged rather than
                // showing an empty list.
                if( !areResults ) {
                    return;
                }

                mContentAdapter.setFilter(ids);
            }
        });
    }

    /**
     * Returns to SearchInputView.onOpen whether opening went ahead. It returns false while clicks
     * are debounced or the splash is visible, and in that case nothing here changes.
     */
    private boolean handleSearchOpened() {
        if (!isClickHandled && !isSplashVisible) {
            temporarilyDisableClicks();
            categoryBanner.animate().alpha(0.0f).start();
            // Places the header one header-height above its top edge, so the animation below
            // slides it down to y 0.
            searchTitleHeader.setY(-searchTitleHeader.getHeight());
            searchTitleHeader.setText(R.string.search_results);
            searchTitleHeader.setVisibility(View.VISIBLE);
            searchTitleHeader.requestLayout();
            runOnUiThread(() -> searchTitleHeader.animate().y(0).start());
            noDownloadsLayout.animate().alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    noDownloadsLayout.setVisibility(View.GONE);
                }
            }).start();

            return true;
        }
        return false;
    }

    /**
     * Online, this restores the category listing through sendEvent and slides the header up half
     * its height over 150 ms before hiding it. Offline, it shows the offline icon, hides search,
     * reloads from cache and runs notifyInternetIssue.
     */
    private void handleSearchClosed() {
        if (internet) {
            categoryList.sendEvent(false);
            searchTitleHeader.animate().setDuration(150).y(-searchTitleHeader.getHeight()/2).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    searchTitleHeader.setVisibility(View.GONE);
                    // animate() returns the same animator object each time for a view. Without
                    // clearing the listener, this end action would also run after later animations
                    // such as the slide-in.
                    searchTitleHeader.animate().setListener(null);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            }).start();
        }
        else{
            offlineHeaderImage.setVisibility(View.VISIBLE);
            searchTitleHeader.setVisibility(View.GONE);
            mSearchInputView.setVisibility(View.GONE);
            categoryList.sendEvent(false);
            removeContentLinksFromList();
            notifyInternetIssue();
        }
    }

    /**
     * The slide exit and enter transitions on the header are set only on API 21 to 23.
     */
    private void setupTransitions() {
        // Window transitions are only set up below API 24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide slideExit = new Slide(Gravity.TOP);
            slideExit.addTarget(findViewById(R.id.header));
            getWindow().setExitTransition(slideExit);
            getWindow().setEnterTransition(slideExit);
        }
    }

    private void setupToolbar() {
        //Setup toolbar
        toolbar = (Toolbar) findViewById(R.id.header);
        // Clearing before inflating keeps menu items from being duplicated.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_select_content);
        toolbar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onResume registers too, and EventBus rejects registering a subscriber twice, so both
        // sites check first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        log.d("onResume");
        super.onResume();
        hasHit.set(true);
        // internet and wasOnline are synced on each resume, so a NetworkChangeEvent triggers a
        // reload only on a real change from offline to online.
        internet = NetworkListeningInterface.hasInternet(getApplicationContext());
        wasOnline = internet;
        // Only these three download service states are nudged with the current download
        // permission. Any other state is left alone.
        switch (DownloadService.serviceState) {
            case WAITING_FOR_NETWORK:
            case INACTIVE:
            case PAUSED:
                DownloadService.notifyNetworkChange(this , DownloadService.checkIfCanDownload(this));
                break;
        }

        mContentAdapter.onResume();
        // Appupdate checker
        AppVersionChecker.INSTANCE.runUpdateCheck(this);

        isActivityRunning = true;
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // When external storage is missing, the warning is shown and the rest of onResume is
        // skipped: no refresh, no configuration update and no Daydream button setup.
        if(!ensureStorageAvailable()){
            return;
        }

        if(usbDeviceConnected){
            onRefresh();
        }
        // Skipped until the provider install result arrives. After that, each resume reloads
        // content, using the cache when offline.
        if(appSecure.get() != -1){
            onContentRefresh(!internet);
        }

        ConfigurationManager.getInstance().updateConfiguration();
        // A new instance is made on every resume, and onPause cancels its timers.
        mTimedAdventDialogUtil = new TimedAdventDialogUtil(this, true);

        try {
            if (!VRSEUtil.usingDaydreamHMD(this)) {
                findViewById(R.id.daydream_fab).setVisibility(View.GONE);
            } else {
                findViewById(R.id.daydream_fab).setVisibility(View.VISIBLE);
                findViewById(R.id.daydream_fab).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        launchDaydream();
                        VRSEApplication.getInstance().getTracker().AppEvent("launchDaydreamFromContentList");
                    }
                });
            }
        } catch (NullPointerException e) {
        }// daydream fab may not be found
    }

    /**
     * Asks for a rating whenever review is allowed, even if the overlay is already hidden. After
     * that, it does nothing unless the overlay is visible.
     */
    private void hideLoadingSplash(boolean fadeTransition) {
        final View splashOverlay = findViewById(R.id.selectContentLoadingOverlay);
        AppReviewUtil appReviewUtil = AppReviewUtil.Companion.with(this);
        if(appReviewUtil.canRequestFeedback()){
            appReviewUtil.askForRating();
        }


        if(splashOverlay.getVisibility() == View.VISIBLE) {
            // The fade path animates the list, header and background to full alpha. The instant
            // path sets them to 1 directly.
            if(fadeTransition) {
                splashOverlay.animate().alpha(0).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (splashOverlay != null) {
                            splashOverlay.setVisibility(View.GONE);

                        }
                    }
                }).start();
                isSplashVisible = false;
                findViewById(R.id.selectContentLoadingOverlay).setVisibility(View.GONE);
                findViewById(R.id.selectContentList).animate().alpha(1.0f).start();
                findViewById(R.id.header).animate().alpha(1.0f).start();
                findViewById(R.id.selectContentBG).setVisibility(View.VISIBLE);
                findViewById(R.id.selectContentBG).setAlpha(0);
                findViewById(R.id.selectContentBG).animate().alpha(1).start();
                // The banner fades in only if it is still nearly transparent (alpha at most 0.01),
                // so a banner that is already visible is not reset to 0.
                if(findViewById(R.id.categoryBanner).getAlpha() <= 0.01f) {
                    fadeView(findViewById(R.id.categoryBanner), 0.0f, 1.0f, 250);
                }
            }else {
                splashOverlay.setVisibility(View.GONE);
                findViewById(R.id.selectContentLoadingOverlay).setVisibility(View.GONE);
                findViewById(R.id.selectContentList).setAlpha(1.0f);
                findViewById(R.id.header).setAlpha(1.0f);
                isSplashVisible = false;
                findViewById(R.id.selectContentBG).setVisibility(View.VISIBLE);
                findViewById(R.id.selectContentBG).setAlpha(1.0f);

                findViewById(R.id.categoryBanner).setAlpha(1.0f);
            }
        }
    }

    /**
     * The deeplink id is injected before every reload so that item is part of the loaded content.
     * forceCache is passed through unchanged.
     */
    private void onContentRefresh(boolean forceCache) {
        if (observerLaunchData != null) {
            WithinContentLoader.getInstance().injectContent(observerLaunchData.id);
        }
        WithinContentLoader.getInstance().reloadAllContent(forceCache);
    }

    private void doUpdate() {
        // Always forces the cache, whatever the network state.
        onContentRefresh(true);
    }

    @Override
    protected void onPause() {
        isActivityRunning = false;
        super.onPause();
        try {
            // Wrapped in a try block because the subscriber may not be registered at this point.
            EventBus.getDefault().unregister(this);
        }catch(Exception e){e.printStackTrace();}
        AppVersionChecker.INSTANCE.onPause();
        AnnouncementsDialog.INSTANCE.onPause();

        mContentAdapter.cancelProgressCircle();
        if (mTimedAdventDialogUtil != null) {
            mTimedAdventDialogUtil.cancelTimers();
        }
    }

    @Override
    protected void onDestroy() {
        hasHit.set(false);
        isActivityRunning = false;
        super.onDestroy();
        // onCreate can finish and return before setupRecyclerView runs, leaving the adapter null
        // when onDestroy follows.
        if (mContentAdapter != null) {
            mContentAdapter.onDestroy();
        }

        EventBus.getDefault().unregister(this);
        WithinContentLoader.getInstance().removeListener(this);
        // If another handler replaced this one after onCreate, that handler is left in place.
        if (Thread.getDefaultUncaughtExceptionHandler() == uncaughtExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(defaultUEH);
        }
    }

    private void addContent(ContentObject[] content) {
        // A null array is ignored and the current list stays as it is.
        if(content == null){
            return;
        }

        // LinkedHashMap keeps delivery order. With a repeated id the later object replaces the
        // value but keeps the first position. Example: ids 5, 2, 5 give order 5, 2, with the
        // second object under 5.
        LinkedHashMap<Integer, ContentObject> bundle = new LinkedHashMap<>();
        for (int i = 0; i < content.length; i++) {
            ContentObject item = content[i];
            bundle.put(item.getId(), item);
        }

        log.d("addContent", "size=" + content.length);
        mContentAdapter.update(bundle);
        mContent = bundle;
        // mAdapterData is rebuilt from the map, with configuration filtering applied in
        // addContentItemToAdapter.
        mAdapterData.clear();
        for (ContentObject item : bundle.values()) {
            addContentItemToAdapter(item);
        }

        log.d("addContent", "add new content");
        if(mConfiguration != null){
            log.d("addContent", "Config not null");
        }else{
            log.d("addContent", "config is null");
        }
    }

    public void onEventMainThread(ContentReleasedEvent event) {
        mContentAdapter.notifyDataSetChanged();
    }

    public void onEventMainThread(ThumbnailDownloadEvent event) {
        // Refreshes only when resultCode is 1. Any other result is ignored.
        if(event.resultCode == 1) {
            mContentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Counts every ImageLoadedEvent for the life of the activity and is never reset.
     */
    int thumbnailCounter = 0;
    @SuppressLint("WrongViewCast")
    public void onEventMainThread(ImageLoadedEvent event) {
        thumbnailCounter++;
        // With fewer than four list items, each load hides a visible overlay. Otherwise only the
        // fourth load does. Example: with 10 items, the 4th event hides it and later events do
        // nothing here.
        if(mAdapterData.size() < 4) {
            if (findViewById(R.id.selectContentLoadingOverlay).getVisibility() == View.VISIBLE) {
                hideLoadingSplash(true);
            }
        } else if(thumbnailCounter == 4 && !getIntent().hasExtra(KEY_HIDE_LOADING_SPLASH)){
            hideLoadingSplash(true);
        }
    }

    // Changes the view alpha manually through a value animator
    void fadeView(final View v, float initAlpha, float endAlpha, long duration){
        // ofFloat without a target animates a plain value. The listener copies it into alpha, and
        // the fade always starts from initAlpha, not from the view's current alpha.
        ValueAnimator va = ObjectAnimator.ofFloat(initAlpha, endAlpha);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                v.setAlpha((float) animation.getAnimatedValue());
            }
        });
        va.setDuration(duration);
        va.start();
    }

    private void removeContentLinksFromList() {
        // Removing the links is done by a forced reload from cache.
        WithinContentLoader.getInstance().reloadAllContent(true);
    }

    boolean internet = false;
    boolean wasOnline = false;
    boolean isActivityRunning = false;
    boolean initialAdventDetailsUpdate = true;

    public void notifyInternetIssue(){
        // internet is refreshed from checkConnectivity before it is used.
        internet = NetworkListeningInterface.checkConnectivity(this);

        // When no content is loaded at all, categories are reset and the fullscreen connectivity
        // dialog is shown. Its refresh re-checks internet and reloads from cache. With content
        // present, only the offline icon appears and search is hidden.
        if( mContentAdapter.getUnfilteredSize() == 0 ) {
            categoryList.reset();

            ConnectivityDialog.showDialogFullscreen(getApplicationContext(), getSupportFragmentManager(), new ConnectivityDialog.OnFragmentInteractionListener() {
                @Override
                public void onRefresh() {
                    internet = NetworkListeningInterface.hasInternet(SelectContentActivity.this.getApplicationContext());
                    doUpdate();
                }
            },false);
        }else{
            offlineHeaderImage.setVisibility(View.VISIBLE);
            if (mSearchInputView.isOpen()) { //just close and hide if open
                mSearchInputView.closeInputField(false);
            }
            mSearchInputView.setVisibility(View.GONE);
        }
    }

    public void hideInternetIcon(){
        offlineHeaderImage.setVisibility(View.GONE);
        mSearchInputView.setVisibility(View.VISIBLE);
    }

    /**
     * Ten taps, each counted from a first tap within the last 10 seconds, turn staging on. Any tap
     * while staging is on turns it off. Example: ten taps one second apart enable it, but a tap 12
     * s after the first restarts the count at 1.
     */
    View.OnClickListener stagingModeListener = new View.OnClickListener() {
        final long TIMEOUT_MILLIS = 10000;
        long firstTapMillis;
        int tapCount;

        @Override
        public void onClick(View v) {
            // The count rises before the staging check, so it also rises on the tap that turns
            // staging off.
            tapCount++;
            if (staging()) {
                setStaging(false);
                return;
            }
            // After a timeout, the current tap becomes the new first tap and the window starts
            // from it.
            if ((tapCount == 1) || (timedOut())) {
                tapCount = 1;
                firstTapMillis = System.currentTimeMillis();
            }
            if (tapCount == 10) { //Number of taps needed to enable staging mode
                setStaging(true);
            }
        }
        boolean timedOut() {
            return System.currentTimeMillis()-firstTapMillis > TIMEOUT_MILLIS;
        }

        boolean staging() { return StoreManager.getBoolean(SelectContentActivity.this,"staging",false); }


        void setStaging(boolean staging) {
            StoreManager.putBoolean(SelectContentActivity.this, "staging",staging);
            // The analytics event name is "stagingMode" followed by the upper-cased string
            // resource.
            String s = staging?
                    getString(R.string.analytics_action_enter_staging) :
                    getString(R.string.analytics_action_exit_staging);
            VRSEApplication.getInstance().getTracker().AppEvent("stagingMode" + s.toUpperCase());
            // restartApplication is called after every toggle, on both enable and disable.
            VRSEApplication.getInstance().restartApplication();
        }
    };

    void temporarilyDisableClicks() {
        isClickHandled = true;

        // Clears the flag 1000 ms later through a Handler on the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isClickHandled = false;
            }
        }, 1000);

    }

    @Override
    public void onItemClick(int position, RecyclerView.ViewHolder holder) {
        log.d("onItemClick "+position);
        if (!isClickHandled) {
            temporarilyDisableClicks();

            // View type 1 marks an advent item. The adapter position is passed unchanged to
            // getContentIntent and to isWatchedContent.
            boolean isAdvent = (holder.getItemViewType() == 1);
            Intent intent = ContentDetailActivity.getContentIntent(this, position, isAdvent);

            intent.putExtra("clickedFromList", true);
            // The active query is passed along only while search is open.
            if (mSearchInputView.isOpen()) {
                intent.putExtra("searchQuery", mSearchInputView.getCurrentQuery());
            }

            // Non-advent items open with the quick_cut transition. Advent items open only if not
            // yet watched, and a watched advent click does nothing.
            if (!isAdvent) {
                intent.putExtra("isAdvent", false);
                startActivity(intent);
                overridePendingTransition(R.anim.quick_cut, R.anim.quick_cut);
            } else {
                if (StoreManager.isWatchedContent(this, position) == false) {
                    startActivity(intent);
                }
            }
        }
    }

    private boolean ensureStorageAvailable(){
        // getExternalFilesDir returns null when shared storage is unavailable. Content then cannot
        // be shown, so the list is swapped for a warning.
        File externalDir = getExternalFilesDir(null);

        if (externalDir == null) {
            mRecyclerView.setVisibility(View.GONE);
            findViewById(R.id.selectContentNoStorageWarning).setVisibility(View.VISIBLE);
            FontUtil.applyFont(getAssets(), FontUtil.Font.DEFAULT, (TextView) findViewById(R.id.selectContentNoStorageWarning));

            return false;
        }

        mRecyclerView.setVisibility(View.VISIBLE);
        findViewById(R.id.selectContentNoStorageWarning).setVisibility(View.GONE);

        return true;
    }

    public void onEventMainThread(ContentVersionUpdate event){
        if(event.contentVersionUpdated) {
            // Already on the main thread through onEventMainThread, so runOnUiThread runs
            // onRefresh right away.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRefresh();
                }
            });
        }
    }

    public void onEventMainThread(SelfDestructEvent event) {
        log.d("onEvent","SelfDestructEvent : "+event.contentId);

        // Re-checks expiry across all items, not just the one whose id the event carries.
        checkExpiredContent();
    }

    @Override
    public void onRefresh() {
        log.d("onRefresh");
        // The list is emptied and redrawn at once. New items arrive later through
        // onContentUpdated.
        mAdapterData.clear();
        mContentAdapter.notifyDataSetChanged();
        WithinContentLoader.getInstance().reloadAllContent();
    }

    public void launchDaydream(){
        startActivity(DaydreamCompatActivity.getLauncherIntent(this));
    }

    public void onEventMainThread(NetworkChangeEvent e) {

        if (e.isConnected) {
            internet = true;
            offlineHeaderImage.setVisibility(View.GONE);
            mSearchInputView.setVisibility(View.VISIBLE);

            // The update check and cached reload run only on a change from offline to online.
            // Repeated connected events do nothing more.
            if (!wasOnline) {
                //Check for App Update
                AppVersionChecker.INSTANCE.runUpdateCheck(this);
                doUpdate();
                wasOnline = true;
            }
        } else {
            internet = false;
            wasOnline = false;
            // While search is open, the offline icon and search view are left as they are.
            if (!mSearchInputView.isOpen()) {
                offlineHeaderImage.setVisibility(View.VISIBLE);
                mSearchInputView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onProviderInstalled() {
        // Storing 1 lets later onResume calls refresh content.
        appSecure.set(1);
        log.d("onProviderInstalled");
        doUpdate();
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent intent) {
        // Storing 0 also counts as a result for onResume. Content still loads after logging error
        // code 27 as a warning and a breadcrumb carrying errorCode.
        appSecure.set(0);
        ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_27,new ProviderException("onProviderInstallFailed"),
                ErrorSeverity.WARNING);

        HashMap<String,String> properties = new HashMap<>();
        properties.put("errorCode",String.valueOf(errorCode));
        Bugsnag.leaveBreadcrumb("com.google.android.gms.security.ProviderInstaller onProviderInstallFailed", BreadcrumbType.MANUAL, properties);
        doUpdate();
    }

    @Override
    public void onContentUpdated(final ContentUpdatePackage contentUpdatePackage) {
        // Update through the handler created on the UI thread

        handler.post(() -> SelectContentActivity.this.updateContent(contentUpdatePackage));

    }

    public void updateContent(ContentUpdatePackage contentUpdatePackage){
        log.d("onContentUpdated");
        addContent(contentUpdatePackage.getContent());

        // A fetch counts as successful only when the loaded type is neither LOCAL_ONLY nor NONE
        // and internet is available. Otherwise notifyInternetIssue runs.
        if(contentUpdatePackage.getActualContentLoadedType() != ContentLoadingType.LOCAL_ONLY && contentUpdatePackage.getActualContentLoadedType() != ContentLoadingType.NONE && NetworkListeningInterface.hasInternet(getApplicationContext())){ //fetch was successful
            hideInternetIcon();
            ConnectivityDialog.cancel(getSupportFragmentManager());
            // The deeplink is opened once and marked consumed. Only if it is absent or already
            // consumed is a notification launch id checked.
            if (observerLaunchData != null && !observerLaunchData.consumed ) {
                observerLaunchData.consumed = true;
                startActivity(ContentDetailActivity.getDeeplinkIntent(this,observerLaunchData.id));
                hideLoadingSplash(true);
            }
            else if (getIntent().hasExtra(ContentDetailActivity.EXTRA_NOTIFICATION_LAUNCH_ID)) {
                int contentId = getIntent().getIntExtra(ContentDetailActivity.EXTRA_NOTIFICATION_LAUNCH_ID, -1);
                // The extra is removed so later content updates do not reopen the same item.
                getIntent().removeExtra(ContentDetailActivity.EXTRA_NOTIFICATION_LAUNCH_ID);
                Intent intent = ContentDetailActivity.getContentIntent(this,contentId,false);
                intent.putExtra(ContentDetailActivity.EXTRA_CLICK_ORIGIN_NOTIFICATION,true);
                startActivity(intent);
                hideLoadingSplash(true);
            }
        }else{
           notifyInternetIssue();
        }

        // Category CMS data is applied before the listing is refreshed below, so titles and ids
        // come from the latest data.
        if(WithinContentLoader.getInstance().getCategoryData() != null){
            //update category CMS data
            categoryList.setCategoriesCMS(WithinContentLoader.getInstance().getCategoryData());
        }

        Integer currentCategoryIndex = categoryList.getCurrentCategory();
        // While search is open, the category filter is not reapplied, so the search results stay
        // in place. The search data below is still refreshed.
        if (mSearchInputView.isOpen() == false){
            if (currentCategoryIndex != null) {
                refreshCategoryListing(currentCategoryIndex, false, false);
            } else {
                categoryList.sendEvent(false);
            }
        }
        mSearchInputView.setData(new ArrayList<>(mContent.values()));
    }

    @Override
    public void onConfigurationUpdated(Configuration configuration) {
        // A null configuration is ignored and the previous one stays. A background image failure
        // is swallowed, and the configuration is stored anyway.
        if(configuration == null){
            log.d("onConfigurationChanged", "Configuration is null");
            return;
        } else {
            try {
                BackgroundUtil.loadBGImage(this, configuration.getUiConfig().getBgImgUrl(), false, findViewById(R.id.selectContentBG));
            } catch (Exception e) { //Happens if no bg img url
            }
        }

        // The new configuration affects filtering only from the next addContent onward. The
        // current list is not rebuilt here.
        this.mConfiguration = configuration;
    }

    @Override
    public void onCategorySelected(int index, boolean fromClick, boolean refresh) {
        // The panel always closes. When refresh is false, nothing else changes.
        categoryPanel.close();

        if(refresh) {
            refreshCategoryListing(index, true, fromClick);
        }
    }

    /**
     * Index 0 maps to the All title and -1 to Downloaded. Any other index is looked up in the
     * loader and may come back null.
     */
    public String getCategoryTitle(int index, boolean staggered) {
        String categoryTitle;
        switch (index) {
            case 0:
                categoryTitle = getResources().getString(R.string.all);
                break;
            case -1:
                categoryTitle = getResources().getString(R.string.downloaded);
                break;
            default:
                categoryTitle = WithinContentLoader.getInstance().getCategoryName(index, staggered);
        }
        return categoryTitle;
    }

    public void refreshCategoryListing(int index, boolean animate, boolean fromClick) {
        // Offline, every request is redirected to -1, the downloaded category, and that entry is
        // highlighted.
        if (!internet) {
            index = -1;
            categoryList.highlightCurrent(index);
        }
        String categoryTitle;
        categoryTitle = getCategoryTitle(index, true);
        // An unknown category falls back to selecting Downloaded without a click or refresh, and
        // the method returns.
        if (categoryTitle == null) {
            categoryList.selectCategory(-1, false, false);
            return;
        }

        if (fromClick) {
            VRSEApplication.getInstance().getTracker().CategorySelect(categoryTitle, VRSEApplication.getInstance().getDefaultTrackerProperties(false));
        }

        ((TextView) findViewById(R.id.categoryBannerTextView)).setText(categoryTitle.toUpperCase());
        ExtensionsKt.enableRippleEffect(findViewById(R.id.categoryBanner), true, true);
        // The banner and empty-downloads layout fade in only after the overlay is gone, each
        // starting from its current alpha and taking 250 ms.
        if (findViewById(R.id.selectContentLoadingOverlay).getVisibility() == View.GONE && findViewById(R.id.categoryBanner).getAlpha() != 1.0f) {
            fadeView(findViewById(R.id.categoryBanner), findViewById(R.id.categoryBanner).getAlpha(), 1.0f, 250);
        }

        if( findViewById(R.id.selectContentLoadingOverlay).getVisibility() == View.GONE && noDownloadsLayout.getAlpha() != 1.0f) {
            fadeView(noDownloadsLayout, noDownloadsLayout.getAlpha(), 1.0f, 250);
        }
        mContentAdapter.setFilter(WithinContentLoader.getInstance().getCategoryIds(index));

        // An empty filtered list with allowed content hides the overlay at once, since no
        // thumbnails will load to trigger it.
        if(mContentAdapter.getItemCount() == 0 && !WithinContentLoader.getInstance().allowedContent.isEmpty()) { //Hide the splash when the filtered list is empty but content is allowed
            hideLoadingSplash(false);
        }
        // The no-downloads message is shown only for the downloaded category when the adapter has
        // nothing visible.
        if (index == -1 && mContentAdapter.hasNoVisibleContent()) {
            noDownloadsLayout.setVisibility(View.VISIBLE);
        } else {
            noDownloadsLayout.setVisibility(View.GONE);
        }
        if (animate) {
            LayoutAnimationController controller =
                    AnimationUtils.loadLayoutAnimation(getApplicationContext(), R.anim.layout_slide_in_from_bottom);
            // Scrolling to the top first lets the slide-in animation play on the first rows.
            mRecyclerView.scrollToPosition(0);
            mRecyclerView.setLayoutAnimation(controller);
            mRecyclerView.scheduleLayoutAnimation();
        }
    }

    /* Device params stuff for Cardboard */
    private void createDeviceParams() {

        boolean created = true;
        String dir = Environment.getExternalStorageDirectory() + "/Cardboard";
        File externalFile = new File(dir);
        if (externalFile.isDirectory()) {
            log.d("createDeviceParams", "Cardboard dir exists");
            // check for file existence
            File df = new File(dir + "/current_device_params");
            if (!df.exists()) {
                log.d("createDeviceParams", "Create device params true");
            } else {
                created = false;
            }
        } else { // directory does not exist, create it
            log.d("createDeviceParams", "Cardboard dir does not exist, create it");
            try {
                boolean success = externalFile.mkdir();
                log.d("createDeviceParams", "Cardboard external dir created: " + success);
            } catch (Exception e) {
                e.printStackTrace();
                created = false;
            }
        }

        if (created) {
            // The copy is skipped when a file of this name exists in the app cache directory. The
            // copy itself is written to the external Cardboard directory.
            File ch = new File(getCacheDir() + "/current_device_params");
            if (!ch.exists()) {
                log.d("createDeviceParams", "Create current device params");
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = getAssets().open("current_device_params");
                    out = new FileOutputStream(new File(dir + "/current_device_params"));
                    int size;
                    byte[] buffer = new byte[1024];
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((size = in.read(buffer)) > 0) {
                        out.write(buffer, 0, size);
                    }
                    in.close();
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block closes both streams again and ignores any exceptions, so a
                    // failure partway still releases them.
                    try { if (in != null) in.close(); } catch (Exception ignored) { }
                    try { if (out != null) out.close(); } catch (Exception ignored) { }
                }
            } else {
                log.d("createDeviceParams", "Current device params already existed... shouldn't get here as it file shouldn't be unpacked");
            }
        }
    }
    //end device params stuff

    private boolean stillFeatured(String dateString) {
        // A null date means no end, so the item counts as still featured.
        if (dateString == null) {
            return true;
        }
        try {
            // The quoted 'Z' is matched as a literal character. The time is read in the
            // formatter's default time zone.
            SimpleDateFormat adventDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            Date date = adventDateFormat.parse(dateString);

            return (date.after(new Date()));

        } catch (Exception e) {
            Log.e("stillFeatured(): ", e.getMessage());
            return true;
        }
    }

    private boolean isConfigContent(int id) {
        // Needs mConfiguration to be non-null, which its only caller checks first.
        return ((mConfiguration.getContentConfig(id)) != null);
    }

    /**
     * Method to Add Remote ContentObject
     *
     * @param contentObject
     * @param index         Position in mAdapterData List
     */
    private void addContentItemToAdapter(ContentObject contentObject, int index) {

        if (mConfiguration != null) { // Edge and error case , if configuration Object is null , then fail safe add to mAdapteDataList All ContentObjects
            if (mConfiguration.getAllContentConfigs().size() > 0) {
                if (isConfigContent(contentObject.getId())) {
                    if (index == -1)
                        mAdapterData.add(contentObject);
                    else
                        mAdapterData.add(index, contentObject);
                }
            } else {
                if (index == -1)
                    mAdapterData.add(contentObject);
                else
                    mAdapterData.add(index, contentObject);
            }

        } else {
            if (index == -1)
                mAdapterData.add(contentObject);
            else
                mAdapterData.add(index, contentObject);
        }
    }

    private void addContentItemToAdapter(ContentObject contentObject) {
        // Appends to the end of mAdapterData.
        addContentItemToAdapter(contentObject, -1);
    }

    public void onEventMainThread(AdventDetailsUpdateEvent event){
        log.d("onEvent","AdventDetailsUpdateEvent : "+event.contentId);
        // Only the first advent details event triggers a full expiry check. Later events skip it.
        if (initialAdventDetailsUpdate) {
            checkExpiredContent();
            initialAdventDetailsUpdate = false;
        }
        // Audio is decrypted only for encrypted details with a non-empty key, and only when local
        // content exists for the id.
        if (event.adventDetails.encrypted && event.adventDetails.key != null && !event.adventDetails.key.isEmpty()) {
            ContentLocal localContent = WithinContentLoader.getInstance().getLocalContent(event.contentId);
            if (localContent != null) { //can be a demo advent, otherwise should exist
                DecryptAudioUtil.getInstance().decryptAudio(localContent, event.adventDetails.key);
            }
        }
    }

    /**
     * For each item with advent details, the expiry time is the start time plus the playback
     * duration. Expired items are deleted and removed from the list. Others get a self-destruct
     * alarm for the time left. Example: a duration of 3600000 ms with 1000 s already elapsed
     * schedules an alarm in 2600000 ms.
     */
    public void checkExpiredContent(){
        for (Iterator<ContentObject> iterator = mAdapterData.iterator(); iterator.hasNext(); ) {
            ContentObject co = iterator.next();
            if (mAdventManager.getAdventDetails(co.getId()) != null){

                String start_time = mAdventManager.getAdventDetails(co.getId()).start_time;
                int durationMillis = mAdventManager.getAdventDetails(co.getId()).playback_period_duration_millis;

                Calendar selfDestruct = Calendar.getInstance();
                Calendar featureTime = Calendar.getInstance();

                try {
                    Date date = AdventManager.getAdventDateFormat().parse(start_time);
                    featureTime.setTime(date);
                    selfDestruct.setTime(date);

                    // If the start time fails to parse, the stack trace is printed and both
                    // calendars keep the moment they were created.
                    selfDestruct.add(Calendar.MILLISECOND, durationMillis);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                Calendar currentTime = Calendar.getInstance();

                if (selfDestruct.before(currentTime)){
                    SelfDestructService.deleteContent(co.getId());
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // looping over mAdapterData.
                    iterator.remove();

                    mContentAdapter.notifyDataSetChanged();

                }else {
                    //Advent is currently Valid. Schedule Selfdestruct if after now
                    long msInFuture  = Math.abs(selfDestruct.getTimeInMillis()-Calendar.getInstance().getTimeInMillis());
                    SelfDestructService.setSelfDestructAlarm(co.getId(), msInFuture, this);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The search view is asked even if the category panel already handled the press, because
        // its call comes before the ||. If neither handles it, finishAffinity closes the task's
        // activities.
        boolean hasSubComponentHandledBackPress = categoryPanel.onBackPressed();
        hasSubComponentHandledBackPress = mSearchInputView.onBackPressed() || hasSubComponentHandledBackPress;
        if (!hasSubComponentHandledBackPress){
            finishAffinity();
        }
    }

    @Override
    public void onClick(View view) {
        // Opens the category panel from the banner. The debounce still starts when search is open,
        // even though the panel then stays closed.
        if (!isClickHandled && !isSplashVisible) {
            temporarilyDisableClicks();
            if (mSearchInputView.isOpen()){
                return;
            }

            VRSEApplication.getInstance().getTracker().AppEvent("categoryHeaderClicked");
            categoryPanel.open();
        }
    }

    /**
     * True from onCreate until hideLoadingSplash or the timeout clears it.
     */
    boolean isSplashVisible = false;
    /**
     * Runs when the spinner animation ends, after 30 seconds. It always clears isSplashVisible,
     * but reveals the list only if the overlay is still visible and no items have loaded. With
     * items present, the overlay stays until a thumbnail event hides it.
     */
    Runnable splashTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            final View splashOverlay = findViewById(R.id.selectContentLoadingOverlay);
            isSplashVisible = false;

            if (splashOverlay != null && splashOverlay.getVisibility() == View.VISIBLE && mAdapterData.size() == 0) {
                    splashOverlay.animate().alpha(0).start();
                    splashOverlay.setVisibility(View.GONE);
                    findViewById(R.id.selectContentList).animate().alpha(1.0f).start();
                    findViewById(R.id.header).animate().alpha(1.0f).start();
                    findViewById(R.id.selectContentBG).setVisibility(View.VISIBLE);
                    findViewById(R.id.selectContentBG).setAlpha(0);
                    findViewById(R.id.selectContentBG).animate().alpha(1).start();
            }
        }
    };
}
