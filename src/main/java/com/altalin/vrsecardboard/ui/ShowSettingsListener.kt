/*
 * Opens a new settings dialog fullscreen and marks settings open until the dialog's completion
 * callback clears the flag and resumes the view.
 */
package com.altalin.vrsecardboard.ui

import android.view.View

import com.altalin.vrsecardboard.activities.SettingsFragment

class ShowSettingsListener(private val view: DetailButtonsView) : Function1<View?, Unit> {
	override fun invoke(v: View?) {
		view.setSettingsOpen(true)
		view.settingsFragment = SettingsFragment.newInstance()
		view.settingsFragment.showDialogFullscreen(view.context) {
			view.setSettingsOpen(false)
			view.onResume()
		}
	}
}
