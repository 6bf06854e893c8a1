/*
 * Singleton that shows a three-button announcement dialog at most once per process, with title and
 * body falling back to built-in strings. The flag lives in the object and so lasts as long as the
 * process. The built dialog is kept so that dismiss, isVisible and onPause can act on it later.
 * Building runs on the UI thread of the given Activity and ends by restyling the dialog's text.
 */
package com.altalin.vrsecardboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper

import com.altalin.vrsecardboard.R

import org.jetbrains.anko.layoutInflater

object AnnouncementsDialog {

    private var dialog : AlertDialog? = null
    private var dialogShownThisSession = false
    private var showDialog = true

    // Show dialog maximum of once per app session
    fun runAnnouncementsDialog(context : Context, title: String? = null, body: String? = null) {
        // The flag is set before showing, so a dialog that is dismissed or paused away is not
        // shown again.
        if(dialogShownThisSession) return
        dialogShownThisSession = true

        showDialog(context, title, body)
    }

    private fun showDialog(context: Context, title: String? = null, body : String? = null) {
        (context as Activity).runOnUiThread {
            // The theme wrapper makes the inflated custom layout take the dialog's styling.
            val styled = ContextThemeWrapper(context, R.style.AppTheme_Dialog)
            val builder = AlertDialog.Builder(styled, R.style.AppTheme_Dialog)
            val inflater = styled.layoutInflater
            val layout = inflater.inflate(R.layout.app_review_layout, null)

            // All three dividers show because positive, negative and neutral buttons are all set
            // below.
            enableDividers(layout, true, true, true)
            // Reassign the ids of the layout's panels
            layout.findViewById<LinearLayout>(R.id.dialog_layout_root).id = R.id.parentPanel
            layout.findViewById<LinearLayout>(R.id.buttonPanel).id = R.id.buttonPanel
            layout.findViewById<LinearLayout>(android.R.id.custom).id = R.id.custom
            builder.setCancelable(true)
            // Styling runs after show() because the title, message and button views exist only
            // once the dialog is shown.
            dialog = builder.setTitle(title ?: context.getString(R.string.shutting_down_title))
                    .setView(layout)
                    .setMessage(body ?: context.getString(R.string.shutting_down_body))
                    .setPositiveButton(context.getString(android.R.string.ok)) {_, _ -> dismiss() }
                    .setNegativeButton(context.getString(R.string.shutting_down_youtube_button)) { _, _ ->
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/c/ExampleChannel"))
                        // The negative and neutral buttons each open a fixed web address through a
                        // view intent.
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        context.startActivity(intent)
                    }
                    .setNeutralButton(context.getString(R.string.shutting_down_supernatural_button)) { _, _ ->
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.product.example/"))
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        context.startActivity(intent)
                    }
                    .show()
                    .also { stylizeDialog(context, it) }

        }
    }

    internal fun stylizeDialog(context: Context, alertDialog: AlertDialog) {
        // Safe calls skip views the layout lacks, and text sizes are in sp.
        alertDialog.findViewById<TextView>(android.R.id.message)?.let {
            it.setTextColor(Color.parseColor("#b3b3b3"))
            it.textSize = 16f
        }

        alertDialog.findViewById<TextView>(R.id.alertTitle)?.let {
            it.textSize = 20f
        }

        // Apply correspondent fonts when available
        intArrayOf(R.id.alertTitle, android.R.id.message)
                .applyFontToViews(context, FontUtil.Font.DEFAULT, alertDialog)

        // Buttons 1, 2 and 3 are the positive, negative and neutral buttons, and they get the
        // medium font.
        intArrayOf(android.R.id.button1, android.R.id.button2, android.R.id.button3)
                .applyFontToViews(context, FontUtil.Font.MEDIUM, alertDialog)
    }

    private fun IntArray.applyFontToViews(context: Context, font: FontUtil.Font, dialog: AlertDialog) {
        val assets = context.assets
        forEach {
            val view = dialog.findViewById<View>(it)
            // A missing id gives null, which matches no branch, so it is skipped like a
            // non-TextView.
            when (view) {
                is TextView -> FontUtil.applyFont(assets, font, view)
            }
        }
    }

    private fun View.setVisible(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The lookups are not null-checked, so all three divider ids must exist. False uses GONE, so a
     * hidden divider takes no space.
     */
    internal fun enableDividers(view : View, positiveButton: Boolean, negativeButton: Boolean, neutralButton: Boolean) {
        view.findViewById<View>(R.id.button1Divider).setVisible(positiveButton)
        view.findViewById<View>(R.id.button2Divider).setVisible(negativeButton)
        view.findViewById<View>(R.id.button3Divider).setVisible(neutralButton)
    }

    internal fun dismiss() {
        showDialog = false
        dialog?.dismiss()
    }

    fun isVisible(): Boolean {
        return dialog?.isShowing ?: false
    }

    fun onPause() {
        // This only dismisses the dialog, and the session flag stays set, so it does not come back
        // on resume.
        dialog?.dismiss()
    }
}
