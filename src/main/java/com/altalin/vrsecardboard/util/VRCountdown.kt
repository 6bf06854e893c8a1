package com.altalin.vrsecardboard.util

import android.os.CountDownTimer

/**
 * VRCountdown works pretty much like a normal Android Countdown, but for VR
 */
class VRCountdown {

    private var mCountdownMillis: Long = 0
    private var mCountdownMillisRemaining: Long = 0
    private var mCountDownTimer: CountDownTimer? = null

    /** Set the desired total time for the countdown
     * time in Milliseconds
     */
    fun setCountDownTimerMillis(millis: Long) {
        mCountdownMillis = millis
    }

    /** Retrieve the time remaining in the countdown
     * time in Milliseconds
     */
    fun getCountDownTimerMillisRemaining(): Long {
        return mCountdownMillisRemaining
    }

    /**
     * Returns the current countdown timer, or null if none was started
     */
    fun getVRCountDownTimer(): CountDownTimer? {
        return mCountDownTimer
    }

    /**
     * Kill the countdown timer
     */
    fun KillVRCountdown() {
        mCountDownTimer?.cancel()
    }

    /**
     * Captures mCountdownMillis at call time, so changing it later does not alter a running
     * countdown.
     */
    fun StartVRCountDown() {
        // Ticks every 1000 ms, so a 5000 ms countdown updates the remaining time about once per
        // second.
        mCountDownTimer = object : CountDownTimer(mCountdownMillis, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                // onFinish sets this to 0 when the countdown completes.
                mCountdownMillisRemaining = millisUntilFinished
            }

            override fun onFinish() {
                mCountdownMillisRemaining = 0
            }
        }
        mCountDownTimer!!.start()
    }

}
