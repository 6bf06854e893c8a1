/*
 * Switches an Android window between immersive full-screen and normal system-bar modes, sets or
 * clears the keep-screen-on and turn-screen-on window flags, and converts sizes between dp and
 * pixels. enableImmersiveMode applies the flag set built by setSystemUiVisibility and installs a
 * listener that reapplies it whenever the full-screen bit drops. disableImmersiveMode removes that
 * listener before changing the flags, because otherwise clearing them would trigger the listener
 * and hide the bars again. changeImmersiveMode only chooses between those two.
 */
package com.altalin.vrsecardboard.util

import android.content.Context
import android.graphics.Point
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowManager

import com.altalin.SELogUtil

import org.jetbrains.anko.windowManager

// Simple Utilities To Toggle Certain UI Features

object ViewUtil {
    val log = SELogUtil(ViewUtil::class.java.simpleName)

    /**
     * The layout flags keep content laid out as if the bars were hidden, and the hide flags
     * actually hide them; IMMERSIVE_STICKY lets a swipe show the bars only briefly.
     */
    internal fun setSystemUiVisibility(): Int {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    fun enableImmersiveMode(window: Window) {
        val decorView = window.decorView
        try {
            decorView.systemUiVisibility = setSystemUiVisibility()
            decorView
                    .setOnSystemUiVisibilityChangeListener { i ->
                        // Re-apply immersive flags once the system bars come back
                        if ((i and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.systemUiVisibility = setSystemUiVisibility()
                        }
                    }
        } catch (e: Exception) {
            // If setting the visibility flags throws, this falls back to window flags, which go
            // full screen and keep the screen on but do not hide the navigation bar.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
    }

    fun disableImmersiveMode(window: Window, overlay: Boolean = false) {
        window.decorView.setOnSystemUiVisibilityChangeListener(null)
        window.addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )

        // With overlay set, content keeps its full-size layout under the visible bars; otherwise
        // every visibility flag is cleared.
        if (overlay) {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        } else {
            window.decorView.systemUiVisibility = 0
        }
    }

    fun changeImmersiveMode(fullscreen: Boolean, window: Window) {
        if (fullscreen) {
            enableImmersiveMode(window)
        } else {
            disableImmersiveMode(window)
        }
    }


    /* Manage Screen Wake */
    fun turnScreenOn(window: Window, keepOn: Boolean) {
        if (keepOn == true) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
    }

    fun convertDpToPixels(dp: Float, context: Context): Int {
        val resources = context.resources
        val metrics = resources.displayMetrics
        // For example, 16 dp at density 2.0 gives 32 px; any fraction is truncated.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics).toInt()
    }

    fun convertPixelsToDp(px: Float, context: Context): Int {
        val metrics = DisplayMetrics()
        (context.windowManager.defaultDisplay).getMetrics(metrics)
        // For example, 300 px at density 2.0 gives 150 dp, also truncated.
        return (px / metrics.density).toInt()
    }

    fun getDisplaySize(context: Context): IntArray {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)

        // Width comes first, then height, both in pixels.
        return intArrayOf(size.x, size.y)
    }
}
