/*
 * Wraps a remaining-time value, exposed read-only as data.
 */
package com.altalin.vrsecardboard.events

class TimerEvent(remainingTime: Long) {
    val data = remainingTime
}
