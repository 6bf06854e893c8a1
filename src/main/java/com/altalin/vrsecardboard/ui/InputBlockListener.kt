package com.altalin.vrsecardboard.ui

import android.view.MotionEvent
import android.view.View

/**
 * Only the view whose DOWN came first gets events through until its own UP or CANCEL; all others are
 * consumed.
 */
class InputBlockListener : View.OnTouchListener {
	private var activeButton = -1

	override fun onTouch(v: View, event: MotionEvent): Boolean {
		val action = event.action
		val id = v.id
		if(action == MotionEvent.ACTION_DOWN) {
			if(activeButton == -1) {
				activeButton = id
				return false
			}
		} else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if(id == activeButton) {
				activeButton = -1
				return false
			}
		}
		return true
	}
}
