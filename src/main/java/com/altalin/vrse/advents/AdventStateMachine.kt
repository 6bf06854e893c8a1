/*
 * Drives the visibility and text of one advent thumbnail's badge, message, info message and timer
 * views from a pair of states: a content state and a timer state. Callers change either state, or
 * the details, through the setters, and each setter re-runs updateCurrentThumbnailConfig at once,
 * so the views follow the latest pair. That method matches one of seven state combinations. Any
 * pair it does not match, such as every pair with EXPIRED, leaves the views as they were. Two
 * combinations also post a PlaybackStateEvent for this content id on the default EventBus.
 */
package com.altalin.vrse.advents

import android.view.View
import android.widget.TextView

import com.altalin.vrsecardboard.advents.AdventDetails
import com.altalin.vrsecardboard.advents.AdventManager
import com.altalin.vrsecardboard.advents.AdventTimerView
import com.altalin.vrsecardboard.events.PlaybackStateEvent

import de.greenrobot.event.EventBus

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The badge view may be null, and the safe calls then skip badge updates. The other views are
 * non-null here, but they are kept in nullable fields.
 */
class AdventStateMachine(contentId: Int, adventInfo: AdventDetails, badge: TextView?, message: TextView, infoMessage: TextView, timer: AdventTimerView) {
    var currentTimerState = AdventStates.TimerState.BEFORE_START
    var currentContentState = AdventStates.ContentState.CONTENT_NOT_DOWNLOADED
    /**
     * Must be non-null when a downloaded combination is applied, because both event posts read it
     * with !!.
     */
    var id: Int? = null
    /**
     * Read with !! in every branch of updateCurrentThumbnailConfig, so it must stay non-null. Only
     * this class can reassign it, through updateAdventDetails.
     */
    var advent: AdventDetails? = null
        private set
    private var _timerTextView: AdventTimerView? = null
    private var _badgeTextView: TextView? = null
    private var _messageTextView: TextView? = null
    private var _infoMessageTextView: TextView? = null
    private var startDate: String? = null

    val adventDetails: AdventDetails?
        get() = advent

    /**
     * Only stores the arguments and does not apply any configuration. The views keep their current
     * look until a setter or updateCurrentThumbnailConfig is called.
     */
    init {
        this._badgeTextView = badge
        this._messageTextView = message
        this._infoMessageTextView = infoMessage
        this._timerTextView = timer
        this.id = contentId
        this.advent = adventInfo
    }

    fun updateAdventDetails(value: AdventDetails) {
        advent = value
        updateCurrentThumbnailConfig()
    }

    fun setContentState(state: AdventStates.ContentState) {
        currentContentState = state
        updateCurrentThumbnailConfig()
    }

    fun setTimerState(state: AdventStates.TimerState) {
        currentTimerState = state
        updateCurrentThumbnailConfig()
    }

    /**
     * Assigns both states before the single refresh. The views never show a mixed pair, and at
     * most one event is posted.
     */
    fun setStates(contentState: AdventStates.ContentState, timerState: AdventStates.TimerState) {
        currentContentState = contentState
        currentTimerState = timerState
        updateCurrentThumbnailConfig()
    }

