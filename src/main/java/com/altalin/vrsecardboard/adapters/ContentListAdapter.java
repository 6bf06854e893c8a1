/*
 * Feeds a RecyclerView grid of content items. It keeps the full list from the latest update in
 * masterSet, shows only the items picked by an id filter, and lets DiffUtil animate changes
 * between the last shown list and the new one. Each bound cell loads its main image through Glide
 * and shows a download icon or a progress circle, whose state comes from a DownloadService the
 * adapter binds to on construction and from one polling loop on a shared Handler. Holders
 * subscribe to the default EventBus so resume, advent-detail and download-success events can
 * refresh them. The owner must call onDestroy to unbind the service, stop polling and unregister
 * holders.
 */
package com.altalin.vrsecardboard.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.altalin.NetworkListeningInterface;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.DownloadService;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.events.DownloadSuccessEvent;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.contentdownloadplugin.managers.StoreManager;
import com.altalin.contentdownloadplugin.models.within.ContentObject;
import com.altalin.contentdownloadplugin.models.within.DisplayImageSize;
import com.altalin.contentdownloadplugin.models.within.ImageType;
import com.altalin.vrse.advents.AdventStateMachine;
import com.altalin.vrse.advents.AdventStates;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.advents.AdventCountdown;
import com.altalin.vrsecardboard.advents.AdventDetailsUpdateEvent;
import com.altalin.vrsecardboard.advents.AdventManager;
import com.altalin.vrsecardboard.advents.AdventTimerView;
import com.altalin.vrsecardboard.events.ImageLoadedEvent;
import com.altalin.vrsecardboard.events.OnResumeEvent;
import com.altalin.vrsecardboard.util.FontUtil;
import com.altalin.vrsecardboard.util.VRSEUtil;
import com.altalin.vrsecardboard.widgets.ProgressCircle;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * RecyclerView adapter for the content grid.
 */
