/*
 * Relays content download events from DownloadService to the Unity GameObject named by
 * DOWNLOADER_GAMEOBJECT_NAME, and holds them back while Unity is paused. Each listener callback
 * either formats and sends its event at once or, after onPause has cleared isUnityActive, stores
 * it in the EventQueue for that event type. Only the newest value per content id, and only the
 * newest service state, survive until onResume. onResume sets the flag again before flushing,
 * because dequeue and dequeueServiceState return early while Unity is inactive.
 */
package com.altalin.unityvrstartup

import android.util.Log
import com.altalin.contentdownloadplugin.DownloadService
import com.unity3d.player.UnityPlayer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

// Tracks download events that arrive while Unity is paused and
// forwards them to Unity once it is active again.
class DownloadEventUpdater: DownloadService.Listener {
    companion object {
        /**
         * Target object for every UnitySendMessage call made here.
         */
        const val DOWNLOADER_GAMEOBJECT_NAME = "ContentDownloader"
    }

    // Keyed by content id, so only the latest value per content is kept
    // while events are queued.
    private class EventQueue<T, S>(val eventName: String, val submitValue: Boolean = true): ConcurrentHashMap<T, S>()

    /**
     * Holds the pending service state while paused; null means nothing is waiting.
     */
    private var lastStateMessage: Int? = null

    private val downloadAddedQueue = EventQueue<Int, Int>("OnDownloadAdded")
    private val contentStateChangedQueue = EventQueue<Int, Int>("OnContentStateChanged")
    private val progressChangedQueue = EventQueue<Int, Float>("OnProgressChanged")
    private val downloadCompletedQueue = EventQueue<Int, Boolean>("OnDownloadCompleted")
    private val downloadCanceledQueue = EventQueue<Int, Boolean>("OnDownloadCanceled", false)
    private val downloadFailedQueue = EventQueue<Int, String>("OnDownloadFailed")
    private val contentDeletedQueue = EventQueue<Int, Boolean>("OnContentDeleted", false)

    /**
     * Starts true, so events are sent directly until onPause is called.
     */
    private var isUnityActive = true

    override fun onServiceStateChanged(state: Int) {
        if (isUnityActive) {
            // Passing false sends only the state number, for example "3".
            sendEvent("OnServiceStateChanged", false, state, false)
        } else {
            enqueueServiceState(state)
        }
    }

    override fun onDownloadAdded(contentId: Int, contentState: Int) {
        sendEventMaybeQueue(downloadAddedQueue, contentId, contentState)
    }

    override fun onProgressChanged(contentId: Int, progress: Float) {
        sendEventMaybeQueue(progressChangedQueue, contentId, progress)
    }

    override fun onDownloadCompleted(contentId: Int, onlyAudio: Boolean) {
        sendEventMaybeQueue(downloadCompletedQueue, contentId, onlyAudio)
    }

    override fun onDownloadCanceled(contentId: Int) {
        // The true value is a placeholder, because this queue sends only the id.
        sendEventMaybeQueue(downloadCanceledQueue, contentId, true)
    }

    override fun onDownloadFailed(contentId: Int, error: String) {
        sendEventMaybeQueue(downloadFailedQueue, contentId, error)
    }

    override fun onContentDeleted(contentId: Int) {
        sendEventMaybeQueue(contentDeletedQueue, contentId, true)
    }

    override fun onContentStateChanged(contentId: Int, state: Int) {
        sendEventMaybeQueue(contentStateChangedQueue, contentId, state)
    }

    fun onResume() {
        isUnityActive = true
        popQueues()
    }

    fun onPause() {
        isUnityActive = false
    }

    private fun <T, S> dequeue(map: EventQueue<T, S>) {
        if (!isUnityActive) {
            return
        }

        dequeueHashMapOfEvents(map.eventName, map)
    }

    private fun <T, S> enqueue(map: EventQueue<T, S>, key: T, value: S) {
        map[key] = value
    }

    private fun dequeueServiceState() {
        val msg = lastStateMessage
        if (msg == null || !isUnityActive) {
            return
        }

        // Produces the plain decimal form of the state, such as "2".
        val messageToSend = String.format(Locale.US, "%s", msg)
        sendUnityEvent("OnServiceStateChanged", messageToSend)
        // Cleared only after sending, so a paused call leaves the state queued.
        lastStateMessage = null
    }

    private fun enqueueServiceState(state: Int) {
        lastStateMessage = state
    }

    private fun <T, S> dequeueHashMapOfEvents(event: String, map: EventQueue<T, S>) {
        // ConcurrentHashMap iteration has no set order, so queued ids reach Unity in arbitrary
        // order.
        for ((k, v) in map) {
            sendEvent(event, map.submitValue, k, v)
        }

        // Emptied after the loop, so each queued event is sent once per resume.
        map.clear()
    }

    /**
     * Events of one type are flushed before the next, so ordering between types is lost. For
     * example, a queued cancel and a later queued completion for the same id flush as cancel and
     * then completion, following this list rather than arrival order. Service state goes last.
     */
    private fun popQueues() {
        dequeue(downloadAddedQueue)
        dequeue(progressChangedQueue)
        dequeue(contentStateChangedQueue)
        dequeue(downloadCanceledQueue)
        dequeue(downloadFailedQueue)
        dequeue(downloadCompletedQueue)
        dequeue(contentDeletedQueue)
        dequeueServiceState()
    }

    private fun <T, S> sendEventMaybeQueue(map: EventQueue<T, S>, key: T, value: S) {
        if (isUnityActive) {
            sendEvent(map.eventName, map.submitValue, key, value)
        } else {
            enqueue(map, key, value)
        }
    }

    private fun <T, S> sendEvent(event: String, submitValue: Boolean, value1: T, value2: S) {
        val messageToSend = if (submitValue) {
            // Locale.US keeps the decimal point, so progress 0.5 for id 12 becomes "12;0.5".
            String.format(Locale.US, "%s;%s", value1, value2)
        } else {
            String.format(Locale.US, "%s", value1)
        }

        sendUnityEvent(event, messageToSend)
    }

    private fun sendUnityEvent(funName: String?, message: String?) {
        // Empty names or messages are dropped silently and never reach Unity.
        if (funName == null || funName.isEmpty() || message == null || message.isEmpty()) {
            return
        }

        Log.d("Unity", "sendUnityEvent $funName $message")
        UnityPlayer.UnitySendMessage(DOWNLOADER_GAMEOBJECT_NAME, funName, message)
    }
}
