/*
 * Keeps an in-process publish/subscribe registry: listeners subscribe to one event name or to
 * every event, and triggerEvent calls the per-name listeners first, then every master listener
 * with the event name. Listener lists are copied before iteration, so a listener may add or remove
 * listeners while it is being called.
 */
package within.android.siren.managers

import within.android.siren.SirenLogger
import within.android.siren.models.EventParam

object EventManager {
    private val eventDictionary = HashMap<String, ArrayList<(EventParam) -> Any>>()
    private val eventMasterListener = ArrayList<(String, EventParam) -> Any>()

    fun StartListening(eventName: String, action: (EventParam) -> Any) {

        var dic = eventDictionary.getOrDefaultV19(eventName, ArrayList())
        // Lambdas compare by reference, so only the very same instance is deduplicated; the list
        // is stored back because the default from getOrDefaultV19 is not inserted.
        if (dic.contains(action) == false) dic.add(action)
        eventDictionary[eventName] = dic
    }

    fun stopListening(eventName: String, action: (EventParam) -> Any) {
        // Stores an empty list even when the name had no listeners before.
        var dic = eventDictionary.getOrDefaultV19(eventName, ArrayList())
        dic.remove(action)
        eventDictionary[eventName] = dic
    }

    fun StartListeningToAll(action: (String, EventParam) -> Any) {
        // Removing first keeps a single entry per instance, so registering twice does not double
        // the calls.
        eventMasterListener.remove(action)
        eventMasterListener.add(action)
    }

    fun StopListeningToAll(action: (String, EventParam) -> Any) {
        eventMasterListener.remove(action)
    }

    private fun Invoke(action: ArrayList<(EventParam) -> Any>, data: EventParam) {
        action.toList().forEach { f ->
            run {
                f(data)
            }
        }
    }
        fun triggerEvent(eventName: String, eventParam: EventParam) {
            var dict = eventDictionary.getOrDefaultV19(eventName, ArrayList<(EventParam) -> Any>())
            // Master listeners below still run even when this warning is logged.
            if (dict.isEmpty()) {
                SirenLogger.logWarning("SIREN: Attempting to Trigger empty event")
            }else{
                Invoke(dict, eventParam)
            }

            if (eventMasterListener.isEmpty() == false) {
                eventMasterListener.toList().forEach { f -> f(eventName, eventParam) }
            }
        }

        /**
         * Returns the stored list or the given default without inserting it; callers that change
         * the default must store it back themselves.
         */
        private fun HashMap<String, ArrayList<(EventParam) -> Any>>.getOrDefaultV19(
            key: String, default: ArrayList<(EventParam) -> Any>
        ): ArrayList<(EventParam) -> Any> {
            val value = get(key)
            if(value == null){
                return default
            }else{
                return value
            }

        }
        }