    fun updateCurrentThumbnailConfig() {
        // Not downloaded, before start: the timer shows, and the info message is hidden and takes
        // no space.
        if (currentContentState == AdventStates.ContentState.CONTENT_NOT_DOWNLOADED && currentTimerState == AdventStates.TimerState.BEFORE_START) {
            _badgeTextView?.visibility = View.VISIBLE
            _messageTextView?.visibility = View.VISIBLE
            _infoMessageTextView?.visibility = View.GONE
            _timerTextView?.visibility = View.VISIBLE
            _badgeTextView?.text = advent!!.download_badge
            _messageTextView?.text = advent!!.download_message
        } else if (currentContentState == AdventStates.ContentState.CONTENT_DOWNLOADING && currentTimerState == AdventStates.TimerState.BEFORE_START) {
            _badgeTextView?.visibility = View.VISIBLE
            _messageTextView?.visibility = View.VISIBLE
            _infoMessageTextView?.visibility = View.GONE
            _timerTextView?.visibility = View.VISIBLE
            _badgeTextView?.text = advent!!.downloading_badge
            _messageTextView?.text = formatStartingSoonMessage(advent!!)
        } else if (currentContentState == AdventStates.ContentState.CONTENT_DOWNLOADED && currentTimerState == AdventStates.TimerState.BEFORE_START) {
            _badgeTextView?.visibility = View.VISIBLE
            _messageTextView?.visibility = View.VISIBLE
            _infoMessageTextView?.visibility = View.GONE
            _timerTextView?.visibility = View.VISIBLE
            _badgeTextView?.text = advent!!.downloaded_badge
            _messageTextView?.text = formatStartingSoonMessage(advent!!)
            // Posted every time this pair is applied, not only on the transition into it. Calling
            // updateAdventDetails while it is in effect posts the event again.
            EventBus.getDefault().post(PlaybackStateEvent(true, id!!))
        } else if (currentContentState == AdventStates.ContentState.CONTENT_DOWNLOADED && currentTimerState == AdventStates.TimerState.PLAYBACK_PERIOD) {
            _badgeTextView?.visibility = View.VISIBLE
            _messageTextView?.visibility = View.VISIBLE
            _infoMessageTextView?.visibility = View.VISIBLE
            _timerTextView?.visibility = View.GONE
            _badgeTextView?.text = advent!!.downloaded_badge
            _messageTextView?.text = formatExpirationMessage(advent!!)
            _infoMessageTextView?.text = advent!!.watch_now_message
            // The same event with false, posted when downloaded content enters its playback
            // period, each time this pair is applied.
            EventBus.getDefault().post(PlaybackStateEvent(false, id!!))
        } else if (currentContentState == AdventStates.ContentState.CONTENT_NOT_DOWNLOADED && currentTimerState == AdventStates.TimerState.PLAYBACK_PERIOD) {
            _badgeTextView?.visibility = View.VISIBLE
            _messageTextView?.visibility = View.VISIBLE
            // INVISIBLE here keeps the info view's space in the layout, unlike GONE in the
            // downloaded case above.
            _infoMessageTextView?.visibility = View.INVISIBLE
            _timerTextView?.visibility = View.GONE
            _badgeTextView?.text = advent!!.download_badge
            _messageTextView?.text = formatExpirationMessage(advent!!)
        } else if (currentContentState == AdventStates.ContentState.CONTENT_DOWNLOADING && currentTimerState == AdventStates.TimerState.PLAYBACK_PERIOD) {
            _badgeTextView?.visibility = View.VISIBLE
            _messageTextView?.visibility = View.VISIBLE
            _infoMessageTextView?.visibility = View.INVISIBLE
            _timerTextView?.visibility = View.GONE
            _badgeTextView?.text = advent!!.downloading_badge
            _messageTextView?.text = formatExpirationMessage(advent!!)
        } else if (currentContentState == AdventStates.ContentState.CONTENT_WATCHED && currentTimerState != AdventStates.TimerState.EXPIRED) {
            _badgeTextView?.visibility = View.GONE
            _messageTextView?.visibility = View.VISIBLE
            _infoMessageTextView?.visibility = View.INVISIBLE
            _timerTextView?.visibility = View.GONE

            _messageTextView?.text = advent!!.watched_message
        }
    }

    // The message text itself is used as the date pattern
    private fun formatStartingSoonMessage(advent: AdventDetails): String {
        try {
            // If start_time does not parse, the catch below sends control to the fallback that
            // returns the raw message.
            val date = AdventManager.getAdventDateFormat().parse(advent.start_time)

            val cal = Calendar.getInstance()
            cal.time = date

            // Pattern letters in the message that sit outside single quotes are replaced with
            // fields of the start date. A malformed pattern raises IllegalArgumentException, which
            // this catch does not handle.
            return SimpleDateFormat(advent.starting_soon_message, Locale.US).format(
                    date)

        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return advent.starting_soon_message

    }

    private fun formatExpirationMessage(advent: AdventDetails): String {
        try {
            // The expiration message is parsed from the same start time as the starting-soon
            // message.
            val date = AdventManager.getAdventDateFormat().parse(advent.start_time)
            val cal = Calendar.getInstance()
            cal.time = date
            // The end of the playback window is start plus the duration. For example, a duration
            // of 3,600,000 shows a time one hour after the start.
            cal.add(Calendar.MILLISECOND, advent.playback_period_duration_millis)
            return SimpleDateFormat(advent.expiration_message, Locale.US).format(
                    cal.time
            )

        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Returned unformatted, so any pattern letters in it appear as they are.
        return advent.expiration_message
    }
}
