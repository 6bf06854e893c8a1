/*
 * Defines the download/watch state and timer phase that AdventStateMachine combines to configure
 * an advent thumbnail.
 */
package com.altalin.vrse.advents

class AdventStates {
    enum class ContentState {

        CONTENT_DOWNLOADED,
        CONTENT_NOT_DOWNLOADED,
        CONTENT_DOWNLOADING,
        CONTENT_WATCHED
    }

    enum class TimerState {
        BEFORE_START,
        PLAYBACK_PERIOD,
        EXPIRED
    }
}
