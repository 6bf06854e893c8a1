/*
 * Reads string and boolean settings from Firebase Remote Config and falls back to the caller's
 * defaults. Construction starts an asynchronous fetch-and-activate. The fetched flag turns true
 * only when that task completes, so reads made earlier see whatever values the Firebase instance
 * holds at that time. String reads are also registered as properties with SirenApi.
 */
package within.android.siren

import androidx.annotation.WorkerThread
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import within.android.siren.interfaces.SirenRemoteConfig

class FirebaseSirenRemoteConfig : SirenRemoteConfig {
    private var remoteConfigFetched = false

    override val isRemoteConfigFetched: Boolean
        get() = remoteConfigFetched

    init {
        // Reads SirenApi.instance.config during construction, and a null config takes the
        // non-debug path.
        FetchAndActiveRemoteConfig()
    }

    override fun getStringConfig(key: String, defaultValue: String): String {
        try {
            val config = FirebaseRemoteConfig.getInstance().getValue(key).asString()
            // An empty remote value returns and registers the default instead.
            val retValue = if (config.isNullOrEmpty()) defaultValue else config
            SirenApi.RegisterProperty(key, retValue)
            return retValue
        } catch (e: Exception) {
            SirenLogger.logError("Unable to fetch $key", e)
            return defaultValue
        }
    }

    override fun getBoolConfig(key: String, defaultValue: Boolean): Boolean {
        try {
            val stringValue = FirebaseRemoteConfig.getInstance().getValue(key).asString()
            when {
                // Only these four words are matched, and any other text, such as "1", returns the
                // default.
                with(StringUtils) { stringValue.equalsAny("yes", "true") } -> return true
                with(StringUtils) { stringValue.equalsAny("no", "false") } -> return false
                else -> return defaultValue
            }
        } catch (e: Exception) {
            SirenLogger.logError("Unable to fetch $key", e)
        }

        return defaultValue
    }

    @WorkerThread
    private fun FetchFirebaseInstanceId() {
        val instanceId = FirebaseInstanceId.getInstance()
        instanceId.instanceId.addOnCompleteListener {
            SirenApi.RegisterProperty(
                "Firebase_Instance_Id",
                it.result?.token.toString()
            )
        }
    }

    /**
     * Fetches and activates the remote config from Firebase
     */
    private fun FetchAndActiveRemoteConfig() {
        val config = SirenApi.instance.config
        // Only debug mode sets a 70-minute (4200 s) minimum fetch interval, and the fetch waits
        // until those settings are applied.
        if (config?.debugMode == true) {
            val configSettings =
                FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(70 * 60.toLong())
                    .build()
            FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings)
                .addOnCompleteListener {
                    fetchAndActivate()
                }
        } else {
            fetchAndActivate()
        }
    }

    private fun fetchAndActivate() {
        val task = FirebaseRemoteConfig.getInstance().fetchAndActivate()
        task.addOnCompleteListener {
            // This is set when the task completes, whether it succeeded or failed, so the flag
            // marks a finished attempt rather than a successful one.
            remoteConfigFetched = true
            SirenLogger.log("Firebase remote config loaded")
        }

        task.addOnFailureListener {
            SirenLogger.logError("Failed to fetch Firebase remote config.")
        }
    }
}
