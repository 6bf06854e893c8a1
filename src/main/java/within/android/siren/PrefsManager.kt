package within.android.siren

import android.content.Context
import android.content.SharedPreferences

/**
 * The type Prefs manager.
 */
internal class PrefsManager(context: Context, val settings: SirenSettings) {

    /**
     * Uses the application context, so this manager does not keep an Activity alive.
     */
    private val preferences: SharedPreferences =
            context.applicationContext
                    .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Saves the user's opt out choice.
     * The SharedPreference with key [OPT_IN] is stored as the inverse of [optOut].
     * @param optOut
     */
    fun saveOptOutState(optOut: Boolean) {
        withEdit { putBoolean(OPT_IN, !optOut) }.apply()
    }

    fun getOptOutState():Boolean{
        // With no stored choice this returns settings.optOutByDefault, because the fallback opt-in
        // is its inverse.
        return !preferences.getBoolean(OPT_IN,!settings.optOutByDefault)
    }

    /**
     * Has chosen for opt out state.
     *
     * @return the boolean
     */
    fun hasChosenOptOutState(): Boolean {
        // True once any choice was saved, even one equal to the default.
        return preferences.contains(OPT_IN)
    }

    fun with(func: SharedPreferences.() -> Unit) { preferences.func() }
    /**
     * Nothing is persisted until the caller calls apply() or commit() on the returned editor.
     */
    fun withEdit(func: SharedPreferences.Editor.() -> Unit): SharedPreferences.Editor {
        val editor = preferences.edit()
        editor.func()
        return editor
    }

    companion object {
        /**
         * The constant OPT_IN.
         */
        const val OPT_IN = "ANALYTICS_ENABLED_CONSENT_PREF"

        /**
         * The constant PREFERENCES_NAME.
         */
        const val PREFERENCES_NAME = "AnalyticsPrefsWithin"
    }
}
