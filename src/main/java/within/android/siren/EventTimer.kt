/*
 * Measures seconds between named start and end calls, keeping start times in one shared
 * thread-safe map.
 */
package within.android.siren

import java.util.concurrent.ConcurrentHashMap

/**
 * Times named events.
 */
internal class EventTimer {
    companion object{
        private val hashMap = ConcurrentHashMap<String, Long>()

        fun StartTimer(timerName: String) {
                hashMap[timerName] = System.currentTimeMillis()
        }

        fun EndTimer(timerName: String): Float {
            val timerStartTime = hashMap[timerName]
            hashMap.remove(timerName)
            // An end with no prior start, or a repeated end, gives NaN; 2500 ms elapsed returns
            // 2.5.
            return if (timerStartTime != null) (System.currentTimeMillis() - timerStartTime).longToSeconds() else Float.NaN
        }

        private fun Long.longToSeconds() = (this / 1000f)
    }

}
