package com.altalin.vrsecardboard.util

import android.os.Handler
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator

import androidx.core.view.MotionEventCompat

/**
 * A convenience class meant to help respond to gestures that need
 * to transition a particular view off the screen.
 * The view that needs to move should be a full-screen overlay layer
 */
class GestureTransitionRunnable(val view: View): Runnable, View.OnTouchListener {

    interface Listener {
        fun onTransitionEnd()
    }


    private val SWIPE_THRESHOLD_DISTANCE_DP = 5f
    private val SWIPE_THRESHOLD_VELOCITY_DP = 30f
    private val TARGET_VELOCITY_DP          = 5700f
    private val ACCEL_PX_SEC_DP             = 5700f
    /**
     * Thresholds are converted from dp to px once, using the view's context at construction.
     */
    private val SWIPE_THRESHOLD_DISTANCE    = ViewUtil.convertDpToPixels(SWIPE_THRESHOLD_DISTANCE_DP, view.context)
    private val SWIPE_THRESHOLD_VELOCITY    = ViewUtil.convertDpToPixels(SWIPE_THRESHOLD_VELOCITY_DP, view.context)
    private val TARGET_VELOCITY             = ViewUtil.convertDpToPixels(TARGET_VELOCITY_DP, view.context).toFloat()
    private val ACCEL_PX_SEC                = ViewUtil.convertDpToPixels(ACCEL_PX_SEC_DP, view.context).toFloat()
    private val CLOSE_THRESHOLD_PERCENTAGE  = 0.15f
    private val INITIAL_VELOCITY_MULTIPLIER = 2f

    private var _running             = false
    private var _killRunnable        = false
    private var _currentVelocity     = 0f
    private var _flingVelocityY      = 0f
    private var _initialDragOffsetY  = 0f
    private var _targetY             = 0f
    private var _startTime           = 0L
    private var _prevTime            = 0L

    private val _handler = Handler()
    private val _gestureDetector = GestureDetectorImpl(GestureListener())

    var listener: Listener? = null

    init {
        view.setOnTouchListener(this)

        // The height is only known after layout, so _targetY stays 0 until the first pre-draw.
        view.doOnPreDraw {
            _targetY = view.height.toFloat() }
    }

    fun onResume() {
        // Set the visual state based on the last known physics positioning of the view
        if (view.translationY > 0) {
            // The view closes once it has moved more than 15% of its height. For example, a height
            // of 2000 px gives 300 px.
            if (view.translationY > _targetY * CLOSE_THRESHOLD_PERCENTAGE)
                snapClosed()
            else
                snapOpen()
        }
    }

    /**
     * Always consumes the event so the view keeps receiving the rest of the gesture.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        _gestureDetector.onTouchEvent(event)
        return true
    }

    /**
     * A private class extension that overrides onTouchEvent instead of the View.onTouchEvent
     * This allows us to receive ACTION_MOVE and respond by moving the view with the touch event
     */
    private inner class GestureDetectorImpl(listener: GestureDetector.OnGestureListener):
            GestureDetector(listener) {

        private var _lastTouchY: Float? = 0f
        private var _activePointerId: Int? = 0

        override fun onTouchEvent(ev: MotionEvent?): Boolean {
            return when(ev?.actionMasked) {
                MotionEvent.ACTION_DOWN              -> doActionDown(ev)
                MotionEvent.ACTION_UP                -> doActionUp(ev)
                MotionEvent.ACTION_POINTER_UP        -> doActionPointerUp(ev)
                MotionEvent.ACTION_CANCEL            -> doActionCancel(ev)
                MotionEvent.ACTION_MOVE              -> doActionMove(ev)
                else -> super.onTouchEvent(ev)
            }
        }

        private fun doActionMove(ev: MotionEvent?): Boolean {
            val rawY     = ev!!.rawY
            // Uses rawY because the view itself moves under the finger. A view-local y would shift
            // with each translation.
            val deltaRawY = rawY - _lastTouchY!!

            // disallow moving up if we're already at the top of the view
            if (view.translationY <= 0f && deltaRawY <= 0f)
                return super.onTouchEvent(ev)

            // Call invalidate to cause the view to be redrawn, after the change to x and y.
            view.invalidate()
            // Here _lastTouchY is the last reading, prior to the latest change
            // So, update _lastTouchY with same Y value from the current MotionEvent.
            _lastTouchY = rawY
            translateBy(0f, deltaRawY)

            return super.onTouchEvent(ev)
        }

        private fun doActionDown(ev: MotionEvent?): Boolean {
            _lastTouchY = ev?.rawY
            _activePointerId = ev?.getPointerId(0)
            return super.onTouchEvent(ev)
        }

        private fun doActionUp(ev: MotionEvent?): Boolean {
            _activePointerId = MotionEvent.INVALID_POINTER_ID

            // When the "fling" gesture finishes, GestureListener.onFling()
            // will cause the animation to occur.
            // So we only snap if super.onTouchEvent returns false, which indicates no "fling" occurred.
            if (!super.onTouchEvent(ev)) {
                if (view.translationY > _targetY * CLOSE_THRESHOLD_PERCENTAGE)
                    snapClosed()
                else
                    snapOpen()
            }
            return true
        }

        private fun doActionPointerUp(ev: MotionEvent?): Boolean {
            // Extract the index of the pointer that left the touch sensor
            val pointerIndex = MotionEventCompat.getActionIndex(ev!!)
            val pointerId = MotionEventCompat.getPointerId(ev, pointerIndex)
            if (pointerId == _activePointerId) {
                // This was our active pointer going up. Choose a new
                // active pointer and adjust accordingly.
                val newPointerIndex = if (pointerIndex == 0) 1 else 0
                _lastTouchY = ev.getY(newPointerIndex) + ev.rawY - ev.getY(0)
                _activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex)
            }
            return super.onTouchEvent(ev)
        }

