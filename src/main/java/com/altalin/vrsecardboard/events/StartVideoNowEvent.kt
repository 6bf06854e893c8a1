/*
 * Wraps a remaining-time value, exposed read-only as data.
 */
package com.altalin.vrsecardboard.events

class StartVideoNowEvent(remainingTime: Long) {

    val data = remainingTime
}
