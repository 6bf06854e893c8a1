/*
 * Mutable map from string keys to nullable values, carried by every event.
 */
package within.android.siren.models

class EventParam() : HashMap<String, Any?>()
