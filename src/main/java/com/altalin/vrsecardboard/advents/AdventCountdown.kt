/*
 * Drives a once-per-second countdown and reports the time left to a listener as days, hours,
 * minutes and seconds. The constructor sends one tick at once and aligns the underlying
 * CountDownTimer to whole seconds. cancel sets a flag that stops both the delayed start and any
 * later ticks.
 */
package com.altalin.vrsecardboard.advents

import android.os.CountDownTimer
import android.os.Handler
import com.altalin.SELogUtil

class AdventCountdown(timeRemaining: Long, countdownListener: AdventCountdown.CountdownListener) {
    interface CountdownListener {
        fun onCountdownTick(days: Long, hours: Long, minutes: Long, seconds: Long)

        fun onCountdownFinish()
    }

    companion object {
        val log = SELogUtil("AdventCountdown")
    }

    private var mCountDownTimer: CountDownTimer? = null

    /**
     * Checked in onTick and in the delayed start, so a cancel made before the timer starts is not
     * undone when the start runs.
     */
    internal var mCancelled = false

    val secondsInMilli: Long = 1000L
    val minutesInMilli: Long = secondsInMilli * 60
    val hoursInMilli: Long = minutesInMilli * 60
    val daysInMilli: Long = hoursInMilli * 24

    init {
        println("constructor countdown")
        // The sub-second part of the time. For example, 65,432 ms gives 432, so the timer runs
        // 65,100 ms and starts 432 ms later, with ticks landing near whole-second marks.
        val mod = timeRemaining%1000L
        mCountDownTimer = object : CountDownTimer(timeRemaining - mod + 100, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                if (mCancelled) {
                    return
                }
                // When 1 to 2 s remain, a synthetic tick one second later shows the next lower
                // value before onFinish.
                if (millisUntilFinished < 2000 && millisUntilFinished > 1000) {
                    Handler().postDelayed({
                        onTick(millisUntilFinished - 1000)
                    }, 1000)
                }
                // For example, 3,725,000 ms splits into 0 days, 1 hour, 2 minutes and 5 seconds.
                val days = millisUntilFinished / daysInMilli
                val msAfterDays = millisUntilFinished % daysInMilli
                val hours = msAfterDays / hoursInMilli
                val msAfterHours = msAfterDays % hoursInMilli
                val minutes = msAfterHours / minutesInMilli
                val msAfterMinutes = msAfterHours % minutesInMilli
                val seconds = msAfterMinutes / secondsInMilli

                countdownListener.onCountdownTick(days, hours, minutes, seconds)
            }

            override fun onFinish() {
                countdownListener.onCountdownFinish()
            }
        }

        // The Handler is bound to the looper of the constructing thread, so this must be built on
        // a thread with a looper.
        Handler().postDelayed({
            if (!mCancelled) {
                mCountDownTimer!!.start()
            }
        }, mod)

        // initial countdown update
        val days = timeRemaining / daysInMilli
        val msAfterDays = timeRemaining % daysInMilli
        val hours = msAfterDays / hoursInMilli
        val msAfterHours = msAfterDays % hoursInMilli
        val minutes = msAfterHours / minutesInMilli
        val msAfterMinutes = msAfterHours % minutesInMilli
        val seconds = msAfterMinutes / secondsInMilli
        // This runs before the delayed start, so the listener shows the full time right away.
        countdownListener.onCountdownTick(days, hours, minutes, seconds)
    }

    fun cancel() {
        mCancelled = true
        mCountDownTimer?.cancel()
    }
}
