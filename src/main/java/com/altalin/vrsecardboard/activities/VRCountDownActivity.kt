/*
 * Shows a Cardboard stereo scene that counts down to the start time of one piece of content,
 * drawing a logo panel and a timer panel in front of the viewer. onCreate reads the content id
 * from the intent, installs this class as the renderer and builds a portrait-orientation watcher,
 * and onSurfaceCreated builds the panels on the GL thread. onResume turns the content's start time
 * into remaining milliseconds and starts a Countdown. Each tick draws a new timer bitmap and
 * queues its upload to the GL thread. Turning the device to portrait closes the screen except in
 * the last 30 seconds, and onPause undoes what onResume set up.
 */
package com.altalin.vrsecardboard.activities

import android.app.Activity
import android.content.Intent
import android.hardware.SensorManager
import android.opengl.GLES20
import android.opengl.Matrix
import android.os.Bundle
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.OrientationEventListener
import com.google.vr.sdk.base.Eye
import com.google.vr.sdk.base.GvrActivity
import com.google.vr.sdk.base.GvrView
import com.google.vr.sdk.base.HeadTransform
import com.google.vr.sdk.base.Viewport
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
import com.altalin.vrsecardboard.ui.MovieGlobe
import com.altalin.vrsecardboard.util.Countdown
import com.altalin.vrsecardboard.util.TitleUtil
import com.altalin.vrsecardboard.vr3d.objects.Panel
import com.altalin.vrsecardboard.vr3d.util.ShaderUtils
import com.altalin.vrsecardboard.vr3d.util.Vector3
import de.greenrobot.event.EventBus
import java.text.ParseException
import java.util.Calendar
import java.util.HashMap
import javax.microedition.khronos.egl.EGLConfig
import org.jetbrains.anko.toast

/**
 * A cardboard [Activity] that shows a
 * [com.altalin.vrsecardboard.util.Countdown] until the start time
 * of an advent.
 *
 *
 * The intent carries the id of the content to count down to.
 *
 */
class VRCountDownActivity : GvrActivity(), GvrView.StereoRenderer, Countdown.CountdownListener
{
    /**
     * The Cardboard view that renders the countdown.
     */
    private var mCardboardView: GvrView? = null

    // Stays null when the intent lacks the content id extra, and onResume then reports an error
    // and exits instead of counting down.
    private var mContentId: Int? = null
    
    // Head angles in degrees, refreshed every frame by onNewFrame; updateObjects only uses the
    // yaw.
    private var mYaw: Float = 0.toFloat()
    private var mPitch: Float = 0.toFloat()
    private var mRoll: Float = 0.toFloat()
    
    protected var mGlobe: MovieGlobe? = null

    private var mHeadTransformAngle: Float = 0.toFloat()
    // Camera offset and the near and far clip distances passed to getPerspective; the panels at z
    // = -5 fall between 0.1 and 110.
    private val CAMERA_Z = 0.01f
    private val Z_NEAR = 0.1f
    private val Z_FAR = 110f
    private val mRotationMatrix = FloatArray(16)

    var mCountdown : Countdown? = null
    private var mOrientationEventListener: OrientationEventListener? = null

    // Set by onCountdownTick; while true, a portrait orientation no longer finishes the activity.
    private var final30Seconds = false

    private var gestureDetector: GestureDetector? = null

    // Degrees either side of 0 that count as portrait: 350 and 10 qualify, 20 does not.
    private val THRESHOLD = 15

    /**
     * Gesture listener that logs touch events.
     */
    inner
    // Logs each gesture callback, and the boolean callbacks return true so each gesture counts as
    // handled.
    class RotationPan : GestureDetector.SimpleOnGestureListener()
    {
        override fun onDown(e: MotionEvent): Boolean
        {
            Log.d("RotationPan", "onDown")

            return true
        }

