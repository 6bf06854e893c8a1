/*
 * Shows a days, hours, minutes and seconds countdown to an advent's start time and then calls
 * startVideo. onCreate reads the content id from the intent that getAdventIntent builds, and
 * onResume registers with EventBus, looks up the advent details and starts a Countdown for the
 * milliseconds left before start_time. Each tick goes through onCountdownTick to updateTimer. The
 * countdown finishing, or a StartVideoNowEvent, ends in startVideo, which finishes the activity. A
 * TimerEvent replaces the running countdown, and onPause cancels it and unregisters from EventBus,
 * so registration is paired with each resume.
 */
package com.altalin.vrsecardboard.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.OrientationEventListener
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.altalin.SELogUtil
import com.altalin.contentdownloadplugin.WithinContentLoader
import com.altalin.vrsecardboard.R
import com.altalin.vrsecardboard.VRSEApplication
import com.altalin.vrsecardboard.advents.AdventDetails
import com.altalin.vrsecardboard.advents.AdventDetailsUpdateEvent
import com.altalin.vrsecardboard.advents.AdventManager
import com.altalin.vrsecardboard.advents.DecryptAudioUtil
import com.altalin.vrsecardboard.events.StartVideoNowEvent
import com.altalin.vrsecardboard.events.TimerEvent
import com.altalin.vrsecardboard.util.Countdown
import com.altalin.vrsecardboard.util.FontUtil

import de.greenrobot.event.EventBus

import java.text.ParseException
import java.util.Calendar
import java.util.Date
import java.util.Random

import org.jetbrains.anko.ctx
import org.jetbrains.anko.toast

import within.android.siren.SirenApi

class StartCountdownActivity : AppCompatActivity(), SensorEventListener, Countdown.CountdownListener {
    var mCountdown: Countdown? = null
    /**
     * Tolerance in degrees on either side of 275 that isLandscape accepts.
     */
    private val THRESHOLD = 15
    /**
     * Set by the first real tick and by onPause; the random-digit loop checks it before each
     * repost.
     */
    var stopRandomCountdown = false
    private var mOrientationEventListener: OrientationEventListener? = null
    /**
     * Written by the orientation listener and read by onSensorChanged.
     */
    private var isLandscape = false
    private var isDebug = false
    /**
     * Holds -3 when the intent had no content id extra.
     */
    private var mContentID: Int? = null
    private var tracker: SirenApi? = null

