/*
 * Counts down a span of milliseconds and reports what remains as days, hours, minutes and seconds
 * to a CountdownListener. The constructor reports the starting breakdown at once. It then waits
 * out the sub-second remainder and starts a CountDownTimer that ticks each second and ends with
 * onCountdownFinish. cancel() sets mCancelled, which silences every later callback.
 */
package com.altalin.vrse.advents

import android.os.CountDownTimer
import android.os.Handler
import com.altalin.vrsecardboard.util.SELogUtil

class AdventCountdown(timeRemaining: Long, countdownListener: CountdownListener) {

    companion object {
        val log: SELogUtil = SELogUtil("AdventCountdown")
    }

    val secondsInMilli: Long = 1000
    val minutesInMilli: Long = secondsInMilli * 60
    val hoursInMilli: Long = minutesInMilli * 60
    val daysInMilli: Long = hoursInMilli * 24

    private var mCountDownTimer: CountDownTimer? = null
    /**
     * Every callback checks this flag, because callbacks posted through Handler still run after
     * CountDownTimer.cancel().
     */
    internal var mCancelled: Boolean = false

    init {
        println("constructor countdown")
        // Start the timer after the sub-second remainder so ticks land on whole seconds
        val startOffset = timeRemaining % 1000
        // For example, timeRemaining 5_300 gives startOffset 300 and a 5_100 ms timer that starts
        // 300 ms later.
        mCountDownTimer = object : CountDownTimer(timeRemaining - startOffset + 100, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (!mCancelled) {
                    log.d("millisUntilFinished $millisUntilFinished")

                    // For example, a tick at 1_100 posts onTick(100) a second later, and that call
                    // reports 0 seconds.
                    if (millisUntilFinished < 2000 && millisUntilFinished > 1000) {
                        // Schedule one more tick a second later for the final second
                        Handler().postDelayed({ onTick(millisUntilFinished - 1000) }, 1000)

                    }

                    // Each unit takes the quotient and passes the remainder on, so 90_061_500 ms
                    // gives 1 day, 1 hour, 1 minute and 1 second.
                    var difference = millisUntilFinished
                    val daysRemaining = difference / daysInMilli
                    difference %= daysInMilli

                    val hoursRemaining = difference / hoursInMilli
                    difference %= hoursInMilli

                    val minutesRemaining = difference / minutesInMilli
                    difference %= minutesInMilli

                    val secondsRemaining = difference / secondsInMilli

                    countdownListener.onCountdownTick(daysRemaining, hoursRemaining, minutesRemaining, secondsRemaining)
                }
            }

            override fun onFinish() {
                if (!mCancelled) {
                    countdownListener.onCountdownFinish()
                }
            }
        }
        // Handler() binds to the calling thread's Looper, so the object must be built on a thread
        // with one.
        Handler().postDelayed({ if (!mCancelled) mCountDownTimer!!.start() }, startOffset)

        // This is the same breakdown for the full timeRemaining, and it is sent before the
        // constructor returns.
        var difference = timeRemaining
        val daysInMilli = hoursInMilli * 24
        val elapsedDays = difference / daysInMilli
        difference %= daysInMilli

        val hoursInMilli = minutesInMilli * 60
        val elapsedHours = difference / hoursInMilli
        difference %= hoursInMilli

        val minutesInMilli = secondsInMilli * 60
        val elapsedMinutes = difference / minutesInMilli
        difference %= minutesInMilli

        val elapsedSeconds = (difference % minutesInMilli) / secondsInMilli

        countdownListener.onCountdownTick(elapsedDays, elapsedHours, elapsedMinutes, elapsedSeconds)
    }

    fun cancel() {
        mCancelled = true
        mCountDownTimer?.cancel()
    }


    interface CountdownListener {
        fun onCountdownTick(days: Long, hours: Long, minutes: Long, seconds: Long)
        fun onCountdownFinish()
    }

}
