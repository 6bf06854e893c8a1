/*
 * Kotlin extension helpers for the app. They branch on null through lambdas, make the status bar
 * transparent, and show a dialog that saves Wi-Fi and storage download preferences. They also set
 * ripple backgrounds, join strings, read a view's screen position and run code once before the
 * next draw. Most are inline, so their lambdas are inlined at each call site. They share no state.
 */
@file:JvmName("ExtensionsKt")

package com.altalin.vrsecardboard.util

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AlertDialog

import com.altalin.contentdownloadplugin.managers.ContentManager
import com.altalin.contentdownloadplugin.managers.StoreManager
import com.altalin.vrsecardboard.R

import java.io.IOException

/**
 * Runs isNull only when the receiver is null, and does nothing otherwise.
 */
inline fun Any?.not(isNull: () -> Unit) {
    if (this != null) return
    isNull()
}

/**
 * Runs pass for a non-null receiver and fail for null; neither lambda receives the value.
 */
inline fun Any?.letNot(pass: () -> Unit, fail: () -> Unit) {
    if (this != null) {
        pass()
    } else {
        fail()
    }
}

/**
 * On versions before Lollipop this does nothing.
 */
inline fun Window.enableTransparentStatusBar() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // Set the status bar to fully transparent
        setStatusBarColor(Color.TRANSPARENT)
        // only draw the image to the edges and not the status bar
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // let the window extend beyond the screen decorations
        setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
    }
}

/**
 * Shows one checkbox, or two when removable storage exists, each pre-checked from the stored
 * preferences. AlertDialog writes checkbox changes back into selectedDialogOptions, so the
 * positive button saves what the user picked. Confirm saves the choices, stops the dialog from
 * being shown again and passes true. Cancel passes false and leaves the preferences unchanged.
 */
inline fun Context.showUserPrefsDialog(
        crossinline onUserInput: (Boolean) -> Unit
        ) {

    val builder = AlertDialog.Builder(this)
    builder.setTitle(R.string.title_wifi_storage_dialog)

    val dialogOptions:Array<CharSequence>
    val selectedDialogOptions:BooleanArray

    // If device has external storage
    if (ContentManager.hasRemovableStorage(this)) {
        dialogOptions = arrayOf(
                getString(R.string.download_over_wifi_only),
                getString(R.string.download_to_sd)
        )

        selectedDialogOptions = booleanArrayOf(
                ContentManager.getWifiDownloadOnlyPref(this),
                ContentManager.getExtDownloadPref(this)
        )
    }
    // device has no external sd card
    else {
        dialogOptions = arrayOf(
                getString(R.string.download_over_wifi_only))

        selectedDialogOptions = booleanArrayOf(
                ContentManager.getWifiDownloadOnlyPref(this)
        )
    }

    // set checkbox listener
    builder.setMultiChoiceItems(dialogOptions, selectedDialogOptions) { _, _, isChecked ->
        Log.d("CheckStatus", isChecked.toString()) }

    // positive button
    builder.setPositiveButton(getString(R.string.action_confirm), { _, _ ->
        StoreManager.setWifiDownloadOnlyPref(this, selectedDialogOptions[0])
        // Index 1 exists only when the storage checkbox was shown.
        if (selectedDialogOptions.size == 2) {
            StoreManager.setDownloadPref(this, selectedDialogOptions[1])
        }
        // Only confirming turns the dialog off.
        StoreManager.setShowStorageAndWifiDialog(this, false)
        onUserInput(true) })

    // negative button
    builder.setNegativeButton(getString(R.string.action_cancel), { _, _ -> onUserInput(false) })

    val dialog = builder.create()
    dialog.show()

}

/**
 * A bounded ripple is set on any version, while a borderless one needs Lollipop or later; below
 * that the background stays as it was.
 */
inline fun View.enableRippleEffect(enabled: Boolean = true, borderless: Boolean = true) {
    val outValue = TypedValue()
    if (!borderless) {
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }
}

/**
 * For example, join(", ", "a", "b") gives "a, b".
 */
@Throws(IOException::class)
inline fun join(delimiter: String, vararg values: String): String {
    return values.joinToString(delimiter)
}

/**
 * Wraps the array-based framework call and returns the view's absolute x and y on screen as a
 * Point.
 */
inline fun View.getLocationOnScreen(): Point {
    val location = IntArray(2)
    getLocationOnScreen(location)
    return Point(location[0], location[1])
}

/**
 * The listener removes itself before running action, so action runs only once. Returning true lets
 * that frame draw.
 */
fun View.doOnPreDraw(action: () -> Unit) {
    val vto = viewTreeObserver
    vto.addOnPreDrawListener(object: ViewTreeObserver.OnPreDrawListener {
        override fun onPreDraw(): Boolean {
            viewTreeObserver.removeOnPreDrawListener(this)
            action()
            return true
        }
    })
}
