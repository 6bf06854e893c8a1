/*
 * Forwards every siren EventManager event except "FPS" to Bugsnag as a manual breadcrumb. The
 * listener lambda is kept in one val so that destroy unregisters the same instance that init
 * registered. The isActive flag stops init from registering it twice until destroy clears the flag
 * again.
 */
package com.altalin.vrsecardboard.services

import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import within.android.siren.managers.EventManager
import within.android.siren.models.EventParam

object SirenEventListener {
    private val onSirenEvent: (String, EventParam) -> Unit = { eventConstant: String, eventParam: EventParam ->
        if (canLog(eventConstant)) {
            val metaData =
                eventParam.entries.map {
                    // Each value is turned into text through a string template, so the breadcrumb
                    // metadata holds only strings.
                    Pair(it.key, "${it.value}")
                }.toMap()
            Bugsnag.leaveBreadcrumb(eventConstant, BreadcrumbType.MANUAL, metaData)
        }
    }

    private var isActive = false

    fun init() {
        if (isActive) {
            return
        }
        isActive = true
        EventManager.StartListeningToAll(onSirenEvent)
    }

    internal fun canLog(eventConstant: String): Boolean {
        return when (eventConstant) {
            "FPS" -> false
            else -> true
        }
    }

    fun destroy() {
        EventManager.StopListeningToAll(onSirenEvent)
        isActive = false
    }
}
