/*
 * Wraps a Kotlin function as a TvView unhandled-input listener; its Boolean result marks the event
 * as handled.
 */
package org.jetbrains.anko

internal class SamOnUnhandledInputEventListener(private val function: (android.view.InputEvent) -> Boolean) : android.media.tv.TvView.OnUnhandledInputEventListener {
    override fun onUnhandledInputEvent(event: android.view.InputEvent): Boolean {
        return function(event)
    }
}
