/*
 * Plays a bundled stereo intro video on a SurfaceView inflated into this layout, then tears itself
 * down. startIntro sets the data source, binds the player to the surface once that surface exists,
 * prepares synchronously and starts. After 6000 ms, the handler pauses playback and calls
 * tryStartOutro. That call notifies the listener at once, then releases the player and removes the
 * view a second later. If the video finishes first, the completion listener does the same
 * teardown, and the nulled player turns later calls into no-ops.
 */
package com.altalin.unityvrstartup

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import java.io.IOException

class SplashVideoView : FrameLayout {

    /**
     * Set to null after release; every use goes through ?. so calls after teardown do nothing.
     */
    var player: MediaPlayer? = MediaPlayer()
    /**
     * Bound to the main looper, so delayed teardown runs on the UI thread.
     */
    private val myHandler = Handler(Looper.getMainLooper())
    private var view: View? = null
    private var listener: Listener? = null

    /**
     * Never read by the shown code.
     */
    private var readyForOutro = false

    companion object {
        interface Listener {
            fun onOutroComplete()
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * The action runs on both surface creation and destruction, with the holder on creation and null on destruction.
     */
    fun SurfaceHolder.getSurfaceWhenReady(action: (SurfaceHolder?) -> Unit) {
        // Registers a callback that runs the action when the surface is created and again with
        // null when it is destroyed.
        addCallback(object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {}
            override fun surfaceCreated(holder: SurfaceHolder?) = action(holder)
            override fun surfaceDestroyed(holder: SurfaceHolder?) = action(null)
        })
    }

    @Throws(IOException::class)
    fun startIntro() {
        this.visibility = View.VISIBLE

        val uri = Uri.parse("android.resource://${context.packageName}/${R.raw.output_stereo}")

        view = View.inflate(context, R.layout.splash_video_view, null)
        addView(view)

        findViewById<SurfaceView>(R.id.introSurfaceView).visibility = View.VISIBLE

        // Must precede prepare, and prepare must precede start, or MediaPlayer throws
        // IllegalStateException.
        player?.setDataSource(context, uri)

        val holder = findViewById<SurfaceView>(R.id.introSurfaceView).holder

        holder.getSurfaceWhenReady { holder ->
            player?.setSurface(holder?.surface)
        }

        // Prepares synchronously and may throw IOException, as the @Throws on startIntro declares.
        player?.prepare()

        player?.setOnCompletionListener {
            player?.release()
            player = null
            hideSplash()
        }

        player?.start()

        myHandler.postDelayed({
            player?.pause()
            tryStartOutro(true)
        }, 6000)
    }

    private fun startOutro() {
        // Resumes from the position where the 6000 ms pause stopped playback.
        player?.start()
    }

    fun tryStartOutro(wasVideoPlayer: Boolean = false) {
        myHandler.postDelayed({
            player?.release()
            player = null
            hideSplash()
        }, 1000)
        // Called before the delayed teardown, so the listener is notified about a second before
        // the view is removed.
        listener?.onOutroComplete()
    }

    private fun hideSplash() {
        // Does nothing when startIntro never inflated a view.
        view?.let {
            this.removeView(it)
            this.visibility = View.GONE
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr)
}
