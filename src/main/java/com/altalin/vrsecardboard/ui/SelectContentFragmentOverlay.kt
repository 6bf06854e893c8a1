/*
 * Contract for overlays that take back presses, close, and show fullscreen.
 */
package com.altalin.vrsecardboard.ui

import android.content.Context

interface SelectContentFragmentOverlay {
    fun onBackPressed() : Boolean
    fun close(animate: Boolean)
    fun showDialogFullscreen(context: Context, onClose: () -> Unit = {})
}
