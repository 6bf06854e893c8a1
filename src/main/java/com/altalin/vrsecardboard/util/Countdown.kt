/*
 * Counts down from a millisecond duration, passing the remaining days, hours, minutes and seconds
 * to a listener about once a second and then reporting the finish. The constructor reports the
 * full starting time at once. It then trims off the sub-second part, so the CountDownTimer runs
 * only over whole seconds and starts after a Handler delay of that leftover. A shared cancelled
 * flag is checked by the delayed start, each tick and the finish, so cancel() works even before
 * the timer has started.
 */
package com.altalin.vrsecardboard.util

import android.os.CountDownTimer
import android.os.Handler

import java.util.concurrent.TimeUnit

/**
 * Must be built on a thread with a Looper, since the no-argument Handler binds to the current
 * thread's Looper.
 */
class Countdown (timeRemaining: Long, countdownListener: CountdownListener) {

    interface CountdownListener {
        fun onCountdownTick(days: Long, hours: Long, minutes: Long, seconds: Long)
        fun onCountdownFinish()
    }

    internal var mCancelled = false
    private var mCountDownTimer: CountDownTimer? = null

    //setup countdown
    init {

        //remove millis - used for delay
        val delay = timeRemaining % 1000

        mCountDownTimer = object: CountDownTimer(timeRemaining - delay, 1000) {

            override fun onTick(millisUntilFinished: Long) {

                if (mCancelled) return

                val days = TimeUnit.MILLISECONDS.toDays(millisUntilFinished)
                val hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % TimeUnit.DAYS.toHours(1)
                val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1)
                val seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1)
                countdownListener.onCountdownTick(days, hours, minutes, seconds)
            }

            override fun onFinish() {
                if (mCancelled) return
                countdownListener.onCountdownFinish()
            }
        }

        //delay by remainder of ms
        val handler = Handler()
        // For 90061500 ms the delay is 500 ms and the timer covers 90061000 ms.
        handler.postDelayed({ if (!mCancelled) mCountDownTimer!!.start() }, delay)

        // Days are not wrapped, so they can exceed 6; 90061500 ms gives 1 day, 1 hour, 1 minute, 1
        // second.
        val days = TimeUnit.MILLISECONDS.toDays(timeRemaining)
        val hours = TimeUnit.MILLISECONDS.toHours(timeRemaining) % TimeUnit.DAYS.toHours(1)
        val minutes = TimeUnit.MILLISECONDS.toMinutes(timeRemaining) % TimeUnit.HOURS.toMinutes(1)
        val seconds = TimeUnit.MILLISECONDS.toSeconds(timeRemaining) % TimeUnit.MINUTES.toSeconds(1)

        // Report the initial remaining time right away
        countdownListener.onCountdownTick(days, hours, minutes, seconds)
    }

    /**
     * Setting the flag first also stops the posted start, which cancelling the timer alone would
     * not.
     */
    fun cancel() {
        mCancelled = true
        mCountDownTimer?.cancel()
    }

}
