/*
 * Reads string and boolean settings from a remote source, with caller-supplied fallbacks and a
 * fetched flag.
 */
package within.android.siren.interfaces

interface SirenRemoteConfig {
    fun getStringConfig(key:String, defaultValue:String = ""):String
    fun getBoolConfig(key:String, defaultValue:Boolean = false):Boolean
    val isRemoteConfigFetched:Boolean
}