        override fun onShowPress(e: MotionEvent)
        {
            Log.d("RotationPan", "onShowPress")
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean
        {
            Log.d("RotationPan", "onSingleTapUp")

            return true
        }

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean
        {
            Log.d("RotationPan", "onScroll")

            return true
        }

        override fun onLongPress(e: MotionEvent)
        {
            Log.d("RotationPan", "onLongPress")
        }

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean
        {
            Log.d("RotationPan", "onFling")

            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean
        {
            Log.d("RotationPan", "onSingleTapConfirmed")

            return true
        }
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        log.d("onCreate")

        setContentView(R.layout.vr_countdown)
        mCardboardView = findViewById(R.id.cardboard_view) as GvrView
        mCardboardView!!.setRenderer(this)
        // Hands the view to GvrActivity; onCountdownTick later reaches the GL thread through this
        // gvrView.
        gvrView = mCardboardView

        gestureDetector = GestureDetector(this, RotationPan())

        Matrix.setIdentityM(mRotationMatrix, 0)

        // Built here but only enabled in onResume once a content id is known.
        mOrientationEventListener = object : OrientationEventListener(this@VRCountDownActivity, SensorManager.SENSOR_DELAY_NORMAL)
        {
            override fun onOrientationChanged(orientation: Int)
            {
                if (isPortrait(orientation) && ! final30Seconds)
                {
                    log.d("onCreate", "onOrientationChanged", "portrait!!")
                    finish()
                }
            }
        }

        //
        // Load content argument
        //
        if (intent.hasExtra(KEY_CONTENT_ID))
        {
            mContentId = intent.getIntExtra(KEY_CONTENT_ID, -1)
        }
    }

    protected var mHeadView = FloatArray(16)

    /**
     * Prepares OpenGL ES before we draw a frame.
     *
     * @param headTransform
     * The head transformation in the new frame.
     */
    override fun onNewFrame(headTransform: HeadTransform?)
    {
        // Euler angles arrive in radians, index 0 pitch, 1 yaw, 2 roll, and are converted to
        // degrees below.
        val angles = FloatArray(3)
        headTransform!!.getEulerAngles(angles, 0)
        mPitch = Math.toDegrees(angles[0].toDouble()).toFloat()
        mYaw = Math.toDegrees(angles[1].toDouble()).toFloat()
        mRoll = Math.toDegrees(angles[2].toDouble()).toFloat()

        // Yaw in radians shifted by a quarter turn: a yaw of 0 gives about -1.5708.
        mHeadTransformAngle = (angles[1] - Math.PI / 2).toFloat()

        // Camera sits 0.01 units in front of the origin, looks at it, with +Y up; the same matrix
        // is rebuilt every frame.
        Matrix.setLookAtM(mCamera, 0, 0.0f, 0.0f, CAMERA_Z, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f)

        headTransform.getHeadView(mHeadView, 0)
        updateObjects(mHeadView, mPitch, mRoll, mYaw)
    }

    override fun onDrawEye(eye: Eye?)
    {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        // Apply the eye transformation to the camera.
        Matrix.multiplyMM(mView, 0, eye!!.eyeView, 0, mCamera, 0)

        // Projection for this eye, clipped by Z_NEAR and Z_FAR.
        val perspective = eye.getPerspective(Z_NEAR, Z_FAR)

        GLES20.glEnable(GLES20.GL_BLEND)
        // This blend adds the source colour unscaled, so panel textures must already have their
        // colours multiplied by alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        drawObjects(mView, perspective)
    }

    override fun onFinishFrame(viewport: Viewport?)
    {
    }

    override fun onRendererShutdown()
    {
        Log.d("VR", "onRendererShutdown")
    }

    override fun onSurfaceChanged(width: Int, height: Int)
    {
        Log.d("VR", "onSurfaceChanged")
    }

    override fun onSurfaceCreated(config: EGLConfig?)
    {
        Log.d("VR", "onSurfaceCreated")

        // Runs on the GL thread with a live context, so textures can be created here but not in
        // onCreate.
        mGlobe = MovieGlobe()

        timerPanel = Panel()
        // The timer panel starts closed with an all-zero image and opens on the first tick, which
        // reuses countdownTexture.
        timerPanel.close()
        // One unit below the logo, both five units ahead of the camera.
        timerPanel.setTranslation(Vector3(0.0f, -1.0f, -5.0f))
        timerPanel.setScale(1.536f, 0.384f)
        countdownTexture = ShaderUtils.loadTexture(TitleUtil.createCountdownImage(0, 0, 0, 0))
        timerPanel.setTexture(countdownTexture)

        logoPanel = Panel()
        logoPanel.setTranslation(Vector3(0.0f, 0.0f, -5.0f))
        logoPanel.setScale(1.2f, 0.3084f)
        logoPanel.setTexture(ShaderUtils.loadTexture(this, R.drawable.within_title))
    }

    //
    // Model arrays
    //
    private val mView = FloatArray(16)
    private val mCamera = FloatArray(16)

    // Placeholders replaced in onSurfaceCreated; the frame callbacks draw the replacements.
    private var timerPanel : Panel = Panel()
    private var logoPanel : Panel = Panel()

    // Turns both panels by the head yaw in degrees, then hands them the head view for this frame.
    protected fun updateObjects(headView: FloatArray, pitch: Float, roll: Float, yaw: Float)
    {
        timerPanel.setRotationY(yaw)
        timerPanel.onFrame(headView)
        logoPanel.setRotationY(yaw)
        logoPanel.onFrame(headView)
    }

    protected fun drawObjects(view: FloatArray, perspective: FloatArray)
    {
        timerPanel.onDraw(view, perspective)
        logoPanel.onDraw(view, perspective)
    }

    /**
     * Shared logger, intent key and the activity launch intent.
     */
    companion object
    {
        val KEY_CONTENT_ID: String = "contentId"
        
        val log: SELogUtil = SELogUtil(VRCountDownActivity::class.java.simpleName)
        
        // Builds the launch intent whose contentId extra onCreate reads back.
        fun getAdventIntent(activity: Activity, contentId: Int): Intent
        {
            val intent = Intent(activity, VRCountDownActivity::class.java)
            intent.putExtra(VRCountDownActivity.KEY_CONTENT_ID, contentId)

            return intent
        }
    }

    // Loads the local content for this id, logs according to whether the advent is encrypted, then
    // closes the screen.
    override fun onCountdownFinish()
    {
        log.d("onCountdownFinish")

        val within = WithinContentLoader.getInstance()
        within.getLocalContent(mContentId!!)

        if (AdventManager.isEncrypted(mContentId!!))
        {
            log.e("Reimplement advent streaming")
        }
        else
        {
            log.e("Reimplement advent local")
        }

        finish()
    }

    override fun onCountdownTick(days: Long, hours: Long, minutes: Long, seconds: Long)
    {
        // Marks the last 30 seconds: 0 days, 0 hours, 0 minutes and 30 seconds qualifies, 0:0:1:5
        // does not. Inside that window the orientation listener is disabled.
        if (days == 0L && hours == 0L && minutes == 0L && seconds < 31)
        {
            if (mOrientationEventListener != null)
            {
                mOrientationEventListener!!.disable()
            }
            final30Seconds = true
        }
        else
        {
            final30Seconds = false
        }

        // The bitmap is drawn on the calling thread, while the texture upload is queued to the GL
        // thread that owns the context.
        val bitmap = TitleUtil.createCountdownImage(days, hours, minutes, seconds)

        gvrView.queueEvent {
            timerPanel.open()
            ShaderUtils.loadTexture(countdownTexture, bitmap)
        }
    }

    // Texture handle, -1 until onSurfaceCreated loads the first image.
    private var countdownTexture : Int = -1

    /**
     * Called when the activity comes to the foreground.
     */
    override fun onResume()
    {
        log.d("onResume")

        super.onResume()

        //
        // Register for events
        //
        EventBus.getDefault().register(this)

        //
        // Get timer from content.
        //
        if (mContentId != null)
        {
            val manager = AdventManager.getInstance()
            val details = manager.getAdventDetails(mContentId!!)

            // Negative once the start time has passed, and -1 if the start time cannot be parsed.
            val remaining = computeTimeRemaining(details)

            mCountdown = Countdown(remaining, this)

            mOrientationEventListener?.enable()
        }
        else
        {
            errorAndExit("Unable to load countdown")
        }
    }

    // Milliseconds from now to the advent's start time using the AdventManager date format: a
    // start of 10:00:00 seen at 09:59:30 gives 30000.
    private fun computeTimeRemaining(adventDetails: AdventDetails): Long
    {
        val contentTimeCal = Calendar.getInstance()

        try
        {
            val formatter = AdventManager.getAdventDateFormat()
            val date = formatter.parse(adventDetails.start_time)
            contentTimeCal.time = date

            val contentTimeMillis = contentTimeCal.timeInMillis
            val nowCalendar = Calendar.getInstance()
            val nowMillis = nowCalendar.timeInMillis

            return contentTimeMillis - nowMillis
        }
        catch (e: ParseException)
        {
            e.printStackTrace()
        }

        return -1
    }

    /**
     * Called when the activity is destroyed.
     */
    override fun onDestroy()
    {
        log.d("VRCountDownActivity", "onDestroy")

        super.onDestroy()

        finish()
    }

    /**
     * On pause. Called when activity is removing focus.
     */
    override fun onPause()
    {
        super.onPause()

        //
        // Stop watching the orientation.
        //
        if (mOrientationEventListener != null)
        {
            // Stops the portrait check while the activity is in the background.
            mOrientationEventListener!!.disable()
        }

        //
        // Unregister for events
        //
        EventBus.getDefault().unregister(this)

        // Cancels ticks while paused; onResume creates a fresh Countdown from the current time.
        if (mCountdown != null)
        {
            mCountdown!!.cancel()
        }
    }

    /**
     * Event handler for countdown timer occurrences.
     *
     * @param event Event to handle.
     */
    public fun onEventMainThread(event: TimerEvent)
    {
        // Cancels the running countdown before replacing it, so only one Countdown ticks, now for
        // the duration in event.data.
        if (mCountdown != null)
        {
            mCountdown!!.cancel()
        }

        mCountdown = Countdown(event.data, this)
    }

    /**
     * Handles a StartVideoNowEvent, sent when a video has to start right away.
     *
     * @param event event to handle.
     */
    public fun onEventMainThread(event: StartVideoNowEvent)
    {
        // Only logs; no playback starts from this event here.
        log.d("StartVideoNowEvent", "startingNow ")

        log.e("Reimplement advent local")
    }

    // When the updated details are encrypted with a non-empty key, runs decryptAudio with that key
    // on every locally stored content item, not only this activity's content.
    public fun onEvent(event: AdventDetailsUpdateEvent)
    {
        if (event.adventDetails.encrypted && event.adventDetails.key != null)
        {
            val key = event.adventDetails.key
            if (key != null && ! key.isEmpty())
            {
                val within = WithinContentLoader.getInstance()
                val contentMap = within.getLocalContent()
                for (contentLocal in contentMap.values)
                {
                    DecryptAudioUtil.getInstance().decryptAudio(contentLocal, event.adventDetails.key)
                }
            }
        }
    }

    private fun isPortrait(orientation: Int): Boolean
    {
        // ORIENTATION_UNKNOWN, reported for example when the device lies flat, never counts as
        // portrait.
        return orientation != OrientationEventListener.ORIENTATION_UNKNOWN &&
                (orientation >= 360 - THRESHOLD || orientation <= 0 + THRESHOLD)
    }

    private fun errorAndExit(msg: String)
    {
        // Reports the message to the application tracker, shows it as a toast and closes the
        // activity.
        val within = VRSEApplication.getInstance()
        within.tracker.AppError("VRCountdownActivity", msg, HashMap())

        toast(msg)
        finish()
    }
}
