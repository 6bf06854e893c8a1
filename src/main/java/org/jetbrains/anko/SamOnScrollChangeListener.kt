/*
 * Adapts a Kotlin function to the view scroll-change listener, casting the view to T and passing
 * the four offsets through.
 */
package org.jetbrains.anko

internal class SamOnScrollChangeListener<T: android.view.View>(private val function: (T, Int, Int, Int, Int) -> Unit) : android.view.View.OnScrollChangeListener {
    override fun onScrollChange(view: android.view.View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        return function(view as T, scrollX, scrollY, oldScrollX, oldScrollY)
    }
}
