/*
 * A full-screen QA settings panel that loads content-loading preferences from ContentManager into
 * its controls, writes the edited values back and restarts the application so they take effect.
 * showDialogFullscreen stores a close callback and adds the fragment into the
 * drawerSettingsFragment container. onViewCreated wires the listeners and fonts, then calls open,
 * which fades the view in and calls refresh to fill the controls from stored preferences. apply
 * reads the controls, saves six preferences and restarts. close fades the view out, runs onClose
 * and dismisses; onBackPressed reaches close only while isOpen is true.
 */
package com.altalin.vrsecardboard.activities

import android.app.Activity
import android.app.DialogFragment
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.altalin.contentdownloadplugin.managers.ContentManager
import com.altalin.contentdownloadplugin.models.within.ContentLoadingType
import com.altalin.contentdownloadplugin.tasks.CMSInterface
import com.altalin.vrsecardboard.R
import com.altalin.vrsecardboard.VRSEApplication
import com.altalin.vrsecardboard.util.enableRippleEffect
import com.altalin.vrsecardboard.util.FontUtil

class QASettingsFragment : DialogFragment(), View.OnTouchListener {

  /**
   * Replaced by showDialogFullscreen and invoked from close's end action after the fade-out, just
   * before dismiss.
   */
  var onClose = fun() {}

  /**
   * Set true in open and cleared at the start of close, so a back press during the fade-out
   * returns false instead of starting close again.
   */
  var isOpen = false

  companion object {

    var fragment: QASettingsFragment? = null

    @JvmStatic
    fun newInstance(): QASettingsFragment = QASettingsFragment().apply {
      arguments = Bundle()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // retainInstance keeps this instance across configuration changes, so the stored onClose and
    // isOpen survive recreation of the activity.
    setStyle(STYLE_NO_FRAME, R.style.AppTheme)
    retainInstance = true
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
    inflater.inflate(R.layout.qa_settings_layout, container, false)

  override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // onTouch always returns false, so registering it does not consume touches on the root view.
    view?.setOnTouchListener(this)

    this.view!!.findViewById<ImageView>(R.id.qa_settings_back_button)
      .enableRippleEffect(false, true)

    this.view!!.findViewById<ImageView>(R.id.qa_settings_back_button)
      .setOnClickListener { close() }

    this.view!!.findViewById<Button>(R.id.apply_qa_button)
      .setOnClickListener { apply() }

    // Partner and watermark fields are editable only while unlisted content is allowed; the switch
    // state is read back from the view rather than from isChecked.
    this.view!!.findViewById<SwitchCompat>(R.id.switch_allow_unlisted)
      .setOnCheckedChangeListener { buttonView, isChecked ->
        this.view!!.findViewById<EditText>(R.id.partnerIdEditText).isEnabled =
          this.view!!.findViewById<SwitchCompat>(R.id.switch_allow_unlisted).isChecked
        this.view!!.findViewById<EditText>(R.id.watermarkEditText).isEnabled =
          this.view!!.findViewById<SwitchCompat>(R.id.switch_allow_unlisted).isChecked
      }

    this.view!!.findViewById<Button>(R.id.optionalButton).setOnClickListener {
      // Stays -1 when the package lookup fails or returns null.
      var versionCode = -1
      try {
        val pInfo: PackageInfo? = activity?.packageManager?.getPackageInfo(activity?.packageName, 0)
        pInfo?.let {
          versionCode = it.versionCode
        }
      } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
      }

      // With an installed code of 57 this passes 58 and 56, while the mandatory button below
      // passes 58 twice; after a failed lookup the pairs become 0 and -2, or 0 and 0.
      AppVersionChecker.runUpdateCheckQA(activity, versionCode + 1, versionCode - 1)
    }

    this.view!!.findViewById<Button>(R.id.mandatoryButton).setOnClickListener {
      var versionCode = -1
      try {
        val pInfo: PackageInfo? = activity?.packageManager?.getPackageInfo(activity?.packageName, 0)
        pInfo?.let {
          versionCode = it.versionCode
        }
      } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
      }

      AppVersionChecker.runUpdateCheckQA(activity, versionCode + 1, versionCode + 1)
    }

    FontUtil.applyFont(
      activity!!.assets, FontUtil.Font.DEFAULT,
      this.view!!.findViewById<TextView>(R.id.environment_qa_text),
      this.view!!.findViewById<TextView>(R.id.watermarkText),
      this.view!!.findViewById<TextView>(R.id.partnerIdText),
      this.view!!.findViewById<TextView>(R.id.watermarkEditText),
      this.view!!.findViewById<TextView>(R.id.partnerIdEditText),
      this.view!!.findViewById<TextView>(R.id.apply_qa_button),
      this.view!!.findViewById<TextView>(R.id.devRadioButton),
      this.view!!.findViewById<TextView>(R.id.stagingRadioButton),
      this.view!!.findViewById<TextView>(R.id.productionRadioButton),
      this.view!!.findViewById<TextView>(R.id.mandatoryButton),
      this.view!!.findViewById<TextView>(R.id.optionalButton),
      this.view!!.findViewById<TextView>(R.id.switch_allow_unlisted),
      this.view!!.findViewById<TextView>(R.id.switch_allow_content_360_preview)
    )

