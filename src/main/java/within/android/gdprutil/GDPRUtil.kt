/*
 * Decides whether the user counts as being in the EU and keeps that answer, along with consent
 * choices, in one private SharedPreferences file. checkForEU runs runCheckBlocking on a new
 * thread. That method tries a cached true, then the default locale, then an HTTP request whose
 * JSON body checkJsonResponse reads, and it stores the outcome. The consent methods read and write
 * two keys for the user's choice. hasPreviouslyChosenConsentOption copies the older key into the
 * newer one when its version marker is absent.
 */
package within.android.gdprutil

import android.content.Context
import android.content.SharedPreferences

import com.fasterxml.jackson.databind.ObjectMapper

import java.io.IOException
import java.util.Locale

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class GDPRUtil {

    companion object {

        const val KEY = "GDPR_IS_USER_EU"
        private const val PREFS_KEY = "ANALYTICS_ENABLED_CONSENT_PREF"
        private const val PREFS_HAS_DETECTED_ORIGIN_KEY = "ANALYTICS_CHECK_COMPLETED_ONCE"
        private const val USER_RESPONSE_TO_DIALOG_KEY = "ANALYTICS_ENABLED_CONSENT_PREF_DIALOG_RESPONSE"
        const val SHARED_PREFS_FILE = "AnalyticsPrefsWithin"
        private val euCountryCodes = arrayListOf<String>("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "EL", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB", "IS", "LI", "NO")
        private val euCountries = arrayListOf("Austria", "Belgium", "Bulgaria", "Croatia", "Republic of Cyprus", "Czech Republic", "Denmark", "Estonia", "Finland", "France", "Germany", "Greece", "Hungary", "Ireland", "Italy", "Latvia", "Lithuania", "Luxembourg", "Malta", "Netherlands", "Poland", "Portugal", "Romania", "Slovakia", "Slovenia", "Spain", "Sweden", "UK", "United Kingdom", "Iceland", "Liechtenstein", "Norway")
        const val endpoint = "https://analytics.vendor.example/v1/gdpr"

        /**
         * Returns at once; the listener is called on the new background thread, not the caller's
         * thread, so UI work in it must be posted back.
         */
        fun checkForEU(context: Context, useCache: Boolean, listener: GDPRResultsListener) {
            val runClosure: Runnable = object : Runnable {
                override fun run() {
                    try {
                        val userInEU = runCheckBlocking(context, useCache)
                        listener.onCheckComplete(userInEU)
                        // The not-in-EU flag is written only after the listener returns, so
                        // hasPreviouslyValidatedUser can still read false while onCheckComplete
                        // runs.
                        if (!userInEU) {
                            setValidatedNotInEU(context)
                        }
                    } catch (e: Exception) {
                        // This catches network and parse failures, and also any exception thrown
                        // by onCheckComplete itself, so onError can follow a completed callback.
                        listener.onError()
                    }

                }
            }

            Thread(runClosure).start()
        }

        @Throws(IOException::class)
        fun runCheckBlocking(context: Context, useCache: Boolean): Boolean {
            val result: Boolean
            // Only a stored true short-circuits; a stored false is rechecked. For example, with
            // useCache true, a stored false and a default locale of FR, the locale check returns
            // true and no request is sent.
            when (useCache && getStoredResult(context)) {
                true -> result = true
                false -> {
                    result = when (checkIfLocaleIsEU(getUserLocale())) {
                        true -> true
                        // The network is consulted only when the locale does not match, and any
                        // IOException it raises propagates to the caller.
                        false -> checkCMSWebCallBlocking()
                    }
                }
            }
            // The result is written whichever branch produced it, so a later false overwrites an
            // earlier true.
            setStoredResult(context, result)
            return result
        }

        @Throws(IOException::class)
        internal fun checkCMSWebCallBlocking(): Boolean {
            var userInEU = false
            val client = OkHttpClient()
            val request = Request.Builder()
                    .url(GDPRUtil.endpoint)
                    .build()

            val result = client.newCall(request).execute()

            result.use {
                // A non-2xx response yields false rather than an error, and `use` closes the
                // response either way.
                if (result.isSuccessful) {
                    userInEU = getCMSResponse(result)
                }
            }
            return userInEU
        }

        @Throws(IOException::class)
        private fun getCMSResponse(result: Response): Boolean {
            var userInEU: Boolean
            val body = result.body()
            if (body != null) {
                val responseString = body.string()
                userInEU = checkJsonResponse(responseString)
                body.close()
            } else {
                // A missing body is treated as not in the EU.
                userInEU = false
            }
            return userInEU
        }

        fun checkJsonResponse(response: String?): Boolean {
            var userInEU: Boolean = false
            if (response != null) {
                try {
                    val rootNode = ObjectMapper().readTree(response)
                    val dataField = rootNode.get("data")
                    if (dataField != null) {
                        val resultEUField = dataField.get("result")
                        if (resultEUField != null) {
                            // The answer is taken from data.result. {"data":{"result":false}}
                            // gives false, while a present but non-boolean value such as "yes"
                            // counts as in the EU. A missing data or result node leaves the answer
                            // false.
                            userInEU = if (resultEUField.isBoolean) {
                                resultEUField.booleanValue()
                            } else {
                                true
                            }
                        }
                    }
                } catch (e: IOException) {
                    // An unparseable response counts as not in the EU
                }
            }
            return userInEU
        }

        fun checkIfLocaleIsEU(locale: Locale): Boolean {
            // The country name is rendered in US English so that it can be compared with the
            // English names list, e.g. a France locale gives "France".
            val countryName = locale.getDisplayCountry(Locale.US)
            val containsName = euCountries.contains(countryName)
            val containsCode = euCountryCodes.contains(countryName)
            val containsAltCode = euCountryCodes.contains(locale.country)
            // A match on either the display name or the locale's two-letter country code is enough
            // to return true.
            return containsCode || containsName || containsAltCode
        }

        private fun getUserLocale(): Locale {
            return Locale.getDefault()
        }

        private fun getStoredResult(context: Context): Boolean {
            val prefs = getPrefs(context)
            return prefs.getBoolean(KEY, false)
        }

        private fun setStoredResult(context: Context, isEU: Boolean) {
            val prefs = getPrefs(context)
            // The write goes through the private extension below, which applies asynchronously.
            prefs.putBoolean(KEY, isEU)
        }

        fun hasPreviouslyChosenConsentOption(context: Context): Boolean {
            val prefs = getPrefs(context)
            val versionKey = "GDPRVersionName"
            // A missing version marker is read as the first run of this logic over older stored
            // data.
            val isUpgrading = !prefs.contains(versionKey)
            val hasPriorUserResponse = prefs.contains(USER_RESPONSE_TO_DIALOG_KEY)
            val hasPriorUserCallbackResponse = isUpgrading && prefs.contains(PREFS_KEY)
            val previouslySaved = hasPriorUserResponse || hasPriorUserCallbackResponse
            // On that first run, the older consent key is copied into the dialog-response key. For
            // example, PREFS_KEY=true with no dialog key yields true for both the key and the
            // return value.
            if (previouslySaved && isUpgrading) {
                val previousResult = prefs.getBoolean(PREFS_KEY, false)
                prefs.putBoolean(USER_RESPONSE_TO_DIALOG_KEY, previousResult)
            }
            // The marker is written on every call, so only the first call after install or upgrade
            // takes the migration path.
            prefs.edit().putString(versionKey, "5.8.1028-15f890c6f").apply()
            return previouslySaved
        }

        fun getUserConsented(context: Context): Boolean {
            val prefs = getPrefs(context)
            return prefs.getBoolean(PREFS_KEY, false)
        }

        fun setUserConsented(context: Context, consent: Boolean) {
            val prefs = getPrefs(context)
            prefs.putBoolean(PREFS_KEY, consent)
            // Both keys are written so that the consent value and the record of having answered
            // stay in step.
            prefs.putBoolean(USER_RESPONSE_TO_DIALOG_KEY, consent)
        }

        fun hasPreviouslyValidatedUser(context: Context): Boolean {
            val prefs = getPrefs(context)
            // Within this class the flag is set only by setValidatedNotInEU, and it defaults to
            // false.
            return prefs.getBoolean(PREFS_HAS_DETECTED_ORIGIN_KEY, false)
        }

        fun setValidatedNotInEU(context: Context) {
            val prefs = getPrefs(context)
            prefs.putBoolean(PREFS_HAS_DETECTED_ORIGIN_KEY, true)
        }

        fun getPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE)
        }

        /**
         * apply() commits in the background without blocking. Returning the receiver lets writes
         * be chained.
         */
        private fun SharedPreferences.putBoolean(key: String, value: Boolean): SharedPreferences {
            this.edit().putBoolean(key, value).apply()
            return this
        }
    }
}
