/*
 * Shows one image either as a flat bitmap in an ImageView or on a panoramic MonoscopicView, both
 * inflated from a single layout and toggled by visibility. initialize() must run first: the
 * panorama surface reports its side length, which sets the pixel limit and the ready flag. 360
 * loads wait for that flag by re-posting on the UI handler. Glide fetches every bitmap; its
 * listener reports success or failure, and its target passes the bitmap on. onPause and destroy
 * drop any pending posts.
 */
package com.altalin.vrsecardboard.ui

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.util.AttributeSet
import android.util.Pair
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.target.Target
import com.altalin.vrsecardboard.R
import com.altalin.vrsecardboard.vr3d.gvrsphere.MonoscopicView
import java.util.concurrent.atomic.AtomicBoolean

class PanoramicImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {

    var image: String? = null

    private var ready = false
    /**
     * Stays -1 until the surface reports its size, so any positive width times height compares as
     * not below it and checkIs360Supported returns false.
     */
    private var maxPixelCount = -1
    private val uiHandler = Handler()
    private var panoHolder: View? = null
    var image2D: ImageView? = null
    var imagePanoramic: MonoscopicView? = null

    /**
     * Set once a real image arrives, so a slower placeholder load cannot overwrite it; nothing
     * shown here resets it.
     */
    private val imageLoaded = AtomicBoolean(false)

    class ImageTooLargeException : Exception()

    init {
        panoHolder = View.inflate(context, R.layout.pano_image_view, null)
        addView(this.panoHolder)
        image2D = panoHolder?.findViewById(R.id.image2D)
        imagePanoramic = panoHolder?.findViewById(R.id.panoImage)
    }

    fun initialize() {
        // The callback stores side squared as the pixel limit, e.g. side 4096 gives 16,777,216,
        // then sets ready, which lets runWhenReady run its queued work.
        imagePanoramic?.initialize(null, false, true, object: MonoscopicView.SurfaceReadyListener{
            override fun onSurfaceReady(side: Int) {
                maxPixelCount = side * side
                ready = true
            }
        })
    }

    /**
     * Both listener hooks return false, so Glide still delivers the bitmap to the target after
     * onSuccess runs; if Glide passes a null exception, onFailure gets a new one naming the model.
     */
    private fun loadImage(url: String, onSuccess: () -> Boolean, onFailure: (Exception) -> Boolean, onImageLoaded: (Bitmap) -> Unit) {
        Glide.with(context)
                .load(url)
                .asBitmap()
                .listener(object: RequestListener<String, Bitmap> {
                    override fun onException(e: Exception?, model: String?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                        onFailure.invoke(e ?: Exception("Unable to load image $model"))
                        return false
                    }

                    override fun onResourceReady(resource: Bitmap?, model: String?, target: Target<Bitmap>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                        onSuccess.invoke()
                        return false
                    }

                })
                .into(object: SimpleTarget<Bitmap>(){
                    override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                        // Hands the bitmap to onImageLoaded; a null resource is reported to
                        // onFailure as a NullPointerException instead.
                        if(resource == null || onImageLoaded.invoke(resource) == null) {
                            onFailure.invoke(NullPointerException())
                        }
                    }
                })
    }

    fun loadPlaceholder(drawableId: Int) {
        image2D?.visibility = View.VISIBLE
        imagePanoramic?.visibility = View.GONE

        Glide.with(context)
                .load(drawableId)
                .asBitmap()
                .into(object: SimpleTarget<Bitmap>(){
                    override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                        // Skips the placeholder if load2DImage or load360Image has already shown a
                        // real bitmap.
                        if(imageLoaded.get()) return
                        image2D?.setImageBitmap(resource)
                    }
                })
    }

    fun load2DImage(url: String, onSuccess: () -> Boolean, onFailure: (Exception) -> Boolean) {
        loadImage(url, onSuccess, onFailure, {
            imageLoaded.set(true)
            showImageView()
            image2D?.setImageBitmap(it)
        })
    }

    /**
     * Strictly below the limit: with side 4096, 4000x2000 = 8,000,000 passes, while an image of
     * exactly 4096x4096 is rejected.
     */
    fun checkIs360Supported(size: Pair<Int, Int>) = size.first * size.second < maxPixelCount

    fun show360View() {
        image2D?.visibility = View.GONE
        imagePanoramic?.visibility = View.VISIBLE
    }

    fun hideAllButBackground() {
        image2D?.visibility = View.GONE
        imagePanoramic?.visibility = View.GONE
    }

    fun showImageView() {
        imagePanoramic?.visibility = View.GONE
        image2D?.visibility = View.VISIBLE
    }

    fun load360Image(url: String, size: Pair<Int, Int>, onSuccess: () -> Boolean, onFailure: (Exception) -> Boolean) {
        // Only an explicit false takes this fallback; a null imagePanoramic goes on to the 360
        // path.
        if(imagePanoramic?.isRotationSupported == false) {
            showImageView()
            onFailure(ImageTooLargeException())
            return
        }
        // The panorama view shows while waiting for the surface, then both views are hidden until
        // the bitmap arrives.
        show360View()
        runWhenReady(Runnable {
            hideAllButBackground()
            if(!checkIs360Supported(size)){
                onFailure(ImageTooLargeException())
                return@Runnable
            }
            loadImage(url, onSuccess, onFailure, {it ->
                imageLoaded.set(true)
                show360View()
                // Starts transparent and fades to full opacity over 700 ms while the bitmap is
                // handed to the view.
                imagePanoramic?.alpha = 0f
                imagePanoramic?.let { it ->
                    val animation = it.animate()
                    animation?.let {
                        val duration =  it.setDuration(700)
                        duration?.let {
                            val alpha = it.alpha(1f)
                            alpha?.let {
                                val delay = it.setStartDelay(0L)
                                delay?.let {
                                    it.start()
                                }
                            }
                        }
                    }
                }
                imagePanoramic?.giveBitmap(it)
            })
        })
    }

    // Keeps re-posting until the panorama surface has reported its size.
    private fun runWhenReady(vararg runnables: Runnable) {
        // Each retry is a fresh post, so the UI thread is never blocked while waiting.
        uiHandler.post {
            if(ready) {
                runnables.forEach {
                    it.run()
                }
            } else {
                runWhenReady(*runnables)
            }
        }
    }

    fun onResume() {
        // Looks the panorama view up again through the holder rather than using imagePanoramic.
        panoHolder?.findViewById<MonoscopicView>(R.id.panoImage)?.onResume()
    }

    fun onPause() {
        panoHolder?.findViewById<MonoscopicView>(R.id.panoImage)?.onPause()
        // Clears every pending post, including a runWhenReady loop, so a 360 load still waiting
        // for the surface is dropped and is not retried by onResume.
        uiHandler.removeCallbacksAndMessages(null)
    }

    fun destroy() {
        panoHolder?.findViewById<MonoscopicView>(R.id.panoImage)?.destroy()
        uiHandler.removeCallbacksAndMessages(null)
    }
}
