/*
 * Stand-in for what the Kotlin Android Extensions compiler plug-in (removed from Kotlin) generates
 * for layout/detail_buttons_view: one property per view, found by its id.
 */
package kotlinx.android.synthetic.main.detail_buttons_view.view

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.altalin.vrsecardboard.R
import com.altalin.vrsecardboard.widgets.ProgressCircle

/**
 * Through !! each getter throws NullPointerException at once when the view lacks the id, whereas
 * the plugin's properties have a platform type, so null passes through and fails only where it is
 * used.
 */
val View.back_btn: TextView get() = findViewById<TextView>(R.id.back_btn)!!
val View.primaryContainer: View get() = findViewById<View>(R.id.primaryContainer)!!
val View.primaryButton: ImageView get() = findViewById<ImageView>(R.id.primaryButton)!!
val View.primaryProgress: ProgressCircle get() = findViewById<ProgressCircle>(R.id.primaryProgress)!!
val View.primaryBtnCancel: TextView get() = findViewById<TextView>(R.id.primaryBtnCancel)!!
val View.primaryButtonWithText: TextView get() = findViewById<TextView>(R.id.primaryButtonWithText)!!
val View.primaryText: TextView get() = findViewById<TextView>(R.id.primaryText)!!
val View.secondaryContainer: View get() = findViewById<View>(R.id.secondaryContainer)!!
val View.secondaryButton: ImageView get() = findViewById<ImageView>(R.id.secondaryButton)!!
val View.secondaryProgress: ProgressCircle get() = findViewById<ProgressCircle>(R.id.secondaryProgress)!!
val View.secondaryBtnCancel: TextView get() = findViewById<TextView>(R.id.secondaryBtnCancel)!!
val View.secondaryButtonWithText: TextView get() = findViewById<TextView>(R.id.secondaryButtonWithText)!!
val View.secondaryText: TextView get() = findViewById<TextView>(R.id.secondaryText)!!
val View.downloadSize: TextView get() = findViewById<TextView>(R.id.downloadSize)!!
val View.downloadQueued: TextView get() = findViewById<TextView>(R.id.downloadQueued)!!
val View.downloadProgressText: TextView get() = findViewById<TextView>(R.id.downloadProgressText)!!
val View.preparingStream: TextView get() = findViewById<TextView>(R.id.preparingStream)!!
val View.downloadUnzipProgress: ProgressBar get() = findViewById<ProgressBar>(R.id.downloadUnzipProgress)!!
val View.open_settings: View get() = findViewById<View>(R.id.open_settings)!!
val View.connect_to_wifi: TextView get() = findViewById<TextView>(R.id.connect_to_wifi)!!
val View.open_settings_text: TextView get() = findViewById<TextView>(R.id.open_settings_text)!!
