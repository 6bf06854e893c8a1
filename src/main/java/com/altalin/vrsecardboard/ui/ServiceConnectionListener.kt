package com.altalin.vrsecardboard.ui

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

import com.altalin.contentdownloadplugin.DownloadService

class ServiceConnectionListener(
	private val view: DetailButtonsView
) : ServiceConnection {
	/**
	 * Sets the view's state from the item's status in DownloadService; the binder must be a
	 * DownloadServiceBinder or the cast throws.
	 */
	override fun onServiceConnected(className: ComponentName,
									service: IBinder) {
		// Called when the connection with the service has been established; the binder gives direct access to the service.
		view.mDownloadService = (service as DownloadService.DownloadServiceBinder).service

		view.log.d("mConnection ", "onServiceConnected", "Download service connection established. State="+DownloadService.getServiceState())

		val `object` = view._content
		if(`object`!=null){
			if(DownloadService.isDownloading(`object`.id)){
				// Download currently active for this item
				view.log.d("onServiceConnected", "isDownloading : "+ `object`.id)
				if(DownloadService.isStreaming(`object`.id)) {
					view.setState(DetailButtonsView.STATE.DOWNLOADING_STREAM)
				}
				else
					view.setState(DetailButtonsView.STATE.DOWNLOADING)
			} else if(DownloadService.isQueued(`object`.id)) {
				// While the whole service waits for network, the queued item shows the
				// non-cancelable WAITING state.
				var cancelable = true
				if(DownloadService.getServiceState() === DownloadService.STATE.WAITING_FOR_NETWORK)
					cancelable = false
				view.setState(
					if(cancelable) DetailButtonsView.STATE.WAITING_QUEUED
					else DetailButtonsView.STATE.WAITING)
			} else {
				// The item is neither downloading nor queued, so there is nothing to track and the
				// binding is dropped.
				view.disconnectDownloadService()
			}
		}
		if(view._content==null) // pointless to listen for download service state
			view.disconnectDownloadService()
	}

	override fun onServiceDisconnected(className: ComponentName) {
		// Called when the connection with the service has been unexpectedly lost.
		view.inServiceQueue = false
		view.mDownloadService = null
		view.log.e("onServiceDisconnected : Download service connection lost")
	}
}
