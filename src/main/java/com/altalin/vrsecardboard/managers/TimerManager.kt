/*
 * Computes how long remains until a start moment, given as a UTC timestamp string, and reports it
 * on the default EventBus. setStartTime stores the string. fetchTimeRemaining then parses it on a
 * background task, subtracts a clock offset from SyncTimeTask, loads two lines of countdown text
 * and posts a TimerEvent; the string "0" posts a StartVideoNowEvent instead. Once startTime is
 * set, later calls only recompute and post the remaining time until reset clears it. A Handler
 * loop, started and stopped separately, reschedules itself at an interval chosen from the same
 * remaining time.
 */
package com.altalin.vrsecardboard.managers

import android.os.Handler
import com.altalin.SELogUtil
import com.altalin.vrsecardboard.events.StartVideoNowEvent
import com.altalin.vrsecardboard.events.TimerEvent
import com.altalin.vrsecardboard.tasks.SyncTimeTask
import de.greenrobot.event.EventBus
import org.jetbrains.anko.async
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TimerManager {


    companion object {

        internal val log = SELogUtil(TimerManager::class.java.simpleName)

        /**
         * Epoch milliseconds of the start: null means not yet fetched, and 0 means start
         * immediately. It is written from background tasks and read on the calling thread.
         */
        @Volatile internal var startTime: Long? = null
        @Volatile internal var mOffset: Long? = null
        internal var parsedDate: Date? = null
        internal var mEventBus: EventBus = EventBus.getDefault()
        /**
         * A Handler built without a Looper binds to the current thread's looper, so the companion
         * must first be touched on a thread that has one.
         */
        private val handler = Handler()
        private var stopRefresh: Boolean = false
        /**
         * Blocks a second background fetch while one is running.
         */
        @Volatile private var fetching: Boolean = false
        var countdown_subtitle: String? = null
        var countdown_copy: String? = null

        fun setStartTime(startTimeStr: String) {
            startTimeString = startTimeStr
        }


        fun fetchTimeRemaining() {
            log.d("fetchTimeRemaining")
            if (startTime == null) {
                if (fetching) return
                fetching = true
                var theStartTime: String? = startTimeString
                async {
                    try {
                    theStartTime = getStartTime()
                    var time = theStartTime?.trim()
                    if (time == "0") {
                        log.d("fetchTimeRemaining", "Is 0, start now")
                        startTime = 0
                        mEventBus.post(StartVideoNowEvent(startTime!!))
                    } else {
                        mOffset = SyncTimeTask.computeOffset()
                        log.d("fetchTimeRemaining","syncOffset=$mOffset")
                        parsedDate = formatTime(time)
                        startTime = parsedDate!!.time
                        // Example: a start at 10:00:00.000, a local clock at 09:59:00.000 and
                        // mOffset 500 give t = 60000 - 500 = 59500 ms.
                        var t = startTime!! - Calendar.getInstance().timeInMillis - mOffset!!
                        log.d("fetchTimeRemaining", "$t")
                        getCopyFromServer()
                        mEventBus.post(TimerEvent(t))
                    }
                    } finally {
                        fetching = false
                    }
                }
            } else {
                // This cached path does no network work and treats a missing offset as 0.
                var t = startTime!! - Calendar.getInstance().timeInMillis - (mOffset ?: 0)
                mEventBus.post(TimerEvent(t))
            }
        }

        /**
         * Unlike fetchTimeRemaining, this always rereads the stored string, even when startTime is
         * already set, and has no fetching guard.
         */
        fun refreshStartTime() {
            log.d("refreshStartTime")
            var theStartTime: String? = startTimeString
            async() {
                theStartTime = getStartTime()
                var time = theStartTime?.trim()
                if (time == "0") {
                    log.d("fetchTimeRemaining", "Is 0, start now")
                    startTime = 0
                    mEventBus.post(StartVideoNowEvent(startTime!!))
                } else {
                    // Keeps the existing mOffset instead of syncing again; without one, 0 is used.
                    parsedDate = formatTime(time)
                    startTime = parsedDate!!.time
                    var t = startTime!! - Calendar.getInstance().timeInMillis - (mOffset ?: 0)
                    log.d("fetchTimeRemaining", "$t")
                    mEventBus.post(TimerEvent(t))
                }
            }
        }

        // Reschedules itself, polling less often while more than an hour remains
        class refreshRunnable : Runnable {
            override fun run() {
                if (!stopRefresh) {
                    var refresh: Long
                    // 3600000 ms is one hour. This line needs both startTime and mOffset to be
                    // non-null, which startRefreshLoop sets before the first run.
                    if (((startTime!!- Calendar.getInstance().timeInMillis - mOffset!!) > 3600000)) {
                        refresh = 30000L
                    } else {
                        refresh = 15000L
                    }
                    handler.postDelayed(this, refresh)
                }
            }
        }

        fun startRefreshLoop() {
            // A start 100 s ahead with offset 0 gives the loop under an hour, so it reschedules
            // every 15 s. It also makes fetchTimeRemaining take its cached path.
            startTime = Calendar.getInstance().timeInMillis + 100000
            mOffset = 0
            // Clearing pending callbacks first keeps only one chain of refreshRunnable posts
            // alive.
            handler.removeCallbacksAndMessages(null)
            stopRefresh = false
            handler.postDelayed(refreshRunnable(), 1000L)
        }

        fun stopRefreshLoop() {
            stopRefresh = true
            handler.removeCallbacksAndMessages(null)
        }

        /**
         * Parses as UTC. On a ParseException it returns the current time, so the remaining time
         * comes out near zero. Changing the time zone after parsing does not alter the returned
         * Date.
         */
        internal fun formatTime(startTime: String?): Date {
            var providedFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            var formatter = SimpleDateFormat(providedFormat, Locale.US)
            var date: Date = Date()
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            try {
                date = formatter.parse(startTime)
                try {
                    formatter.timeZone = TimeZone.getDefault()
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            return date
        }

        internal fun getStartTime(): String? {
            try {
                log.d("GetStartTime()", "StartTime: " + startTimeString)
                return startTimeString
            } catch (e: Exception) {
                log.e(e, "getStartTime")
                // An empty string here is neither "0" nor a parsable date, so callers reach
                // formatTime's fallback.
                return ""
            }
        }
        private var startTimeString: String? = null

        internal fun getCopyFromServer()
        {
            try {
                log.d("getCopyFromServer", "https://content.example/countdown/android_text.txt")
                val url = URL("https://content.example/countdown/android_text.txt")
                // The first line becomes the subtitle and the second the copy; a missing line
                // leaves null. If reading fails, the values read so far stay.
                BufferedReader(InputStreamReader(url.openStream())).use { reader ->
                    countdown_subtitle = reader.readLine()
                    log.d("getCopyFromServer", "subtitle",countdown_subtitle)
                    countdown_copy = reader.readLine()
                    log.d("getCopyFromServer", "copy",countdown_copy)
                }
            } catch (e: Exception) {
                log.e(e, "getCopyFromServer")
            }
        }

        fun reset() {
            // Only startTime is cleared, so the offset, parsed date and text remain, and the next
            // fetchTimeRemaining fetches again.
            startTime = null
        }
    }
}