    companion object {
        val log = SELogUtil(StartCountdownActivity::class.java.simpleName)
        var KEY_CONTENT_ID = "contentId"
            private set

        /**
         * The only extra is the content id under KEY_CONTENT_ID, which onCreate reads back with -3
         * as its default.
         */
        fun getAdventIntent(activity: Activity, contentId: Int): Intent {
            val intent = Intent(activity, StartCountdownActivity::class.java)
            intent.putExtra(KEY_CONTENT_ID, contentId)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tracker = VRSEApplication.getInstance().tracker
        log.d("onCreate")
        checkBuildType()

        // Enter full screen mode
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.insert_device_layout_countdown)
        // A caller can send this extra to close the activity before any content id is read or
        // validated.
        if (intent.getBooleanExtra("Exit me", false)) {
            finish()
            return
        }

        setTextStyles()
        // -3 is the "missing" sentinel; any other value, including other negatives, passes the
        // check below.
        mContentID = intent.getIntExtra(KEY_CONTENT_ID, -3)
        if (mContentID != -3) {
            mOrientationEventListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                override fun onOrientationChanged(orientation: Int) {
                    if (isLandscape(orientation)) {
                        log.d("onCreate", "onOrientationChanged", "landscape!!")
                        isLandscape = true
                    } else {
                        isLandscape = false
                    }
                }
            }
        } else {
            errorAndExit("Unable to load countdown")
        }
    }

    /**
     * Reports the message to the tracker, shows it as a toast and finishes, in that order.
     */
    private fun errorAndExit(message: String) {
        VRSEApplication.getInstance().tracker.AppError("StartCountdownActivity", message, hashMapOf())
        toast(message)
        finish()
    }


    /**
     * Every 100 ms this shows random digits: days 0–98, hours 0–23, minutes and seconds 0–59. For
     * example, nextDouble 0.5 gives 49 days. It keeps going until stopRandomCountdown is set.
     */
    private fun startRandomCountdown () {
        val handler = Handler()
        handler.post(object : Runnable {
            var r = Random()
            override fun run() {
                // run endlessly
                if (stopRandomCountdown ) {
                    // The loop ends because this branch does not repost.
                    handler.removeCallbacks(this)
                } else {
                    updateTimer((r.nextDouble() * 99).toLong(), (r.nextDouble() * 24).toLong(), (r.nextDouble() * 60).toLong(), (r.nextDouble() * 60).toLong())
                    handler.postDelayed(this, 100)
                }
            }
        })

    }

    /**
     * Both branches only log, so for any content id this ends in finish().
     */
    fun startVideo() {
        Log.d("startVideo", "Starting video")
        WithinContentLoader.getInstance().getLocalContent(mContentID!!)
        if (AdventManager.isEncrypted(mContentID!!)) {
            log.e("Reimplement advent streaming")
        } else {
            log.e("Reimplement advent local")
        }
        finish()
    }

    fun WatchedTheFilmNaturally() {
        tracker!!.AppEvent("WatchedTheFilmNaturally")
    }


    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)

        // Details are looked up again on every resume, so a countdown that was cancelled in
        // onPause is rebuilt from the current clock.
        if (mContentID != null) {
            val details = AdventManager.getInstance().getAdventDetails(mContentID!!)
            if (details == null) {
                errorAndExit("Unable to load countdown")
                return
            }
            // A start time in the past gives a negative value, and a parse failure gives -1.
            val timeRemaining = computeTimeRemaining(details)
            mCountdown = Countdown(timeRemaining, this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        finish()
    }

    override fun onPause() {
        super.onPause()
        stopRandomCountdown = true
        EventBus.getDefault().unregister(this)
        mCountdown?.cancel()
    }

    /**
     * Parses start_time with AdventManager's date format and subtracts the current time. For
     * example, a start 90 s ahead returns 90000. A ParseException is caught and returns -1, which
     * can't be told apart from a start 1 ms in the past. A null parse result throws at the !!.
     */
    private fun computeTimeRemaining(adventDetails: AdventDetails): Long {
        // Calculate the time left until the start_time

        //get the start_time in the current tz
        var currentStartTime: Long = 0
        val now: Calendar = Calendar.getInstance()

        try {
            val startTime: Date = AdventManager.getAdventDateFormat().parse(adventDetails.start_time)!!
            now.time = startTime
            currentStartTime = now.getTimeInMillis()
            val currentTime: Long = Calendar.getInstance().getTimeInMillis()
            return currentStartTime - currentTime

        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return -1

    }


    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        log.d("onAccuracyChanged")
    }

    /**
     * values[0] is taken as distance. A reading of 1 or less while landscape is only logged here.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        val distance = event!!.values[0]
        log.d("onSensorChanged", "distance=$distance")
        if (distance <= 1) {
            log.d("onSensorChanged", "proximity reached!")
            if (isLandscape) {
                log.d("onSensorChanged", "device ready! start vr countdown")
            }
        }
    }

    /**
     * The old countdown is always cancelled, but a replacement is made only when data is positive,
     * so 0 or a negative value leaves nothing running.
     */
    fun onEventMainThread(timerEvent: TimerEvent) {
        mCountdown?.cancel()
        if (timerEvent.data > 0) {
            mCountdown = Countdown(timerEvent.data, this)
        }
    }

    fun onEventMainThread(startNowEvent: StartVideoNowEvent) {
        Log.d("startTimerEvent","startingNow ")
        startVideo()
    }

    /**
     * Only for encrypted advents with a non-empty key; every entry in the local content map is
     * passed to decryptAudio with that key.
     */
    fun onEvent(adventDetailsUpdateEvent: AdventDetailsUpdateEvent) {
        if (adventDetailsUpdateEvent.adventDetails.encrypted) {
            if (adventDetailsUpdateEvent.adventDetails.key != null && adventDetailsUpdateEvent.adventDetails.key.isNotEmpty()) {
                val localContentMap = WithinContentLoader.getInstance().getLocalContent()
                localContentMap.values.forEach {
                    DecryptAudioUtil.getInstance().decryptAudio(it, adventDetailsUpdateEvent.adventDetails.key)
                }
            }
        }
    }

    override fun onCountdownTick(days: Long, hours: Long, minutes: Long, seconds: Long) {
        // Stops the random-digit loop so it can't overwrite real values.
        stopRandomCountdown = true
        updateTimer(days, hours, minutes, seconds)
    }

    override fun onCountdownFinish() {
        log.d("OnCountdownFinish()", "starting video")
        startVideo()
    }

    private fun isLandscape(orientation: Int): Boolean {
        // True for 260 through 290 inclusive. For example, 270 passes and 255 fails.
        return (orientation >= (275 - THRESHOLD)) && orientation <= (275 + THRESHOLD)
    }

    private fun setTextStyles() {
        FontUtil.applyFont(
            assets, FontUtil.Font.LIGHT,
            findViewById<TextView>(R.id.textViewDays),
            findViewById<TextView>(R.id.textViewHours),
            findViewById<TextView>(R.id.textViewMinutes),
            findViewById<TextView>(R.id.textViewSeconds),
            findViewById<TextView>(R.id.textViewTimerDays),
            findViewById<TextView>(R.id.textViewTimerHours),
            findViewById<TextView>(R.id.textViewTimerMinutes),
            findViewById<TextView>(R.id.textViewTimerSeconds)
        )
    }

    private fun updateTimer(
        elapsedDays: Long,
        elapsedHours: Long,
        elapsedMinutes: Long,
        elapsedSeconds: Long
    ) {
        // %02d pads to two digits, so 5 shows as "05", while 100 or more shows all its digits.
        log.d("updateTimer", String.format("%d %d %d %d", elapsedDays, elapsedHours, elapsedMinutes, elapsedSeconds)
        )
        findViewById<TextView>(R.id.textViewTimerDays).text = String.format("%02d", elapsedDays)
        findViewById<TextView>(R.id.textViewTimerHours).text = String.format("%02d", elapsedHours)
        findViewById<TextView>(R.id.textViewTimerMinutes).text = String.format("%02d", elapsedMinutes)
        findViewById<TextView>(R.id.textViewTimerSeconds).text = String.format("%02d", elapsedSeconds)
    }

    private fun checkBuildType() {
        try {
            // Tests the FLAG_DEBUGGABLE bit of this app's own ApplicationInfo.
            if ((ctx.packageManager.getPackageInfo(
                    ctx.packageName,
                    0
                ).applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            ) {
                Log.d("checkBuildType()", "DEBUG")
                isDebug = true
            } else {
                Log.d("checkBuildType()","RELEASE")
                isDebug = false
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // The lookup is for this app's own package, and a failure is rethrown unchecked.
            throw IllegalStateException(e)
        }
    }
}
