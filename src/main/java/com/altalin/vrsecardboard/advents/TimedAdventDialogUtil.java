/*
 * Schedules and shows slide-up reminder panels for local content that has an event id and advent
 * details. The constructor registers with EventBus, keeps a weak reference to the activity, and
 * through startTimers either schedules reminders or shows panels at once. Each reminder is a
 * Runnable posted to one Handler and recorded in runnables by content id; when it fires it calls
 * displayDialog. Shown panels are kept in dialogs by content id, which blocks a second panel for
 * that id until closeDialog's exit animation drops the entry. cancelTimers unregisters from
 * EventBus and clears every pending callback on the handler.
 */
package com.altalin.vrsecardboard.advents;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.contentdownloadplugin.models.within.ContentLocal;
import com.altalin.vrsecardboard.R;
import com.altalin.vrsecardboard.activities.StartCountdownActivity;
import com.altalin.vrsecardboard.activities.VRCountDownActivity;
import com.altalin.vrsecardboard.util.VRSEUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Calendar;
import java.util.LinkedHashMap;

public class TimedAdventDialogUtil {
    SELogUtil log = new SELogUtil("TimedAdventDialogUtil");

    /**
     * Panels currently shown, keyed by content id; a non-null entry makes displayDialog return
     * early for that id.
     */
    SparseArray<View> dialogs = new SparseArray<>();
    /**
     * Pending reminder Runnables by content id, kept so onEvent can remove the old callback before
     * it schedules a new one.
     */
    SparseArray<Runnable> runnables = new SparseArray<>();
    /**
     * Button handlers read this and do nothing if the activity is no longer available.
     */
    WeakReference<Activity> activityRef;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds this object.
     */
    Handler handler;
    /**
     * The activity's content root; panels are inflated against it and added to it as its last
     * child.
     */
    ViewGroup parent;

    public TimedAdventDialogUtil(Activity activity, boolean setTimers) {
        log.d("TimedAdventDialogUtil");
        // Registration lets EventBus deliver AdventDetailsUpdateEvent to onEvent; cancelTimers is
        // the only place that unregisters.
        EventBus.getDefault().register(this);
        activityRef = new WeakReference<>(activity);
        handler = new Handler();
        // Must be set before startTimers, because with setTimers false that call reaches
        // displayDialog, which inflates into and adds to this parent.
        parent = (ViewGroup) activity.findViewById(android.R.id.content);
        startTimers(setTimers);
    }

    /**
     * With setTimers true, schedules a reminder for each qualifying item; with false, shows its
     * panel right away. An item qualifies only if it has a non-null event id and AdventManager
     * returns details for its id. A null map from the loader leaves nothing to do.
     */
    public void startTimers(boolean setTimers) {

        // set timers
        LinkedHashMap<Integer, ContentLocal> contentLocalHashMap = WithinContentLoader.getInstance().getLocalContent();
        if (contentLocalHashMap == null) {
            log.d("TimedAdventDialogUtil", "no local content");
            return;
        }

        for (ContentLocal contentLocal : contentLocalHashMap.values()) {
            if (contentLocal.getEventId() != null) {
                log.d("TimedAdventDialogUtil", "eventId=" + contentLocal.getEventId());
                AdventDetails adventDetails = AdventManager.getInstance().getAdventDetails(contentLocal.getId());
                if (adventDetails != null) {
                    if (setTimers) {
                        setTimer(adventDetails, contentLocal.getId());
                    } else {
                        displayDialog(contentLocal.getId());
                    }
                }
            }
        }
    }

