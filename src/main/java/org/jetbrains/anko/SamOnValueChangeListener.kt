/*
 * Wraps a Kotlin function as a NumberPicker value listener, passing the picker with its old and
 * new values.
 */
package org.jetbrains.anko

internal class SamOnValueChangeListener(private val function: (android.widget.NumberPicker, Int, Int) -> Unit) : android.widget.NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: android.widget.NumberPicker, oldVal: Int, newVal: Int) {
        return function(picker, oldVal, newVal)
    }
}
