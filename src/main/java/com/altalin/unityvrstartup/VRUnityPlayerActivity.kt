/*
 * Sets up content loading before the Unity player starts, then optionally plays a splash video.
 * onCreate creates or reuses the content loader, registers a download listener and sets the
 * platform. It then turns either a stored deeplink or the launch intent's data into injected
 * content. The deeplink lives in a static field on WithinContentLoader, which setDeeplinkData and
 * getDeeplinkData read and write. The splash shrinks the Unity layout to zero and plays the intro;
 * when the outro ends, a fader fades in, the splash is hidden, the fader fades out and the
 * layout's scale is restored.
 */
package com.altalin.unityvrstartup

import android.animation.Animator
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewPropertyAnimator

import com.altalin.contentdownloadplugin.ContentDownloader
import com.altalin.contentdownloadplugin.WithinContentLoader
import com.altalin.contentdownloadplugin.models.ObserverLaunchData
import com.altalin.contentdownloadplugin.models.within.Platform
import com.altalin.contentdownloadplugin.utils.ContentUtil
import com.altalin.contentdownloadplugin.utils.ObserverLaunchUtil

import java.util.Random

abstract class VRUnityPlayerActivity : UnityPlayerActivity() {
    /**
     * Used once as the downloader's base intent and again as the target of the relaunch alarm in
     * restartUnity.
     */
    protected abstract val launchIntent: Intent
    protected abstract val platform: Platform
    protected abstract val deeplinkFormat: String
    protected abstract val isQABuild: Boolean

    private var downloadListener: DownloadEventUpdater? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        val debuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        // Any asset under splashDevices whose name after the last slash equals the device model
        // turns the splash on; for example, the asset "splashDevices/X1" matches the model "X1".
        // Extra matches only set the same flag again.
        val splashIds = assets.list("splashDevices")
        if (splashIds != null) {
            for (splashId in splashIds) {
                if (Build.MODEL == splashId.substringAfterLast("/")) {
                    intent.putExtra("splash", true)
                }
            }
        }

        // An active loader is reused, so only the first creation receives the debuggable and QA
        // flags.
        val contentLoader = if (!WithinContentLoader.isActive)
            WithinContentLoader(this, debuggable, isQABuild)
        else
            WithinContentLoader.getInstance()

        // The base intent is set only while none is stored, so the first launch intent is kept.
        if (ContentDownloader.intent == null) {
            ContentDownloader.setBaseIntent(launchIntent)
        }

        // Kept in a field so onResume and onPause can forward to it.
        downloadListener = DownloadEventUpdater()
        ContentDownloader.getInstance(this).setListener(downloadListener)

        contentLoader.setPlatform(platform)

        val intent = intent
        val action = intent.action

        // A stored deeplink takes priority over the intent's data. A descriptor that toInt cannot
        // parse clears the deeplink, and content is reloaded either way.
        if (WithinContentLoader.deeplinkData != null) {
            try {
                val videoId = ContentUtil.getContentDescriptorFromDeeplink(WithinContentLoader.deeplinkData)
                WithinContentLoader.getInstance().injectContent(videoId.toInt())
            } catch (nfe: NumberFormatException) {
                //Error parsing deeplink data
                WithinContentLoader.deeplinkData = null
            }
            WithinContentLoader.getInstance().reloadAllContent()
        } else {
            if (this.intent.data != null) {
                // FinishUnityStartup, the only caller of resumeDownloads here, is reached only
                // from these callbacks.
                ObserverLaunchUtil.getObserverDataAsync(this.intent, object  : ObserverLaunchUtil.Callback {
                    override fun onSuccess(data: ObserverLaunchData?) {
                        if (data != null) {
                            WithinContentLoader.getInstance().injectContent(data.id)
                            // The deeplink is rebuilt as the subclass prefix plus the id; for
                            // example, the prefix "p/" and id 42 give "p/42".
                            WithinContentLoader.deeplinkData = deeplinkFormat + data.id
                            WithinContentLoader.getInstance().reloadAllContent()
                        }
                        FinishUnityStartup(action, WithinContentLoader.deeplinkData)
                    }

                    override fun onFailed() {
                        WithinContentLoader.getInstance().reloadAllContent()
                        FinishUnityStartup(action, null)
                    }

                    // Web-only data is handled like a failure: nothing is injected and no deeplink
                    // is passed on.
                    override fun onWebOnly(data: ObserverLaunchData) {
                        WithinContentLoader.getInstance().reloadAllContent()
                        FinishUnityStartup(action, null)
                    }

                })
            }
            else WithinContentLoader.getInstance().reloadAllContent()
        }

        super.onCreate(savedInstanceState)