    // Runs after every listener is attached, so the values refresh sets are shown with the enabled
    // states kept in step.
    open()
  }

  /**
   * jumpDrawablesToCurrentState skips the thumb animation, so the switch shows the stored state at
   * once.
   */
  private fun setCheckedWithoutAnimation(cb: SwitchCompat, state: Boolean) {
    cb.isChecked = state
    cb.jumpDrawablesToCurrentState()
  }

  fun showDialogFullscreen(context: Context, onClose: () -> Unit) {
    this.onClose = onClose
    // The context must be an Activity; the platform fragmentManager matches the android.app
    // DialogFragment base, and the fragment is placed in a layout container rather than its own
    // window.
    val transaction = (context as Activity).fragmentManager.beginTransaction()
    transaction.add(R.id.drawerSettingsFragment, this)
    transaction.commit()
  }

  private fun close() {
    isOpen = false
    // The end action hides the view before onClose runs, and dismiss then removes the fragment.
    view!!.animate()
      .alpha(0f)
      .withEndAction {
        view?.apply {
          visibility = View.GONE
        }
        onClose()
        dismiss()
      }
      .start()
  }

  private fun open() {
    isOpen = true
    // Alpha is zeroed before the view becomes visible so it never appears at full opacity before
    // fading in.
    view!!.alpha = 0f
    view!!.visibility = View.VISIBLE
    view!!.animate()
      .alpha(1f)
      .withEndAction {
        view?.apply {
          clearAnimation()
        }
      }
      .start()
    // Called right away rather than in the end action, so the controls are already filled while
    // the fade runs.
    refresh()
  }

  /**
   * Returns true when the back press was consumed by closing this panel.
   */
  fun onBackPressed(): Boolean {
    if (isOpen) {
      close()
      return true
    }
    return false
  }

  private fun apply() {

    val unlistedAllowed = view!!.findViewById<SwitchCompat>(R.id.switch_allow_unlisted).isChecked
    val contentPreviewAllowed = view!!.findViewById<SwitchCompat>(R.id.switch_allow_content_360_preview).isChecked
    var country = view!!.findViewById<EditText>(R.id.countryEditText).text.toString()
    var partnerId = view!!.findViewById<EditText>(R.id.partnerIdEditText).text.toString()
    var watermarkId = view!!.findViewById<EditText>(R.id.watermarkEditText).text.toString()
    // An unmatched id, including -1 when no button is checked, falls back to RELEASE.
    var environment: CMSInterface? =
      when (view!!.findViewById<RadioGroup>(R.id.environmentRadioGroup).checkedRadioButtonId) {
        view!!.findViewById<RadioButton>(R.id.devRadioButton).id -> {
          CMSInterface.DEVELOPMENT
        }
        view!!.findViewById<RadioButton>(R.id.stagingRadioButton).id -> {
          CMSInterface.STAGING
        }
        view!!.findViewById<RadioButton>(R.id.productionRadioButton).id -> {
          CMSInterface.RELEASE
        }
        else -> {
          CMSInterface.RELEASE
        }
      }

    // Partner and watermark values are saved even while their fields are disabled, and every write
    // happens before the restart that reloads them.
    ContentManager.setContentPreviewAllowedPref(activity, contentPreviewAllowed)
    ContentManager.setUnlistedAllowedPref(activity, unlistedAllowed)
    ContentManager.setPartnerIdPref(activity, partnerId)
    ContentManager.setWatermarkIdPref(activity, watermarkId)
    ContentManager.setCMSEnvironmentPref(activity, environment)
    ContentManager.setCountryQAPref(activity, country)
    VRSEApplication.getInstance().restartApplication()
  }

  private fun refresh() {
    // Both switches default to on when no preference has been stored.
    val unlistedAllowed = ContentManager.getUnlistedAllowedPref(activity, true)
    val contentPreviewAllowed = ContentManager.getContentPreviewAllowedPref(activity, true)
    setCheckedWithoutAnimation(view!!.findViewById(R.id.switch_allow_unlisted), unlistedAllowed)
    setCheckedWithoutAnimation(
      view!!.findViewById(R.id.switch_allow_content_360_preview),
      contentPreviewAllowed
    )

    view!!.findViewById<EditText>(R.id.partnerIdEditText).isEnabled =
      view!!.findViewById<SwitchCompat>(R.id.switch_allow_unlisted).isChecked
    view!!.findViewById<EditText>(R.id.watermarkEditText).isEnabled =
      view!!.findViewById<SwitchCompat>(R.id.switch_allow_unlisted).isChecked

    // Missing values show as empty text.
    val partnerId: String? = ContentManager.getPartnerIdPref(activity, "")
    val watermarkId: String? = ContentManager.getWatermarkIdPref(activity, "")

    view!!.findViewById<EditText>(R.id.partnerIdEditText).setText(partnerId)
    view!!.findViewById<EditText>(R.id.watermarkEditText).setText(watermarkId)

    val country: String? = ContentManager.getCountryQAPref(activity, "")

    view!!.findViewById<EditText>(R.id.countryEditText).setText(country)

    // With no stored environment, the ONLINE loading type's interface decides which radio button
    // starts checked.
    val environment = ContentManager.getCMSEnvironmentPref(
      activity,
      null
    ) ?: ContentLoadingType.ONLINE.getCMSInterface(activity, false, false)

    // Any other interface value leaves the radio group's current selection unchanged.
    environment?.let {
      when (it) {
        CMSInterface.DEVELOPMENT -> {
          view!!.findViewById<RadioGroup>(R.id.environmentRadioGroup)
            .check(view!!.findViewById<RadioButton>(R.id.devRadioButton).id)
        }
        CMSInterface.STAGING -> {
          view!!.findViewById<RadioGroup>(R.id.environmentRadioGroup)
            .check(view!!.findViewById<RadioButton>(R.id.stagingRadioButton).id)
        }
        CMSInterface.RELEASE -> {
          view!!.findViewById<RadioGroup>(R.id.environmentRadioGroup)
            .check(view!!.findViewById<RadioButton>(R.id.productionRadioButton).id)
        }
        else -> {
        }
      }
    }
  }

  override fun onTouch(v: View?, event: MotionEvent?): Boolean = false
}
