/*
 * Counts app opens and furthest-watched events as one integer per key. The counts live in the
 * shared preferences from StoreManager and are reached through instances made by with().
 */
package com.altalin.vrsecardboard.util

import android.content.Context
import android.content.SharedPreferences

import com.altalin.contentdownloadplugin.managers.StoreManager

class AppReviewUtil private constructor(val context: Context) {

    private val prefs: SharedPreferences = StoreManager.getPrefs(context)

    fun incrementFurthestWatchedCount() {
        incrementKeyInPrefs(FURTHEST_WATCHED_COUNT_KEY)
    }

    fun incrementAppOpenCount() {
        incrementKeyInPrefs(APP_OPEN_COUNT_KEY)
    }

    private fun incrementKeyInPrefs(key: String) {
        // A missing key reads as 0, so the first call stores 1 and a stored 4 becomes 5. apply()
        // writes asynchronously.
        val countSinceLastReviewPrompt = prefs.getInt(key, 0)
        prefs.edit().putInt(key, countSinceLastReviewPrompt + 1).apply()
    }

    fun canRequestFeedback(): Boolean {
        return false
    }

    fun askForRating() {
    }

    companion object {
        private const val APP_OPEN_COUNT_KEY = "appOpenCountSinceReview"
        private const val FURTHEST_WATCHED_COUNT_KEY = "furthestWatchedCountSinceReview"

        fun with(context: Context) = AppReviewUtil(context)
    }
}