        private fun doActionCancel(ev: MotionEvent?): Boolean {
            _activePointerId = MotionEvent.INVALID_POINTER_ID
            // A cancel leaves the view wherever it was dragged. onResume later snaps it open or
            // closed.
            return false
        }

    }

    private inner class GestureListener: GestureDetector.SimpleOnGestureListener() {

        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            view.clearAnimation()

            val vertDelta = e2.rawY - e1.rawY
            val timeDelta = e2.eventTime - e1.eventTime
            // Converts to px per second, doubled. For example, 300 px over 100 ms gives 3 × 2 ×
            // 1000 = 6000 px/s.
            _flingVelocityY = ((vertDelta / timeDelta) * INITIAL_VELOCITY_MULTIPLIER) * 1000f

            // Only a downward fling past both thresholds starts the animation.
            if (vertDelta > SWIPE_THRESHOLD_DISTANCE &&
                    velocityY > SWIPE_THRESHOLD_VELOCITY) {
                fling()
            }
            return vertDelta > SWIPE_THRESHOLD_DISTANCE && velocityY > SWIPE_THRESHOLD_VELOCITY
        }

        override fun onDown(e: MotionEvent): Boolean {
            _handler.removeCallbacks(this@GestureTransitionRunnable)
            return false}

        override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean { return true }
    }

    override fun run() {

        // The flag is set by translateBy once the view passes _targetY. It is consumed here so the
        // frame loop stops and the flag resets.
        if (_killRunnable) {
            _killRunnable = false
            return
        }

        translate(timeSinceLastFrame())
        // The next frame is roughly 15 ms later. The real elapsed time is measured, so frame
        // jitter doesn't change speed.
        _handler.postDelayed(this, 15)
    }

    private fun fling() {
        // timer to calculate time since last frame
        if (!_running) {
            _running = true
            _startTime = System.currentTimeMillis()
            _prevTime = _startTime

            _initialDragOffsetY = view.translationY

        }
        _handler.post(this)
    }

    private fun timeSinceLastFrame(): Float {
        val timeMilli = System.currentTimeMillis()
        // Seconds since the previous frame. The first frame measures from the time fling()
        // recorded.
        val timeSecFov = (timeMilli - _prevTime) / 1000f
        _prevTime = timeMilli
        return timeSecFov
    }

    private fun snapOpen() {
        view.animate()
                .translationY(0f)
                .setDuration(200)
                .setInterpolator(DecelerateInterpolator())
                .start()
    }

    /**
     * Only closing notifies the listener, and only when the animation ends.
     */
    private fun snapClosed() {
        view.animate()
                .translationY(_targetY)
                .setDuration(500)
                .setInterpolator(DecelerateInterpolator())
                .withEndAction { listener?.onTransitionEnd() }
                .start()
    }

    private fun translate(dtSec: Float) {
        val velocity = getVelocity(dtSec)
        translateBy(0f, velocity * dtSec)
    }

    private fun getVelocity(dtSec: Float): Float {
        // Zero means unset, so the first call seeds the speed from the fling.
        if (_currentVelocity == 0f)
            _currentVelocity = _flingVelocityY

        if (_currentVelocity == TARGET_VELOCITY)
            return _currentVelocity

        // The speed eases toward TARGET_VELOCITY by ACCEL_PX_SEC per second and is clamped there.
        // For example, at dt 0.015 s it changes by 0.015 × ACCEL_PX_SEC per frame.
        val accel = ACCEL_PX_SEC * dtSec
        if (_currentVelocity < TARGET_VELOCITY) {
            _currentVelocity += accel
            if (_currentVelocity >  TARGET_VELOCITY) {
                _currentVelocity =  TARGET_VELOCITY
            }
        } else {
            _currentVelocity -= accel
            if (_currentVelocity <  TARGET_VELOCITY) {
                _currentVelocity =  TARGET_VELOCITY
            }
        }

        return _currentVelocity
    }

    /**
     * x is ignored. A move that would push the view above its resting place is dropped. Passing
     * _targetY stops the fling loop and notifies the listener.
     */
    private fun translateBy(x: Float, y: Float) {
        val translationY = view.translationY + y

        if (translationY >= 0)
            view.translationY = translationY

        if (view.translationY > _targetY) {
            _killRunnable = true
            listener?.onTransitionEnd()
        }
    }
}
