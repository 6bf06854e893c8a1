/*
 * Wraps a Kotlin function as a TimePicker listener, forwarding the picker with its new hour and
 * minute.
 */
package org.jetbrains.anko

internal class SamOnTimeChangedListener(private val function: (android.widget.TimePicker, Int, Int) -> Unit) : android.widget.TimePicker.OnTimeChangedListener {
    override fun onTimeChanged(picker: android.widget.TimePicker, hourOfDay: Int, minute: Int) {
        return function(picker, hourOfDay, minute)
    }
}
