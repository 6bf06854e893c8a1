/*
 * Wraps a Kotlin function as a system UI visibility listener, forwarding the visibility flags
 * unchanged.
 */
package org.jetbrains.anko

internal class SamOnSystemUiVisibilityChangeListener(private val function: (Int) -> Unit) : android.view.View.OnSystemUiVisibilityChangeListener {
    override fun onSystemUiVisibilityChange(visibility: Int) {
        return function(visibility)
    }
}
