package within.android.siren

/**
 * The frame Rate listener.
 */
interface FrameRateListener {
    /**
     * Callbacks for frame rate tracking: pause, resume and each update.
     */
    fun onPause()
    fun onResume()
    fun onUpdate()
}
