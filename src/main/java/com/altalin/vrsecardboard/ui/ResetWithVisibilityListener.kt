/*
 * Shared click handler that ignores its view and does nothing.
 */
package com.altalin.vrsecardboard.ui

import android.view.View

object ResetWithVisibilityListener : Function1<View?, Unit> {
	override fun invoke(p1: View?) {
		// no op
	}
}
