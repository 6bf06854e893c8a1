/*
 * Wraps a Kotlin function as a TabHost listener, forwarding the selected tab's id.
 */
package org.jetbrains.anko

internal class SamOnTabChangeListener(private val function: (String) -> Unit) : android.widget.TabHost.OnTabChangeListener {
    override fun onTabChanged(tabId: String) {
        return function(tabId)
    }
}
