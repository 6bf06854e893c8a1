/*
 * Handles an audio validation result: success advances the view's state, and failure reports the
 * corrupt audio, deletes the content's folder and downloads the audio again.
 */
package com.altalin.vrsecardboard.ui

import com.altalin.contentdownloadplugin.managers.ContentManager
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1

import java.util.ArrayList

class ValidateAudioListener(
	private val view: DetailButtonsView, private val link: WithinContentLinkV1, private val audioList: ArrayList<*>
) : Function1<Boolean, Unit> {
	override fun invoke(result: Boolean) {
		if(result) {
			view.setState(DetailButtonsView.STATE.DETECT_VIEWING_OPTIONS_OR_LAUNCH)
		} else {
			val folder = ContentManager.getContentFileDir(view.context, link.id)
			// The error is reported before deletion, and the new download is requested only after
			// the folder is gone.
			view.reportAudioCorruptError(audioList)
			folder.deleteRecursively()
			view.downloadAudio()
		}
	}
}