public class ContentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final SELogUtil log = new SELogUtil(ContentListAdapter.class.getSimpleName());
    /**
     * Shared by the image requests that attach it, this listener posts ImageLoadedEvent whether a
     * load succeeds or fails, so a subscriber can count finished loads. Returning false in both
     * callbacks leaves Glide's normal handling, drawing the image or the error placeholder, in
     * place.
     */
    private static RequestListener imageLoadedCallback = new RequestListener() {
        @Override
        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
            EventBus.getDefault().post(new ImageLoadedEvent());
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
            EventBus.getDefault().post(new ImageLoadedEvent());
            return false;
        }
    };
    /**
     * View type codes switched on when holders are created and bound; any other code falls back to
     * the content layout.
     */
    final int CONTENT_VIEW = 0;
    final int EVENT_VIEW = 1;
    /**
     * The one progress circle whose polling loop is running; setIconState compares against it so a
     * recycled circle stops being updated for its old item.
     */
    ProgressCircle mActiveProgressCircle;
    /**
     * Tied to the looper of the thread that builds the adapter; it carries the progress polling
     * runnable, and cancelProgressCircle clears everything queued on it.
     */
    Handler mHandler = new Handler();
    private final String mComingSoonText;
    private OnItemClickListener itemClickListener;
    private ArrayList<Integer> filterData = new ArrayList<>(); // Controls which items are displayed.
    private ArrayList<ContentObject> mDataset = new ArrayList<>(); // Controls view data.
    private DownloadService mDownloadService;
    private ServiceConnection mConnection;
    private boolean mIsBound = false;
    /**
     * Full list from the latest update, before filtering; getFiltered and setFilter start from it.
     */
    private ArrayList<ContentObject> masterSet = new ArrayList<>();
    /**
     * Holders currently subscribed to the EventBus, kept so onDestroy can unregister any that are
     * still present.
     */
    private final ArrayList<Object> mRegisteredHolders = new ArrayList<>();
    private final Context mContext;

    /**
     * The caller's list is used as is, not copied, until update or setFilter replaces mDataset.
     * Binding starts here, so mDownloadService stays null and isDownloading returns false until
     * the connection callback runs.
     */
    public ContentListAdapter(Context context, final RecyclerView recyclerView,
                              final ArrayList<ContentObject> myDataset) {
        mDataset = myDataset;
        mContext = context;
        mComingSoonText = mContext.getString(R.string.coming_soon_item);
        bindDownloadService();
    }

    /**
     * Counts items from the last update, ignoring the filter; it is zero before the first update
     * even if the constructor received items.
     */
    public int getUnfilteredSize() {
        return masterSet.size();
    }

    /**
     * Replaces the master set with the map's values in insertion order, refilters, and lets
     * DiffUtil work out inserts, removals and moves against the previous visible list instead of
     * redrawing everything.
     */
    public void update(final LinkedHashMap<Integer, ContentObject> contentObjects) {
        // The old list is snapshotted before masterSet changes and mDataset is reassigned, so the
        // diff compares what the RecyclerView last saw against the new list.
        final ArrayList<ContentObject> oldContentData = (ArrayList<ContentObject>) mDataset.clone();
        // With a null filter mDataset and masterSet are the same list, so clearing here would also
        // empty the old snapshot if it had not been cloned first.
        masterSet.clear();
        masterSet.addAll(contentObjects.values());
        final ArrayList<ContentObject> newContentData = new ArrayList<>(getFiltered(masterSet));
        mDataset = newContentData;
        // Items match by id, and a matched item is redrawn only when its location, main image or
        // id differ. Example: old [3,5] and new [5,3,8] with unchanged fields dispatch as a move
        // plus an insert of 8, with no rebinding of 3 or 5.
        DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldContentData.size();
            }

            @Override
            public int getNewListSize() {
                return newContentData.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return newContentData.get(newItemPosition).getId() ==
                        oldContentData.get(oldItemPosition).getId();
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                ContentObject oldItem = oldContentData.get(oldItemPosition);
                ContentObject newItem = newContentData.get(newItemPosition);
                // Location is read with equals on the old item, so it must be non-null there.
                boolean sameLocation = oldItem.getLocation().equals(newItem.getLocation());
                // Objects.equals lets a missing main image on both sides count as the same.
                boolean sameImage = Objects.equals(oldItem.getImage(ImageType.MAIN), newItem.getImage(ImageType.MAIN));
                boolean sameId = oldItem.getId() == newItem.getId();
                return sameLocation && sameImage && sameId;
            }
        }).dispatchUpdatesTo(ContentListAdapter.this);
    }

    /**
     * Returns items in the order of the filter ids, not of data: filter [7,3] over data [3,5,7]
     * yields [7,3]. An id listed twice adds its item twice, an empty filter yields an empty list,
     * and a null filter returns data itself rather than a copy.
     */
    private ArrayList<ContentObject> getFiltered(ArrayList<ContentObject> data) {
        ArrayList<ContentObject> filteredData = new ArrayList<>();
        if (filterData != null) {
            for (int id : filterData) {
                for (ContentObject contentObject : data) {
                    if (id == contentObject.getId()) {
                        filteredData.add(contentObject);
                    }
                }
            }
        } else {
            filteredData = data;
        }
        return filteredData;
    }

    /**
     * Applies the ids to masterSet and redraws the whole grid with no diff animation; passing null
     * shows every item.
     */
    public void setFilter(ArrayList<Integer> contentFilter) {
        filterData = contentFilter;
        mDataset = getFiltered(masterSet);
        notifyDataSetChanged();
    }

    /**
     * Takes a caller-supplied list directly, bypassing masterSet and filterData, and redraws
     * everything.
     */
    public void filter(ArrayList<ContentObject> dataset, boolean isUnfiltered) {
        mDataset = dataset;
        notifyDataSetChanged();
    }

    /**
     * Every ContentViewHolder registered on the bus recomputes its icon and progress state when
     * this event arrives.
     */
    public void onResume() {
        EventBus.getDefault().post(new OnResumeEvent());
    }

    /**
     * Reflects the filtered list, so it is true when the filter matches nothing even if masterSet
     * holds items.
     */
    public boolean hasNoVisibleContent() {
        return mDataset.isEmpty();
    }

    /**
     * Stops an event cell's countdown when it leaves the screen so ticks no longer write into a
     * detached timer view; a later details update builds a new countdown.
     */
    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof EventViewHolder) {
            EventViewHolder eventHolder = (EventViewHolder) holder;
            if (eventHolder.countdown != null) {
                log.d("onViewDetachedFromWindow", "cancel countdown", String.valueOf(eventHolder.id));
                eventHolder.countdown.cancel();
                eventHolder.countdown = null;
            }
        }
    }

    /**
     * The switch returns for both known types; an unknown type falls through to the plain content
     * layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case CONTENT_VIEW:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_content, parent, false);
                return new ContentViewHolder(view);
            case EVENT_VIEW:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_event_content, parent, false);
                return new EventViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_content, parent, false);
        return new ContentViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        return CONTENT_VIEW;
    }

    /**
     * Dispatches on the holder's own type, so the layout chosen when creating the holder and the
     * bind method agree; unknown types are bound as content.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ContentObject content = mDataset.get(position);
        switch (holder.getItemViewType()) {
            case CONTENT_VIEW:
                ContentViewHolder contentHolder = (ContentViewHolder) holder;
                contentHolder.bindContent(content);
                break;
            case EVENT_VIEW:
                EventViewHolder eventHolder = (EventViewHolder) holder;
                eventHolder.bindEventContent(content);
                break;
            default:
                contentHolder = (ContentViewHolder) holder;
                contentHolder.bindContent(content);
                break;
        }
    }

    /**
     * On recycle the holder leaves the EventBus and mRegisteredHolders; bindContent registers it
     * again when it is reused.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        ((ContentViewHolder) holder).onDestroy();
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Binding is asynchronous: mIsBound is set as soon as the request is made, while
     * mDownloadService is filled in only when onServiceConnected runs.
     */
    public void bindDownloadService() {
        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder binder) {
                mDownloadService = ((DownloadService.DownloadServiceBinder) binder).getService();
            }

            // On a disconnect the adapter unbinds once and clears the flag so onDestroy does not
            // unbind again; any exception from unbinding is ignored.
            public void onServiceDisconnected(ComponentName className) {
                try {
                    if (mIsBound) {
                        mContext.unbindService(this);
                    }
                    mIsBound = false;
                } catch (Exception e) {
                    // Unable to unbind from service.
                }
            }
        };
        mContext.bindService(new Intent(mContext, DownloadService.class), mConnection,
                Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    /**
     * && binds tighter than ||, so this is true when the service is connected and the id is
     * downloading, or when the id is queued and is also the service's active download. Example: id
     * 12 queued while 9 is active gives false; once 12 becomes active it gives true.
     */
    public boolean isDownloading(int contentId) {
        return mDownloadService != null &&
                (DownloadService.isDownloading(contentId) ||
                        DownloadService.isQueued(contentId) &&
                                mDownloadService.getActiveDownload() == contentId);
    }

    /**
     * Picks the cell's indicator in priority order: running download, then queued, then the item's
     * location string. The loop is stopped first only when this circle is the active one, since a
     * recycled holder brings its old circle back.
     */
    public void setIconState(ProgressCircle progress, ImageView localContentIcon, ContentObject item) {
        if (mActiveProgressCircle == progress) cancelProgressCircle();
        if (isDownloading(item.getId())) {
            setDownloadingProgressCircle(progress, item.getId());
            localContentIcon.setVisibility(View.GONE);
            return;
        } else if (DownloadService.isQueued(item.getId())){
            log.d("setIconState", String.valueOf(item.getId()), "isQueued");
            progress.setProgress(0);
            progress.setVisibility(View.VISIBLE);
            localContentIcon.setVisibility(View.GONE);
            return;
        }
        // Location strings are matched exactly; a null location makes the String switch throw.
        switch (item.getLocation()) {
            // Sideloaded items show their own arrow icon instead of the progress circle.
            case "sideloaded":
                log.d("setIconState", String.valueOf(item.getId()), item.getLocation());
                progress.setVisibility(View.GONE);
                localContentIcon.setVisibility(View.VISIBLE);
                localContentIcon.setImageResource(R.drawable.ic_sideloaded_arrow);
                break;
            // These three location values share the local-content icon.
            case "gearVR":
                // Intentional fall through.
            case "googlePlay":
                // Intentional fall through.
            case "local":
                log.d("setIconState", String.valueOf(item.getId()), item.getLocation());
                progress.setVisibility(View.GONE);
                localContentIcon.setImageResource(R.drawable.ic_local_content);
                localContentIcon.setVisibility(View.VISIBLE);
                break;
            // Any other location hides both indicators, then shows a running download or, when
            // downloaded info reports an update is required, the local icon.
            default:
                progress.setVisibility(View.GONE);
                localContentIcon.setVisibility(View.GONE);
                if (isDownloading(item.getId())) {
                    setDownloadingProgressCircle(progress, item.getId());
                    localContentIcon.setVisibility(View.GONE);
                } else if (item.getDownloadedInfo() != null &&
                        item.getDownloadedInfo().isUpdateRequired()) {
                    localContentIcon.setImageResource(R.drawable.ic_local_content);
                    localContentIcon.setVisibility(View.VISIBLE);
                }
        }
    }

    /**
     * Shows the circle and starts a loop that reads progress from the service and reposts itself
     * every 34 ms while the download runs. If the item drops back to queued the circle stays
     * visible at zero; otherwise it is hidden. Either way the loop ends and mActiveProgressCircle
     * is cleared.
     */
    public void setDownloadingProgressCircle(final ProgressCircle progressCircle, final int contentId) {
        log.d("setDownloadingProgressCircle", "" + contentId);
        progressCircle.setVisibility(View.VISIBLE);
        mActiveProgressCircle = progressCircle;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isDownloading(contentId)) {
                    // isDownloading has just confirmed mDownloadService is set, so this call does
                    // not see null.
                    float progress = mDownloadService.getProgress(contentId);
                    progressCircle.setProgress(progress);
                    mHandler.postDelayed(this, 34);
                } else if (DownloadService.isQueued(contentId)) {
                    progressCircle.setProgress(0);
                    mActiveProgressCircle = null;
                } else {
                    progressCircle.setVisibility(View.GONE);
                    mActiveProgressCircle = null;
                }
            }
        });
    }

    /**
     * Removes every callback and message on the adapter's handler, not only the progress loop, and
     * drops the reference to the circle.
     */
    public void cancelProgressCircle() {
        mHandler.removeCallbacksAndMessages(null); // Stop the progress loop.
        mActiveProgressCircle = null; // Break ref to active progress circle when leaving the view.
    }

    /**
     * Call when the grid is torn down: it unbinds the service if bound, stops polling, and
     * unregisters every holder still tracked, including holders never recycled.
     */
    public void onDestroy() {
        if (mIsBound) {
            mContext.unbindService(mConnection);
        }
        cancelProgressCircle();
        mIsBound = false;
        // Holders may already have left the bus through a recycle, so each is checked before it is
        // unregistered.
        for (Object holder : mRegisteredHolders) {
            if (EventBus.getDefault().isRegistered(holder)) {
                EventBus.getDefault().unregister(holder);
            }
        }
        mRegisteredHolders.clear();
    }

    /**
     * Receives the content id bound to the tapped cell and that cell's holder.
     */
    public interface OnItemClickListener {
        void onItemClick(int contentId, RecyclerView.ViewHolder viewholder);
    }

    /**
     * Plain grid cell holding the image, the local-content icon and the progress circle, with
     * clicks taken on the frame layout.
     */
    public class ContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        DisplayImageSize imageSize = VRSEUtil.getImageSize(false);
        public ImageView imageView;
        public ImageView localContentIcon;
        public ProgressCircle progressCircle;
        private int id;
        private ContentObject item;

        public ContentViewHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.itemContentImage);
            localContentIcon = (ImageView) v.findViewById(R.id.localContentIcon);
            progressCircle = (ProgressCircle) v.findViewById(R.id.downloadProgress);
            // Content cells use the small variant of the progress circle.
            progressCircle.setUsingSmallProgress();
            v.findViewById(R.id.itemContentFrameLayout).setOnClickListener(this);
            imageSize = VRSEUtil.getImageSize(false);
        }

        /**
         * Stores id and item for later clicks and resume events, loads the image, sets the
         * indicator and transition name, and joins the EventBus on first bind or after a recycle.
         */
        public void bindContent(ContentObject content) {
            log.d("bindContentLink", content.getId() + " : " + content.getTitle());
            VRSEUtil.getImageSize(false);
            id = content.getId();
            item = content;
            try {
                String url;
                url = WithinContentLoader.getInstance().getImage(content.getId(), ImageType.MAIN);
                if (url == null) {
                    Glide.with(mContext).load(R.drawable.item_content_bg)
                            .dontAnimate()
                            .into(imageView);
                } else if (url.contains("http")) {
                    Glide.with(mContext).load(url)
                            .placeholder(R.drawable.placeholder)
                            .listener(imageLoadedCallback)
                            .dontAnimate()
                            .into(imageView);
                } else if (url.contains(" ")) {
                    Glide.with(mContext).load("file://" + url)
                            .placeholder(R.drawable.placeholder)
                            .listener(imageLoadedCallback)
                            .dontAnimate()
                            .into(imageView);
                } else {
                    Glide.with(mContext).load(new File(url))
                            .placeholder(R.drawable.placeholder)
                            .listener(imageLoadedCallback)
                            .dontAnimate()
                            .into(imageView);
                }
            } catch (IllegalArgumentException e) {
                // On IllegalArgumentException the default background is shown, this time with the
                // listener so the load is still reported.
                e.printStackTrace();
                Glide.with(mContext).load(R.drawable.item_content_bg)
                        .listener(imageLoadedCallback)
                        .dontAnimate()
                        .into(imageView);
            }
            imageView.setContentDescription(content.getTitle());
            setIconState(progressCircle, localContentIcon, content);
            // Transition names need API 21 or later; the content id is used as the name so a
            // shared-element transition can find this cell's image.
            if (Build.VERSION.SDK_INT >= 21) {
                imageView.setTransitionName(String.valueOf(content.getId()));
            }
            // Registering only when absent keeps a rebound holder from subscribing twice or being
            // listed twice in mRegisteredHolders.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
                mRegisteredHolders.add(this);
            }
        }

        /**
         * Passes the bound id and hides the local icon while keeping its space; nothing happens
         * without a listener.
         */
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(id, this);
                localContentIcon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Reached through OnResumeEvent; the indicator is recomputed only after a first bind has
         * set item.
         */
        public void onEvent(OnResumeEvent event) {
            if (item != null && progressCircle != null && localContentIcon != null) {
                setIconState(progressCircle, localContentIcon, item);
            }
        }

        public void onDestroy() {
            EventBus.getDefault().unregister(this);
            mRegisteredHolders.remove(this);
        }

    }

    /**
     * Event cell for an advent: besides image and download indicator it shows message, info and
     * badge texts and a countdown timer, driven by an AdventStateMachine created on the first
     * AdventDetailsUpdateEvent.
     */
    public class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        DisplayImageSize imageSize = VRSEUtil.getImageSize(false);
        public ImageView imageView;
        public TextView messageText;
        public TextView infoText;
        public TextView badgeText;
        public AdventTimerView timerView;
        public AdventCountdown countdown;
        public ImageView localContentIcon;
        public ProgressCircle progressCircle;
        public AdventStateMachine mStateMachine;
        /**
         * The holder's own handler, separate from the adapter's, created together with the state
         * machine; expiry runnables are posted on it, so it must exist before computeTimerState
         * runs.
         */
        public Handler mHandler;
        private int id;

        /**
         * Unlike content cells, event cells join the EventBus as soon as they are built.
         */
        public EventViewHolder(View eventContent) {
            super(eventContent);
            imageView = (ImageView) eventContent.findViewById(R.id.itemContentImage);
            messageText = (TextView) eventContent.findViewById(R.id.messageText);
            infoText = (TextView) eventContent.findViewById(R.id.infoText);
            badgeText = (TextView) eventContent.findViewById(R.id.badgeText);
            FontUtil.applyFont(mContext.getAssets(), FontUtil.Font.BOLD, badgeText);
            badgeText.setAllCaps(true);
            timerView = (AdventTimerView) eventContent.findViewById(R.id.timerView);
            localContentIcon = (ImageView) eventContent.findViewById(R.id.localContentIcon);
            progressCircle = (ProgressCircle) eventContent.findViewById(R.id.downloadProgress);
            // Tablets take clicks on the image instead of the frame, enlarge the texts, pad the
            // info text by 30dp and widen the timer to 1024dp; applyDimension converts dp to
            // pixels, so 30dp on a density-2.0 screen is 60px.
            if (VRSEUtil.isTablet()) {
                eventContent.findViewById(R.id.itemContentImage).setOnClickListener(this);
                messageText.setTextSize(30);
                infoText.setTextSize(20);
                badgeText.setTextSize(20);
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                        mContext.getResources().getDisplayMetrics());
                infoText.setPadding(padding, padding, padding, padding);
                ViewGroup.LayoutParams layoutParams = timerView.getLayoutParams();
                layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1024,
                        mContext.getResources().getDisplayMetrics());
                timerView.setLayoutParams(layoutParams);
            } else {
                eventContent.findViewById(R.id.itemContentFrameLayout).setOnClickListener(this);
            }
            imageSize = VRSEUtil.getImageSize(false);
            EventBus.getDefault().register(this);
            mRegisteredHolders.add(this);
        }

        /**
         * Loads the thumbnail, sets the download indicator, then applies fonts and the offline and
         * expired rules.
         */
        public void bindEventContent(ContentObject content) {
            log.d("bindEventContentLink", content.getTitle());
            id = content.getId();
            VRSEUtil.getImageSize(false);
            try {
                Glide.with(mContext).load(ContentManager.getThumbnail(content))
                        .dontAnimate()
                        .placeholder(R.drawable.placeholder)
                        .listener(imageLoadedCallback)
                        .into(imageView);
            } catch (IllegalArgumentException e) {
                Glide.with(mContext).load(R.drawable.item_content_bg)
                        .dontAnimate()
                        .listener(imageLoadedCallback)
                        .into(imageView);
            }
            setIconState(progressCircle, localContentIcon, content);
            setupViews(content);
        }

        /**
         * Typefaces are read from assets again on every bind.
         */
        public void setupViews(ContentObject content) {
            Typeface messageFont = Typeface.createFromAsset(mContext.getAssets(), "TradeGothicBold.ttf");
            Typeface infoFont = Typeface.createFromAsset(mContext.getAssets(), "TradeGothicNo.ttf");
            messageText.setTypeface(messageFont);
            infoText.setTypeface(infoFont);
            FontUtil.applyFont(mContext.getAssets(), FontUtil.Font.LIGHT, badgeText);
            messageText.setAllCaps(true);
            infoText.setAllCaps(true);
            badgeText.setAllCaps(true);
            // Offline, the timer is hidden, the info text stays invisible but keeps its space, and
            // the offline message replaces the message text.
            if (!NetworkListeningInterface.hasInternet(mContext)) {
                timerView.setVisibility(View.GONE);
                infoText.setVisibility(View.INVISIBLE);
                messageText.setVisibility(View.VISIBLE);
                messageText.setText(R.string.offline_advent_message);
            }
            // If the timer has expired, don't show it.
            if (mStateMachine != null
                    && mStateMachine.getCurrentTimerState() == AdventStates.TimerState.EXPIRED) {
                mDataset.remove(content);
            }
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(id, this);
            }
        }

        /**
         * Every registered event holder receives every details update. The first creates the state
         * machine for the event's contentId along with the holder's handler; later ones pass only
         * the new details. Timer state is computed before content state.
         */
        public void onEvent(AdventDetailsUpdateEvent adventDetailsUpdateEvent) {
            log.d("onEvent", "AdventDetailsUpdateEvent");
            if (mStateMachine == null) {
                mStateMachine = new AdventStateMachine(adventDetailsUpdateEvent.contentId,
                        adventDetailsUpdateEvent.adventDetails, badgeText, messageText, infoText, timerView);
                mHandler = new Handler();
            } else {
                mStateMachine.updateAdventDetails(adventDetailsUpdateEvent.adventDetails);
            }
            computeTimerState(adventDetailsUpdateEvent.adventDetails.start_time,
                    adventDetailsUpdateEvent.adventDetails.playback_period_duration_millis);
            computeContentState(adventDetailsUpdateEvent.contentId);
        }

        /**
         * Priority is watched, then stored locally, then a short-lived service bind decides
         * between downloading and not downloaded. It expects mStateMachine to have been created by
         * an earlier details update.
         */
        private void computeContentState(final int contentId) {
            if (StoreManager.isWatchedContent(mContext, contentId)) {
                log.d("computeContentState", "CONTENT_WATCHED");
                mStateMachine.setContentState(AdventStates.ContentState.CONTENT_WATCHED);
            } else if (WithinContentLoader.getInstance().isLocal(contentId)) {
                log.d("computeContentState", "CONTENT_DOWNLOADED");
                mStateMachine.setContentState(AdventStates.ContentState.CONTENT_DOWNLOADED);
            } else {
                // Is it downloading or not downloaded?
                ServiceConnection connection = new ServiceConnection() {
                    // The answer comes from DownloadService's static isDownloading; the connection
                    // is then released through the adapter's shared mIsBound flag.
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        ((DownloadService.DownloadServiceBinder) service).getService();
                        // Check if we're already downloading this contentId.
                        if (DownloadService.isDownloading(contentId)) {
                            log.d("computeContentState", "CONTENT_DOWNLOADING");
                            mStateMachine.setContentState(AdventStates.ContentState.CONTENT_DOWNLOADING);
                        } else {
                            log.d("computeContentState", "CONTENT_NOT_DOWNLOADED");
                            mStateMachine.setContentState(AdventStates.ContentState.CONTENT_NOT_DOWNLOADED);
                        }
                        if (mIsBound) {
                            mContext.unbindService(this);
                        }
                        mIsBound = false;
                    }

                    public void onServiceDisconnected(ComponentName className) { /* No need to implement. */ }
                };
                mContext.bindService(new Intent(mContext, DownloadService.class), connection,
                        Context.BIND_AUTO_CREATE);
                mIsBound = true;
            }
        }

        /**
         * Splits time into three windows around the start time. Example: start 10:00, duration
         * 3,600,000 ms. At 09:30 the state is BEFORE_START with a 1,800,000 ms countdown; at 10:20
         * it is PLAYBACK_PERIOD with expiry posted 2,400,000 ms later; at 11:00 or after it is
         * EXPIRED, since now is not before the end.
         */
        private void computeTimerState(String adventStartTime, final int playbackPeriodDuration) {
            final Calendar adventStartTimeCalendar = Calendar.getInstance();
            final Calendar adventEndTimeCalendar = Calendar.getInstance();
            try {
                Date adventStartTimeDate = AdventManager.getAdventDateFormat().parse(adventStartTime);
                adventStartTimeCalendar.setTime(adventStartTimeDate);
                adventEndTimeCalendar.setTime(adventStartTimeDate);
                // The duration is an int, so the playback period cannot exceed Integer.MAX_VALUE
                // ms, about 24.8 days.
                adventEndTimeCalendar.add(Calendar.MILLISECOND, playbackPeriodDuration);
                final Calendar todayCalendar = Calendar.getInstance();
                log.d("computeTimerState", "startTime = " + adventStartTime);
                if (todayCalendar.before(adventStartTimeCalendar)) {
                    log.d("computeTimerState", "BEFORE_START");
                    mStateMachine.setTimerState(AdventStates.TimerState.BEFORE_START);
                    // Any earlier countdown is cancelled so repeated updates leave only one
                    // running.
                    if (countdown != null) {
                        countdown.cancel();
                        countdown = null;
                    }
                    countdown = new AdventCountdown(adventStartTimeCalendar.getTimeInMillis() -
                            todayCalendar.getTimeInMillis(), new AdventCountdown.CountdownListener() {
                        @Override
                        public void onCountdownTick(long days, long hours, long minutes, long seconds) {
                            timerView.setTimeRemaining(days, hours, minutes, seconds);
                        }

                        @Override
                        public void onCountdownFinish() {
                            // When the countdown ends, playback starts and expiry is scheduled a
                            // full duration later, which matches the end time computed above.
                            mStateMachine.setTimerState(AdventStates.TimerState.PLAYBACK_PERIOD);
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mStateMachine.setTimerState(AdventStates.TimerState.EXPIRED);
                                }
                            }, playbackPeriodDuration);
                        }
                    });
                } else if (todayCalendar.before(adventEndTimeCalendar)) {
                    log.d("computeTimerState", "PLAYBACK_PERIOD");
                    mStateMachine.setTimerState(AdventStates.TimerState.PLAYBACK_PERIOD);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mStateMachine.setTimerState(AdventStates.TimerState.EXPIRED);
                        }
                    }, adventEndTimeCalendar.getTimeInMillis() - todayCalendar.getTimeInMillis());
                } else {
                    log.d("computeTimerState", "EXPIRED");
                    mStateMachine.setTimerState(AdventStates.TimerState.EXPIRED);
                }
            } catch (ParseException e) {
                // A start time the advent date format cannot parse leaves the timer state as it
                // was and is only logged.
                log.e(e, "onEvent", "EventDetailsUpdateEvent ");
            }
        }

        /**
         * Only a success for this holder's id triggers a recompute, which then reports watched or
         * downloaded if the store or loader say so.
         */
        public void onEvent(DownloadSuccessEvent downloadSuccessEvent) {
            if (downloadSuccessEvent.contentId == id) {
                computeContentState(id);
            }
        }
    }

}
