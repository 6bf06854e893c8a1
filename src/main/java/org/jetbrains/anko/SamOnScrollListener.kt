/*
 * Wraps a Kotlin function as a NumberPicker scroll-state listener, passing the picker and its new
 * scroll state unchanged.
 */
package org.jetbrains.anko

internal class SamOnScrollListener(private val function: (android.widget.NumberPicker, Int) -> Unit) : android.widget.NumberPicker.OnScrollListener {
    override fun onScrollStateChange(picker: android.widget.NumberPicker, scrollState: Int) {
        return function(picker, scrollState)
    }
}
