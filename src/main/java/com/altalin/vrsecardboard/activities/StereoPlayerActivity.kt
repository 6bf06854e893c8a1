/*
 * Hosts stereo playback in a GvrActivity by handing the work to a SedVideoPlayerManager.
 * Lifecycle, back-press, key and save-state callbacks are forwarded to it. The two getLaunchIntent
 * overloads put the content into the intent as a Serializable and add Daydream flags when that
 * headset is in use. onCreate finishes early when it is restoring a state bundle that lacks
 * "config".
 */
package com.altalin.vrsecardboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent

import com.google.vr.sdk.base.GvrActivity
import com.altalin.contentdownloadplugin.models.within.Content
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1
import com.altalin.contentdownloadplugin.utils.ContentUtil
import com.altalin.vrsecardboard.VRSEApplication
import com.altalin.vrsecardboard.util.VRSEUtil

import java.io.Serializable
import java.util.HashMap

class StereoPlayerActivity : GvrActivity() {

    private var mPlaybackManager: SedVideoPlayerManager? = null

    companion object {

        /**
         * The cast to Serializable throws ClassCastException for content that doesn't implement
         * it. FLAG_ACTIVITY_FORWARD_RESULT passes the caller's result request on to this activity.
         */
        fun getLaunchIntent(context: Context, content: Content): Intent {
            val intent = Intent(context, StereoPlayerActivity::class.java)
            if (VRSEUtil.usingDaydreamHMD(context)) {
                intent.putExtra(PlayContentBaseManager.KEY_DAYDREAM, true)
                intent.putExtra(PlayContentBaseManager.KEY_STARTED_FROM_VR, true)
            }
            if (content is WithinContentLinkV1) {
                ContentUtil.cacheWithinContentLink(context, content)
            }

            intent.putExtra(PlayContentBaseManager.KEY_CONTENT, content as Serializable)
            intent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
            return intent
        }

        /**
         * Like the overload above, but it also adds KEY_FEATURE_BG and does not call
         * cacheWithinContentLink.
         */
        fun getLaunchIntent(context: Context, content: Content, featureBg: Int): Intent {
            val intent = Intent(context, StereoPlayerActivity::class.java)
            if (VRSEUtil.usingDaydreamHMD(context)) {
                intent.putExtra(PlayContentBaseManager.KEY_DAYDREAM, true)
                intent.putExtra(PlayContentBaseManager.KEY_STARTED_FROM_VR, true)
            }

            intent.putExtra(PlayContentBaseManager.KEY_CONTENT, content as Serializable)
            intent.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
            intent.putExtra(PlayContentBaseManager.KEY_FEATURE_BG, featureBg)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // True only when a bundle exists and lacks "config"; a fresh launch, with a null bundle,
        // continues.
        if (savedInstanceState?.containsKey("config")?.not() ?: false) {
            val params = HashMap<String, String>()
            params["activity"] = javaClass.simpleName
            VRSEApplication.getInstance().tracker.AppEvent("onSaveInstanceStateVideoFinish", params)
            finish()
            return
        }

        // The manager is created only after that check, so on the early-finish path it stays null
        // and the ?. forwards below skip it.
        mPlaybackManager = SedVideoPlayerManager(this, true)
        mPlaybackManager?.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        mPlaybackManager?.onStart()
    }

    override fun onStop() {
        // On the way down (stop, pause, destroy) the manager runs before super; on the way up
        // (start, resume) it runs after super.
        mPlaybackManager?.onStop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        mPlaybackManager?.onResume()
    }

    override fun onPause() {
        mPlaybackManager?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        mPlaybackManager?.onDestroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The manager returns true when it has handled the back press; only then is the default
        // back handling skipped.
        if (!mPlaybackManager!!.onBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        mPlaybackManager?.onSaveInstanceState(outState)
        // Note this Activity doesn't call through to onSaveInstanceState in its super.
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // super.onKeyDown is consulted only when the manager returns false.
        return mPlaybackManager!!.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)
    }
}
