/*
 * Tracks the last lifecycle state of each activity to decide whether the app is in the foreground.
 * It also listens for network changes. Each network change is posted on the EventBus at once. If
 * no activity is active, a fresh connectivity event is queued for the next time the app becomes
 * active. Losing the network schedules a full content reload after 4 seconds, and regaining it
 * cancels that reload.
 */
package com.altalin.vrsecardboard.managers

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.altalin.NetworkChangeEvent
import com.altalin.NetworkListeningInterface
import com.altalin.contentdownloadplugin.WithinContentLoader
import de.greenrobot.event.EventBus

class LifecycleHandler(val context: Context) : Application.ActivityLifecycleCallbacks, NetworkListeningInterface.Listener {

    enum class STATE {
        PAUSED,
        RESUMED,
        STARTED,
        DESTROYED,
        STOPPED,
        CREATED
    }

    private var lastActive = false
    /**
     * Keyed by activity local class name, so two instances of one class share one entry. A null
     * activity is stored under "null".
     */
    var lastState = HashMap<String, STATE>()

    val handler = Handler(Looper.getMainLooper())
    private var queueNetworkEventWhenResumed = false

    /**
     * True if any tracked activity was last STARTED or RESUMED. Nothing ever records RESUMED,
     * because the resume and pause callbacks are empty.
     */
    fun isActive() : Boolean {
        val itr = lastState.entries.iterator()
        var active = false

        while (itr.hasNext() && !active) {
            val entry = itr.next()
            when (entry.value) {
                STATE.CREATED -> {
                }
                STATE.RESUMED -> active = true
                STATE.STARTED -> active = true
                STATE.DESTROYED -> {
                }
                STATE.STOPPED -> {
                }
                STATE.PAUSED -> {

                }
            }
        }
        return active
    }

    private fun getNameForClass(activity: Activity?) : String {
        return activity?.localClassName ?: "null"
    }

    /**
     * handleStateChange runs only when the active flag flips, for example when the first activity
     * is started or the last started one is stopped.
     */
    private fun checkForChange() {
        val active = isActive()
        if (lastActive != active) {
            Log.d("STATE", "STATE CHANGE " + active)
            handleStateChange(active)
        }
        lastActive = active
    }

    private fun handleStateChange(active: Boolean) {
        // The queued event re-reads connectivity instead of reusing the old value, so it reflects
        // the state at resume time.
        if (active && queueNetworkEventWhenResumed) {
            EventBus.getDefault().post(NetworkChangeEvent(NetworkListeningInterface.hasInternet(context)))
            queueNetworkEventWhenResumed = false
        }
    }

    init {
        // Registering here means network callbacks can arrive as soon as the object is built.
        NetworkListeningInterface.getInstance().addListener(this)
    }

    val runnable = Runnable {
        WithinContentLoader.getInstance().reloadAllContent(true)
    }

    override fun onNetworkStateChanged(isConnected: Boolean) {
        EventBus.getDefault().post(NetworkChangeEvent(isConnected))
        // Set whenever an event arrives, so the flag reflects only the latest change.
        queueNetworkEventWhenResumed = !isActive()

        if (!isConnected) {
            // Runs on the main looper. Repeated disconnects each post another run of the same
            // runnable, while a reconnect removes all of them.
            handler.postDelayed(runnable, 4000)
        } else {
            handler.removeCallbacks(runnable)
        }
    }

    override fun onActivityStarted(activity: Activity?) {
        lastState.put(getNameForClass(activity), STATE.STARTED)
        checkForChange()
    }

    override fun onActivityDestroyed(activity: Activity?) {
        lastState.put(getNameForClass(activity), STATE.DESTROYED)
        checkForChange()
    }

    override fun onActivityStopped(activity: Activity?) {
        lastState.put(getNameForClass(activity), STATE.STOPPED)
        checkForChange()
    }

    override fun onActivityResumed(activity: Activity?) {
    }

    override fun onActivityCreated(activity: Activity?, savedInstanceState: Bundle?) {
        lastState.put(getNameForClass(activity), STATE.CREATED)
        checkForChange()
    }


    override fun onActivitySaveInstanceState(activity: Activity?, outState: Bundle?) {

    }

    override fun onActivityPaused(activity: Activity?) {
    }



}
