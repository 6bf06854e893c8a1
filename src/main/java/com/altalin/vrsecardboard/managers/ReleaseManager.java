package com.altalin.vrsecardboard.managers;

import com.altalin.contentdownloadplugin.models.within.Content;
import com.altalin.contentdownloadplugin.models.within.DisplayContent;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;
import com.altalin.contentdownloadplugin.utils.ContentDateUtil;
import com.altalin.vrsecardboard.advents.AdventCountdown;
import com.altalin.vrsecardboard.advents.AdventTimerView;
import com.altalin.vrsecardboard.events.ContentReleasedEvent;

import de.greenrobot.event.EventBus;

import java.util.Date;

/**
 * A manager that holds the methods and utilities needed to check the
 * state of content in relation to the present date.
 */
public class ReleaseManager {

    /**
     * Checks to see if the release date has already happened and the content is released.
     * @param content
     * @return
     */
    public static boolean isReleased(Content content) {
        return ContentDateUtil.isReleased(content);
    }

    /**
     * Returns the millis until the release date is reached.
     * @param content
     * @return
     */
    public static long getMillisRemaining(Content content) {
        return ContentDateUtil.getMillisRemaining(content);
    }

    /**
     * Any exception, including a bad date string, returns 0, the same as zero days.
     */
    public static long getDaysReleased(Content content) {
        try {
            return getDateDifference(getDateFormatted(content.getReleaseDate()));
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public static long getDateDifference(Date dateOne) {
        return ContentDateUtil.getDateDifference(dateOne);
    }

    public static boolean isExpired(WithinContentLinkV1 dateField) {
        return ContentDateUtil.isExpired(dateField);
    }

    /**
     * Compute the timer state for the content. This will setup a countdown
     * for the release date for the content and keep the timer view
     * updated with the time remaining.
     * <p>
     * A release event will be posted via the event bus when the timer completes.
     * @param displayContent
     * @param adventCountdown
     * @param adventTimerView
     * @return the new countdown, for the caller to cancel when it computes the state again
     */
    public static AdventCountdown computeTimerState(final DisplayContent displayContent,
                                         AdventCountdown adventCountdown,
                                         final AdventTimerView adventTimerView) {
        // Stops the caller's previous countdown so two timers do not update the same view.
        if (adventCountdown != null) {
            adventCountdown.cancel();
        }

        // millis remaining until release
        long millisRemaining = getMillisRemaining(displayContent);

        return new AdventCountdown(millisRemaining, new AdventCountdown.CountdownListener() {
            @Override
            public void onCountdownTick(long days, long hours, long minutes, long seconds) {
                // Each tick passes the remaining time already split into days, hours, minutes and
                // seconds.
                adventTimerView.setTimeRemaining(days, hours, minutes, seconds);
            }

            @Override
            public void onCountdownFinish() {
                // handle as a "released" event by posting event to event bus
                EventBus.getDefault().post(new ContentReleasedEvent(displayContent));
            }
        });
    }

    private static Date getDateFormatted(String str) {
        return ContentDateUtil.getDateFormatted(str);
    }
}