    /**
     * Panels already on screen are left in place; only pending reminders and event delivery stop.
     */
    public void cancelTimers() {
        log.d("cancelTimers");
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Parses start_time with AdventManager's date format, moves it earlier by reminder_offset
     * milliseconds, and posts displayDialog after the remaining delay. Example: start 12:00:00
     * with reminder_offset 600000 gives 11:50:00, so at 11:45:00 the delay is 300000 ms. If the
     * reminder moment is now or already past, nothing is scheduled. A parse failure is only
     * logged.
     */
    private void setTimer(final AdventDetails adventDetails, final int contentId) {
        Calendar calendarEventStart = Calendar.getInstance();

        try {
            calendarEventStart.setTime(AdventManager.getAdventDateFormat().parse(adventDetails.start_time));
            calendarEventStart.add(Calendar.MILLISECOND, -adventDetails.reminder_offset);

            Calendar calendarNow = Calendar.getInstance();

            if (calendarNow.before(calendarEventStart)) {
                log.d("setTimer", "setting timer");
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        displayDialog(contentId);
                    }
                };
                // Recorded so onEvent can remove this exact Runnable; a later call for the same id
                // overwrites the map entry.
                runnables.put(contentId, runnable);
                handler.postDelayed(runnable, calendarEventStart.getTimeInMillis() - calendarNow.getTimeInMillis());
            }
        } catch (ParseException e) {
            log.e("setTimer");
        }
    }

    /**
     * Shows the reminder panel for one content id, skipping content that is not local and ids that
     * already have a panel. The panel gets an exit button, an optional VR launch button and a
     * magic-window launch button. If the thumbnail decodes, it is shown with a darkening gradient,
     * and the panel slides up into view.
     */
    private void displayDialog(final int contentId) {
        log.d("displayDialog");

        if (!WithinContentLoader.getInstance().isLocal(contentId)) {
            log.d("displayDialog", "content is not local. Not displaying reminder");
            return;
        }

        if (dialogs.get(contentId) != null) {
            return;
        }

        final View dialog;
        if (VRSEUtil.isTablet()) {
            // Passing parent with attachToRoot false gives the root the parent's layout params
            // without attaching it; addView at the end attaches it.
            dialog = LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.event_starting_soon_tablet, parent, false);
        } else {
            dialog = LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.event_starting_soon, parent, false);
        }
        dialogs.put(contentId, dialog);

        dialog.findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeDialog(contentId);
            }
        });

        // Only wired when the inflated layout contains a VR button; the exit and magic-window
        // buttons are looked up without this check.
        if (dialog.findViewById(R.id.btnLaunchVR) != null) {
            dialog.findViewById(R.id.btnLaunchVR).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        activity.startActivity(VRCountDownActivity.Companion.getAdventIntent(activity, contentId));
                        // Hiding rather than closing leaves the entry in dialogs, so displayDialog
                        // will not show this id again until closeDialog drops it.
                        dialog.setVisibility(View.GONE);
                    }
                }
            });
        }

        dialog.findViewById(R.id.btnLaunchMagicWindow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.startActivity(StartCountdownActivity.Companion.getAdventIntent(activity, contentId));
                    dialog.setVisibility(View.GONE);
                }
            }
        });

        File thumbnailFile = ContentManager.getThumbnailFile(WithinContentLoader.getInstance().getLocalContent(contentId));
        log.d("displayDialog", "thumbnailFile exists=" + thumbnailFile.exists());

        // decodeFile yields null when the file is missing or cannot be decoded; in that case the
        // thumbnail view keeps whatever the layout gives it.
        Bitmap bitmap = BitmapFactory.decodeFile(thumbnailFile.getAbsolutePath());
        if (bitmap != null) {
            // Canvas needs a mutable bitmap; createBitmap with a config returns one, and the
            // decoded image is drawn into it first.
            Bitmap bitmapGradient = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmapGradient);
            canvas.drawBitmap(bitmap, 0, 0, null);

            // The gradient covers the bottom 35% of the image, running from transparent at 65% of
            // the height to opaque black at the bottom edge; for a 400-pixel-tall image that is y
            // 260 to 400.
            float start = bitmap.getHeight() * .65f;
            float end = bitmap.getHeight();
            Shader shader = new LinearGradient(0, start, 0, end, 0x00000000, 0xff000000, Shader.TileMode.CLAMP);
            Paint paint = new Paint();

            paint.setDither(true);
            paint.setShader(shader);
            canvas.drawRect(0, start, bitmap.getWidth(), end, paint);

            ((ImageView)dialog.findViewById(R.id.thumbnail)).setImageBitmap(bitmapGradient);
        }

        // The height is known only after layout, so the start offset is set on the first pre-draw.
        // The listener removes itself first so the slide runs once. It starts one full panel
        // height below its laid-out position and moves up to 0 over 500 ms.
        dialog.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                dialog.getViewTreeObserver().removeOnPreDrawListener(this);
                dialog.setTranslationY(dialog.getHeight());
                dialog.animate().translationY(0).setDuration(500);
                return true;
            }
        });

        parent.addView(dialog);
    }

    /**
     * Slides the panel down by its own height over 300 ms, then hides it and drops its dialogs
     * entry so displayDialog can show that id again. An id with no panel is ignored.
     */
    public void closeDialog(final int id) {
        final View dialog = dialogs.get(id);
        if (dialog == null) {
            return;
        }

        dialog.animate().translationY(dialog.getHeight()).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // the view may have changed so fetch it
                View dialog = dialogs.get(id);
                if (dialog != null) {
                    dialog.setVisibility(View.GONE);
                    dialogs.remove(id);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Handle updated advent details by resetting the reminder timer.
     */
    @SuppressWarnings("unused")
    public void onEvent(AdventDetailsUpdateEvent event) {
        log.d("onEvent", "AdventDetailsUpdateEvent");

        // cancel previous timer
        Runnable runnable = runnables.get(event.contentId);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
        }
        // If the new reminder time has already passed, setTimer schedules nothing, so after the
        // removal above this id has no pending reminder.
        setTimer(event.adventDetails, event.contentId);
    }
}
