/*
 * A full-screen settings panel that loads download, network and notification preferences from
 * StoreManager into switches and saves each toggle as soon as it changes. showDialogFullscreen
 * stores the close callback and adds the fragment to the drawerSettingsFragment container.
 * onViewCreated then wires the controls and calls open to fade the panel in. The back button and
 * onBackPressed both go through the private close, which fades out, hides the view, runs onClose
 * and dismisses. isOpen is set by open and close and read by onBackPressed, which first lets a
 * nested QA settings panel take the back press.
 */
package com.altalin.vrsecardboard.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.altalin.contentdownloadplugin.managers.ContentManager
import com.altalin.contentdownloadplugin.managers.StoreManager
import com.altalin.vrsecardboard.R
import com.altalin.vrsecardboard.ui.SelectContentFragmentOverlay
import com.altalin.vrsecardboard.util.enableRippleEffect
import com.altalin.vrsecardboard.util.FontUtil
import com.altalin.vrsecardboard.util.VRSEUtil
import com.altalin.vrsecardboard.util.ViewUtil

/**
 * Acts as its own touch listener, and onTouch returns true for every event, so touches on the
 * panel never reach views under it.
 */
class SettingsFragment : DialogFragment(), View.OnTouchListener,
    SelectContentFragmentOverlay {

    companion object {
        var fragment: SettingsFragment? = null
        @JvmStatic
        fun newInstance() =
            SettingsFragment().apply {
                arguments = Bundle()
            }

        /**
         * Tries three ways in order: a Custom Tab with a hiding URL bar, a purple toolbar and no
         * title; then, if launching throws, a plain ACTION_VIEW intent; then, if that also throws,
         * the app's WebViewActivity.
         */
        fun openTab(context: Context, url: String) {
            val customTabsIntentBuilder = CustomTabsIntent.Builder()
            customTabsIntentBuilder.enableUrlBarHiding()
            customTabsIntentBuilder.setToolbarColor(
                ContextCompat.getColor(
                    context,
                    R.color.category_purple_header
                )
            )
            customTabsIntentBuilder.setShowTitle(false)
            val customTabsIntent = customTabsIntentBuilder.build()
            try {
                customTabsIntent.launchUrl(context, Uri.parse(url))
            } catch (ex: Exception) {
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (ex2: Exception) {
                    context.startActivity(WebViewActivity.getLaunchIntent(context, Uri.parse(url)))
                }
            }
        }
    }

    /**
     * Replaced by showDialogFullscreen; the default does nothing, so closing still works if the
     * fragment is shown another way.
     */
    var onClose: () -> Unit = {}

    /**
     * Ignores animate and only runs the callback, without the fade-out or dismiss done by the
     * private close.
     */
    override fun close(animate: Boolean) {
        onClose()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STYLE_NO_FRAME with AppTheme removes the dialog frame. retainInstance keeps this
        // instance when the activity is recreated, so onClose, qaFrag and isOpen survive a
        // rotation.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme)
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.settings_layout, container, false)
    }

    var qaFrag: QASettingsFragment? = null

    /**
     * Shows the mobile-data warning only when wifi-only is off. It also sets the wifi switch's
     * bottom padding, keeping its other sides: 12dp when the warning is hidden and 0 when the
     * warning sits right below it. Called once at setup and again on every toggle.
     */
    private fun handleDataWarningLayout(isWifi: Boolean) {
        (view!!.findViewById<View>(R.id.data_warning)!!).visibility = if (isWifi) {
            View.GONE
        } else {
            View.VISIBLE
        }

        val paddingMedium = ViewUtil.convertDpToPixels(12f, context!!)
        val switchWifi = view!!.findViewById<SwitchCompat>(R.id.switch_setting_wifi)

        switchWifi.setPadding(
            view!!.findViewById<SwitchCompat>(R.id.switch_setting_wifi)!!.paddingLeft,
            view!!.findViewById<SwitchCompat>(R.id.switch_setting_wifi)!!.paddingTop,
            view!!.findViewById<SwitchCompat>(R.id.switch_setting_wifi)!!.paddingRight,
            if (isWifi) {
                paddingMedium
            } else {
                0
            }
        )
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The click listeners below capture this activity context to open the legal pages and the
        // QA panel.
        val context = activity as Context

        view.setOnTouchListener(this)

        (view.findViewById<View>(R.id.settings_back_button)!!).enableRippleEffect(
            enabled = true
        )
        view.findViewById<View>(R.id.settings_back_button)!!.setOnClickListener { close() }

        // Each switch gets its stored state before its listener is attached, so loading the value
        // does not write it straight back.
        setCheckedWithoutAnimation(
            view.findViewById<SwitchCompat>(R.id.switch_sd_card),
            StoreManager.getDownloadPref(activity)
        )
        view.findViewById<SwitchCompat>(R.id.switch_sd_card)!!.setOnCheckedChangeListener { _, isChecked ->
            StoreManager.setDownloadPref(activity, isChecked)
        }
        // Only the SD card switch is hidden here; its saved preference and listener stay as they
        // are.
        if (!ContentManager.hasRemovableStorage(activity)) {
            view.findViewById<SwitchCompat>(R.id.switch_sd_card)!!.visibility = View.GONE
        }

        // Wifi-only defaults to false when unset, while push notifications below default to true.
        val wifiEnabled = StoreManager.getWifiDownloadOnlyPref(activity, false)
        handleDataWarningLayout(wifiEnabled)

        setCheckedWithoutAnimation(
            view.findViewById<SwitchCompat>(R.id.switch_setting_wifi),
            wifiEnabled
        )
        view.findViewById<SwitchCompat>(R.id.switch_setting_wifi)!!.setOnCheckedChangeListener { _, isChecked ->
            handleDataWarningLayout(isChecked)
            StoreManager.setWifiDownloadOnlyPref(activity, isChecked)
        }

        setCheckedWithoutAnimation(
            view.findViewById<SwitchCompat>(R.id.switch_notifications),
            StoreManager.getPushNotificationPref(activity, true)
        )
        view.findViewById<SwitchCompat>(R.id.switch_notifications)!!.setOnCheckedChangeListener { _, isChecked ->
            StoreManager.setPushNotificationPref(activity, isChecked)
        }

        setCheckedWithoutAnimation(
            view.findViewById<SwitchCompat>(R.id.switch_bg_downloading),
            StoreManager.getBgDownloadPref(activity)
        )
        view.findViewById<SwitchCompat>(R.id.switch_bg_downloading)!!.setOnCheckedChangeListener { _, isChecked ->
            StoreManager.setBgDownloadPref(activity, isChecked)
        }

        view.findViewById<TextView>(R.id.switch_headset_button)!!.run {
            // The headset entry is hidden on tablets or when Google VR services are missing;
            // otherwise it opens the VR viewer settings.
            if (VRSEUtil.isTablet() || !VRSEUtil.hasGoogleVrServices()) {
                visibility = View.GONE
            } else {
                setOnClickListener {
                    VRSEUtil.launchGoogleVrViewerSettings()
                }
            }
        }
        view.findViewById<TextView>(R.id.qaCategoryText)!!.setOnClickListener {
            // The QA panel's close callback clears qaFrag, so onBackPressed stops forwarding back
            // presses to it once it has closed.
            qaFrag = QASettingsFragment.newInstance().apply { showDialogFullscreen(context) { qaFrag = null } }
        }
        // hide the headset/QA container when both of its entries are hidden
        if (view.findViewById<TextView>(R.id.switch_headset_button).visibility == View.GONE && view.findViewById<TextView>(
                R.id.qaCategoryText
            ).visibility == View.GONE
        ) {
            view.findViewById<LinearLayout>(R.id.headsetNavigationContainer).visibility = View.GONE
        }

        view.findViewById<TextView>(R.id.tos_button)!!.setOnClickListener {
            openTab(
                context,
                context.getString(R.string.terms_of_service_url)
            )
        }
        view.findViewById<TextView>(R.id.privacy_button)!!.setOnClickListener {
            openTab(
                context,
                context.getString(R.string.privacy_policy_url)
            )
        }

        // Applies the default font to every labelled control, including the data warning, whether
        // or not it is currently visible.
        FontUtil.applyFont(
            context.assets,
            FontUtil.Font.DEFAULT,
            view.findViewById(R.id.switch_sd_card),
            view.findViewById(R.id.qaCategoryText),
            view.findViewById(R.id.switch_setting_wifi),
            view.findViewById(R.id.switch_notifications),
            view.findViewById(R.id.switch_bg_downloading),
            view.findViewById(R.id.switch_headset_button),
            view.findViewById(R.id.tos_button),
            view.findViewById(R.id.privacy_button),
            view.findViewById(R.id.data_warning)
        )

        // Runs last, so the fade-in starts only after all views are wired.
        open()
    }

    /**
     * Only used before a listener is attached, so setting isChecked here triggers no preference
     * write.
     */
    private fun setCheckedWithoutAnimation(cb: SwitchCompat, state: Boolean) {
        cb.isChecked = state
        cb.jumpDrawablesToCurrentState() // Prevents it from animating!
    }

    /**
     * The context must be a FragmentActivity or the cast throws. The fragment is added to
     * R.id.drawerSettingsFragment and not shown through the DialogFragment show methods.
     */
    override fun showDialogFullscreen(context: Context, onClose: () -> Unit) {
        this.onClose = onClose
        (context as FragmentActivity).supportFragmentManager.beginTransaction().also {
            it.add(R.id.drawerSettingsFragment, this)
            it.commit()
        }
    }

    /**
     * isOpen becomes false at once, so another back press during the fade returns false. The end
     * action hides the view, runs onClose and dismisses. If the view is already null, only the
     * flag changes, and neither onClose nor dismiss runs.
     */
    private fun close() {
        isOpen = false
        view?.animate()?.alpha(0f)?.withEndAction {
            view?.visibility = View.GONE
            onClose()
            dismiss()
        }?.start()
    }

    /**
     * Alpha is reset to 0 before the animation, so the panel always fades in from fully
     * transparent to 1.
     */
    private fun open() {
        isOpen = true
        view?.alpha = 0f
        view?.visibility = View.VISIBLE
        view?.animate()?.alpha(1f)?.withEndAction {
            view?.clearAnimation()
        }?.start()
    }

    /**
     * The open QA panel gets the back press first; otherwise an open panel closes itself. False
     * tells the caller that nothing here consumed the press.
     */
    override fun onBackPressed(): Boolean {
        if (qaFrag != null && qaFrag!!.onBackPressed()) {
            return true
        }
        if (isOpen) {
            close()
            return true
        }
        return false
    }

    var isOpen = false
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }
}