        // showSplash looks up views by id, so it runs after super.onCreate.
        if (intent.getBooleanExtra("splash", false)) {
            showSplash()
        }
    }

    fun setDeeplinkData(deeplink: String?) {
        WithinContentLoader.deeplinkData = deeplink
    }

    fun getDeeplinkData(): String? {
        return WithinContentLoader.deeplinkData
    }

    override fun onResume() {
        super.onResume()
        downloadListener?.let { it.onResume() }
    }

    override fun onPause() {
        super.onPause()
        downloadListener?.let { it.onPause() }
    }

    /**
     * A URL is stored only when it contains the watch path. Content is reloaded again even when
     * the caller has just reloaded it.
     */
    private fun FinishUnityStartup(action: String?, url: String?) {
        if (url != null && url.contains("with.in/watch"))
            setDeeplinkData(url)

        ContentDownloader.resumeDownloads(this)
        WithinContentLoader.getInstance().reloadAllContent()
    }

    /**
     * The listener is cleared before the action runs, so a later animation of the same view does
     * not repeat it. Cancel also runs the action, so the splash chain still finishes when an
     * animation is cut short.
     */
    fun ViewPropertyAnimator.onComplete(action: () -> Unit) {
        setListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(p0: Animator?) {
                this@onComplete.setListener(null)
                action()
            }

            override fun onAnimationRepeat(p0: Animator?) { }

            override fun onAnimationCancel(p0: Animator?) {
                this@onComplete.setListener(null)
                action()
            }

            override fun onAnimationStart(p0: Animator?) { }
        })
    }

    /**
     * Always returns false.
     */
    protected fun showSplash() : Boolean {
        val splashView = findViewById<View>(R.id.splash_layout) as SplashVideoView
        //Go through intro and wait for listener
        splashView.setListener(object : SplashVideoView.Companion.Listener {
            override fun onOutroComplete() {
                    // The fader starts fully transparent so the 1000 ms fade-in goes from 0 to 1
                    // alpha.
                    findViewById<View>(R.id.fader).visibility = View.VISIBLE
                    findViewById<View>(R.id.fader).alpha = 0f
                    val fadeInAnim = findViewById<View>(R.id.fader).animate()
                    fadeInAnim.duration = 1000L
                    fadeInAnim.alpha(1.0f)
                    fadeInAnim.onComplete {
                        //Once its visible hide the splash and fade out
                        var element = findViewById<View>(R.id.splash_layout)
                        element.visibility = View.GONE
                        // The fader is faded out over 500 ms only after the splash view is gone,
                        // so the splash is never seen uncovered.
                        val fadeOutAnim = findViewById<View>(R.id.fader).animate()
                        fadeOutAnim.duration = 500L
                        fadeOutAnim.alpha(0.0f)
                        //Reset the transforms once the fade out completes and hide it
                        fadeOutAnim.onComplete {
                            element = findViewById<View>(R.id.fader)
                            element.visibility = View.GONE
                            element = findViewById<View>(R.id.unity_player_layout)
                            element.scaleY = 1.0f
                            element = findViewById<View>(R.id.unity_player_layout)
                            element.scaleX = 1.0f
                        }
                        fadeOutAnim.start()
                    }
                    fadeInAnim.start()
            }
        })
        //Setup the initial transforms
        var element = findViewById<View>(R.id.unity_player_layout)
        // The Unity layout starts at zero scale, which keeps it hidden until the fade-out restores
        // it to 1.
        element.scaleY = 0.0f
        element = findViewById<View>(R.id.unity_player_layout)
        element.scaleX = 0.0f
        splashView.startIntro()
        return false
    }

    fun hideSplash() {
        val splashView = findViewById<View>(R.id.splash_layout) as SplashVideoView
        // Passes wasVideoPlayer as false.
        splashView.tryStartOutro(wasVideoPlayer = false)
    }

    fun restartUnity() {
        applicationContext.getSharedPreferences("vrsePrefs", Context.MODE_PRIVATE).edit().commit()
        runOnUiThread(Runnable {
            val mStartActivity = launchIntent
            // A random request code, together with FLAG_ONE_SHOT, keeps this PendingIntent from
            // matching an earlier one.
            val mPendingIntentId = Random().nextInt()
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            val mPendingIntent = PendingIntent.getActivity(this,
                    mPendingIntentId, mStartActivity, PendingIntent.FLAG_ONE_SHOT)
            val mgr = this.getSystemService(ALARM_SERVICE) as AlarmManager
            // The alarm fires 10 ms later and relaunches the activity after System.exit ends the
            // process.
            mgr.setExact(AlarmManager.RTC, System.currentTimeMillis()+10, mPendingIntent)
            System.exit(0)
        })
    }
}
