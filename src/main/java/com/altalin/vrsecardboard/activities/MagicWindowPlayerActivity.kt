/*
 * A fullscreen activity for video playback that passes each lifecycle, back-press, key and
 * save-state callback to a SedVideoPlayerManager. The manager is built in onCreate, with false as
 * its second argument. It is created only on a fresh start. When the activity is recreated from
 * saved state, it logs a tracker event and finishes, so every later delegate call does nothing
 * because the manager is null. The companion builds launch intents carrying the content, plus
 * Daydream extras when a Daydream headset is in use and, in one overload, a feature background
 * value.
 */
package com.altalin.vrsecardboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager

import com.altalin.contentdownloadplugin.models.within.Content
import com.altalin.vrsecardboard.VRSEApplication
import com.altalin.vrsecardboard.util.VRSEUtil

import java.io.Serializable

class MagicWindowPlayerActivity : Activity() {

    /**
     * Stays null when the activity finishes on recreation, which is why every call on it is
     * null-safe.
     */
    private var mPlaybackManager: SedVideoPlayerManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null) {
            //Recreated from saved state: log the event and close instead of resuming playback
            var params = HashMap<String, String>()
            // The activity's simple class name goes with the event name to the application
            // tracker, before finish() closes the activity.
            params["activity"] = this.javaClass.simpleName
            VRSEApplication.getInstance().tracker.AppEvent("onSaveInstanceStateVideoFinish", params)
            finish()
        } else {

            // Window setup happens only on a fresh start; a recreated instance finishes without
            // touching the window.
            enableImmersiveMode()
            //Initialize our handler
            mPlaybackManager = SedVideoPlayerManager(this, false)
            // savedInstanceState is always null on this branch.
            mPlaybackManager?.onCreate(savedInstanceState)
        }
    }

    override fun onStart() {
        super.onStart()
        mPlaybackManager?.onStart()
    }

    /**
     * Stop, pause and destroy reach the manager before super, while start and resume reach it
     * after super. This keeps the manager active only inside the framework's own start-to-stop
     * span.
     */
    override fun onStop() {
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

    public override fun onBackPressed() {
        // The manager sees the press first. Only a true result consumes it; false or a null
        // manager falls through to the default back behaviour, which finishes the activity.
        if(mPlaybackManager?.onBackPressed() == true){
            return
        }
        super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // The manager writes into the same bundle after the framework's state. On recreation,
        // onCreate finishes instead of reading it back.
        mPlaybackManager?.onSaveInstanceState(outState)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The || short-circuits, so super.onKeyDown runs only when the manager returns false or is
        // null.
        return mPlaybackManager?.onKeyDown(keyCode, event) == true || super.onKeyDown(keyCode, event)
    }

    /**
     * The system UI flags hide the status and navigation bars with sticky immersive behaviour and
     * lay content out behind them. If setting them throws, the fallback uses FLAG_FULLSCREEN,
     * which hides only the status bar, and still keeps the screen on.
     */
    private fun enableImmersiveMode() {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val decorView = window.decorView
            val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            decorView.systemUiVisibility = uiOptions
        }
        //Fall back to window flags
        catch (e: Exception) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

    }

    companion object {

        /**
         * The Daydream and started-from-VR extras are added only when VRSEUtil.usingDaydreamHMD
         * returns true. Assigning FLAG_ACTIVITY_FORWARD_RESULT replaces any other flags. It also
         * passes the launching activity's result target on to this player.
         */
        fun getLaunchIntent(context: Context, content: Content): Intent {
            val i = Intent(context, MagicWindowPlayerActivity::class.java)

            if (VRSEUtil.usingDaydreamHMD(context)) {
                i.putExtra(PlayContentBaseManager.KEY_DAYDREAM, true)
                i.putExtra(PlayContentBaseManager.KEY_STARTED_FROM_VR, true)
            }

            // The cast picks the Serializable overload of putExtra; a Content that is not
            // Serializable throws ClassCastException here.
            i.putExtra(PlayContentBaseManager.KEY_CONTENT, content as Serializable)
            i.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT
            return i
        }

        /**
         * Builds the same intent as the two-argument overload, plus featureBg stored as an Int
         * under KEY_FEATURE_BG.
         */
        fun getLaunchIntent(context: Context, content: Content, featureBg: Int): Intent {
            val i = Intent(context, MagicWindowPlayerActivity::class.java)

            if (VRSEUtil.usingDaydreamHMD(context)) {
                i.putExtra(PlayContentBaseManager.KEY_DAYDREAM, true)
                i.putExtra(PlayContentBaseManager.KEY_STARTED_FROM_VR, true)
            }

            i.putExtra(PlayContentBaseManager.KEY_CONTENT, content as Serializable)
            i.flags = Intent.FLAG_ACTIVITY_FORWARD_RESULT

            //feature Image
            i.putExtra(PlayContentBaseManager.KEY_FEATURE_BG, featureBg)

            return i
        }
    }

}
