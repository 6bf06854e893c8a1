/*
 * Defines the string names that events are triggered and subscribed with: tracker controls such as
 * properties, timers, user ids, opt-out and frame rate, then app lifecycle and interaction events,
 * then content playback, seeking and download events.
 */
package within.android.siren.models

object EventConstants {
    const val RegisterProperty = "registerProperty"
    const val StartTimer = "startTimer"
    const val EndTimer = "endTimer"
    const val SetUserId = "setUserId"
    const val SetWithinId = "setWithinId"
    const val OptOut = "optOut"
    const val FPS = "FPS"
    /**
     * App-level events start here; they describe user and app activity rather than tracker
     * settings.
     */
    const val AppEvent = "appEvent"
    const val AppClick = "appClick"
    const val CategorySelect = "categorySelect"
    const val AppSignUp = "appSignUp"
    const val AppSignIn = "appSignIn"
    const val AppSignOut = "appSignOut"
    const val AppNewDevice = "appNewDevice"
    const val AppReturningDevice = "appReturningDevice"
    const val AppSearch = "appSearch"
    const val AppVolumeUp = "appVolumeUp"
    const val AppVolumeDown = "appVolumeDown"
    const val AppOpen = "appOpen"
    const val AppClose = "appClose"
    const val AppError = "appError"
    /**
     * Content events cover playback state, buffering, downloads, progress and seeking.
     */
    const val ContentEvent = "contentEvent"
    const val ContentStream = "contentStream"
    const val ContentStart = "contentStart"
    const val ContentPlay = "contentPlay"
    const val ContentPause = "contentPause"
    const val ContentBufferStart = "contentBufferStart"
    const val ContentBufferEnd = "contentBufferEnd"
    const val ContentDownloadQueued = "contentDownloadQueued"
    const val ContentDownloadStart = "contentDownloadStart"
    const val ContentDownloadEnd = "contentDownloadEnd"
    /**
     * The string sent is contentDownloadStopped, so listeners must subscribe with that value
     * rather than with the constant's name.
     */
    const val ContentDownloadCanceled = "contentDownloadStopped"
    const val ContentPercentPlayed = "contentPercentPlayed"
    const val ContentFurthestWatched = "contentFurthestWatched"
    const val ContentSeekFrom = "contentSeekFrom"
    const val ContentSeekTo = "contentSeekTo"
    const val ContentFinish = "contentFinish"
    const val ContentExit = "contentExit"
    const val ContentReplay = "contentReplay"

}
