/*
 * Samples frame timing from onUpdate and reports average, max and min FPS to SirenApi on a
 * separate thread. Every 60 frames it turns the elapsed time into one FPS sample, and once the
 * report window passes it sends or drops the collected stats and starts over. init sets the window
 * from settings; onPause flushes the current stats and onResume clears them. A
 * reportWindowStartTime of zero marks a fresh window, which the next onUpdate starts.
 */
package within.android.siren.service

import android.util.Log

import within.android.siren.FrameRateListener
import within.android.siren.SirenApi
import within.android.siren.SirenLogLevel
import within.android.siren.SirenLogger
import within.android.siren.SirenSettings
import within.android.siren.models.EventParam

class FrameRateService: FrameRateListener {

    private var lastSampleTime : Long = 0
    private var fpsCount = 0f
    private var totalFPS = 0f
    private var frameCount:Long = 0

    private var max = 0f
    private var min = 0f
    private var reportWindowStartTime:Long = 0

    private var reportWindowMs:Int = 0

    val frameRateReporter:FrameRateListener
        get() = this

    fun init(config: SirenSettings?) {
        // A null config leaves the window at 0 ms, so the next frame closes each window before any
        // sample exists and nothing is reported.
        config?.let { reportWindowMs = config.framerateWindowSeconds * 1000 }
    }

    companion object {
        var instance = FrameRateService()
        const val FPS_AVERAGE = "fpsAverage"
        const val FPS_MAX = "fpsMax"
        const val FPS_MIN = "fpsMin"
        const val FPS_REPORT_WINDOW_IN_SECONDS = "fpsReportWindowInSeconds"
        const val APP_TIMECODE = "appTimecode"

        class ReporterThread(private val ep:EventParam):Thread(){
            override fun run() {
                super.run()

                SirenApi.instance.ReportFPS(ep)
                if(SirenLogger.logLevel == SirenLogLevel.TRACE){
                    ep.logValues()
                }
            }

        }
    }

    /**
     * Zero or below means no target, so every window with samples is sent.
     */
    var targetFrameRate = -1.0f

    override fun onUpdate() {
        if(reportWindowStartTime == 0.toLong()){
            reportWindowStartTime = System.currentTimeMillis()
            lastSampleTime = reportWindowStartTime
            frameCount++
        }else {
            frameCount++
            var currentMillis = System.currentTimeMillis()
            // Frame 1 opens the window, so samples fall on frames 61, 121 and so on; for example,
            // 60 frames in 1000 ms give 60000 / 1000 = 60 fps.
            if ((frameCount - 1) % 60 == 0.toLong()) {
                val currentFPS: Float = 60000.toFloat() / (currentMillis - lastSampleTime).toFloat()
                lastSampleTime = currentMillis
                // Zero means unset, so the first sample sets both bounds.
                if (min == 0f || currentFPS < min) min = currentFPS
                if (max == 0f || currentFPS > max) max = currentFPS
                totalFPS += currentFPS
                fpsCount++

                if (SirenLogger.logLevel == SirenLogLevel.TRACE) {
                    Log.d("logFps", "fps=$currentFPS average=${Math.round(totalFPS / fpsCount)}")
                }
            }
            if (currentMillis - reportWindowStartTime > reportWindowMs) {
                reportWindowStartTime = currentMillis
                // With a target of 30, a window whose minimum was 25 is sent, while one whose
                // minimum was 45 is only cleared.
                if(targetFrameRate > 0 && min < targetFrameRate) {
                    sendAndRefresh()
                }else if(targetFrameRate > 0){
                    refresh()
                }else{
                    sendAndRefresh()
                }
            }
        }
    }

    override fun onPause() {
        destroy()
    }

    override fun onResume() {
        refresh()
    }

    private fun destroy() {
        sendAndRefresh()
    }

    private fun sendAndRefresh() {
        // A window without any 60-frame sample sends nothing.
        if (fpsCount == 0f) {
            refresh()
            return
        }
        val ep = EventParam()
        // Values are rounded to whole numbers; for example, samples totalling 180 over 3 give 60.
        ep.put(FPS_AVERAGE, (Math.round(totalFPS / fpsCount)))
        ep.put(FPS_MAX, (Math.round(max)))
        ep.put(FPS_MIN, (Math.round(min)))
        ep.put(FPS_REPORT_WINDOW_IN_SECONDS, reportWindowMs / 1000)
        ep.put(APP_TIMECODE, SirenApi.instance.timeSinceStartup)
        // The thread gets its own EventParam, and refresh resets only this object's fields, so the
        // values being sent are unaffected.
        ReporterThread(ep).start()
        refresh()
    }

    private fun refresh() {
        max = 0f
        min = 0f
        fpsCount = 0f
        frameCount = 0.toLong()
        totalFPS = 0f
        reportWindowStartTime = 0.toLong()
        lastSampleTime = 0.toLong()
    }

}
