/*
 * A drop-down category drawer that inflates its own layout, slides in from above when opened, and
 * slides back up and hides when closed. Construction adds the layout, and onCreate must follow to
 * wire the close button, fonts, version label and settings button. An isOpen flag stops open and
 * close from replaying their animations. Back presses go first to any settings overlay the drawer
 * launched, then to closing the drawer.
 */
package com.altalin.vrsecardboard.ui

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.altalin.vrsecardboard.R
import com.altalin.vrsecardboard.activities.SettingsFragment
import com.altalin.vrsecardboard.util.enableRippleEffect
import com.altalin.vrsecardboard.util.FontUtil
import com.altalin.vrsecardboard.util.VRSEUtil

class SelectContentCategoriesHandler : FrameLayout {
    private var isOpen = false
    /**
     * Set when the settings button launches its overlay and kept afterward, so later back presses
     * are offered to that overlay first.
     */
    var fragment: SelectContentFragmentOverlay? = null

    fun onCreate() {
        findViewById<ImageView>(R.id.categoryDrawerCloseButton).apply {
            enableRippleEffect(false, true)
            setOnClickListener { close() }
        }
        FontUtil.applyFont(context.assets, FontUtil.Font.DEFAULT, findViewById<TextView>(R.id.settingsButtonText))
        FontUtil.applyFont(context.assets, FontUtil.Font.DEFAULT, findViewById<TextView>(R.id.drawerVersion))
        findViewById<TextView>(R.id.drawerVersion).text = String.format("%s %s", context.getString(R.string.Version), "5.8.1028")
        findViewById<FrameLayout>(R.id.settingsButton).setOnClickListener {
            fragment = SettingsFragment.newInstance()
            fragment?.showDialogFullscreen(context)
        }
    }

    fun onBackPressed(): Boolean {
        // Elvis binds tighter than ||, so this is (overlay result or false) || close(), and an
        // overlay that consumes the press leaves the drawer open.
        return fragment?.onBackPressed() ?: false || close()
    }

    fun close(): Boolean {
        if(!isOpen) return false
        animateClose()
        // Returns the old flag, which the guard makes true, then marks the drawer closed.
        return isOpen.also { isOpen = false }
    }
    fun open() {
        if(isOpen) return
        animateOpen()
        isOpen = true
    }

    private fun animateOpen() {
        y = -height.toFloat()
        alpha = 1f
        visibility = View.VISIBLE
        // Clearing the listener stops a still-running close animation's handler from hiding the
        // drawer when this animation ends. With height 800, the view starts at y = -800 and moves
        // to 0 over 500 ms.
        animate()
                .setListener(null)
                .setDuration(500)
                .setInterpolator(DecelerateInterpolator())
                .y(0f)
                .start()
        // Each open scrolls the list back to its first item and replays the slide-in on its items.
        findViewById<CategoryList>(R.id.categoryMainList).apply {
            val animation = AnimationUtils.loadLayoutAnimation(VRSEUtil.getApplicationContext(), R.anim.layout_slide_in_from_top)
            scrollToPosition(0)
            layoutAnimation = animation
            startLayoutAnimation()
        }
    }

    private fun animateClose() {
        animate().setDuration(300)
                .setInterpolator(DecelerateInterpolator())
                .y(-height.toFloat())
                .setListenerOnEndOrCancel{
                    visibility = View.GONE
                }
                .start()
    }
    private fun ViewPropertyAnimator.setListenerOnEndOrCancel(listener: (Animator?) -> Unit): ViewPropertyAnimator {
        setListener(object : Animator.AnimatorListener {
            // The handler removes itself after firing because the view's animator is shared, and a
            // later open animation would otherwise rerun it.
            override fun onAnimationEnd(animation: Animator?) = listener(animation).also { setListener(null) }
            override fun onAnimationCancel(animation: Animator?) = listener(animation).also { setListener(null) }
            override fun onAnimationStart(animation: Animator?) {}
            override fun onAnimationRepeat(animation: Animator?) {}
        })
        return this
    }

    /**
     * Each constructor adds the drawer layout as a child, which onCreate's lookups depend on.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addView(inflate(getContext(), R.layout.category_drawer_layout, null))
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addView(inflate(getContext(), R.layout.category_drawer_layout, null))
    }
    constructor(context: Context) : super(context) {
        addView(inflate(getContext(), R.layout.category_drawer_layout, null))
    }
}
