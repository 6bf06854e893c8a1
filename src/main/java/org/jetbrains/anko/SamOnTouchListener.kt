/*
 * Adapts a function to a touch listener, casting the view to T and returning whether the event was
 * consumed.
 */
package org.jetbrains.anko

internal class SamOnTouchListener<T: android.view.View>(private val function: (T, android.view.MotionEvent) -> Boolean) : android.view.View.OnTouchListener {
    override fun onTouch(view: android.view.View, event: android.view.MotionEvent): Boolean {
        return function(view as T, event)
    }
}
