/*
 * Runnable that validates an audio list synchronously and posts the pass/fail result to the view's
 * handler.
 */
package com.altalin.vrsecardboard.ui

import android.content.Context
import android.os.Handler

import com.altalin.audiovideo.audio.AudioEngine

import java.util.ArrayList

class AudioValidationTask (
	private val view: DetailButtonsView,
	private val context: Context,
	private val audioList: java.util.ArrayList<*>,
	private val callback: (Boolean) -> Unit
) : Runnable {
	override fun run() {
		var success = true
		try {
			AudioEngine.validateSyncronous(context, audioList)
		} catch (e: Exception) {
			success = false
		}

		// The callback is skipped entirely when the view is inactive or its handler is null.
		if(view.active) {
			val handler: Handler? = view.mHandler
			handler?.post {
				callback(success)
			}
		}
	}
}
