/*
 * Picks the Platform from the app's package name; any package not listed falls back to GEARVR, the
 * same value as one listed package.
 */
package com.altalin.unityvrstartup

import android.content.Context

import com.altalin.contentdownloadplugin.models.within.Platform

object WithinVRUtils {
    fun getPlatform(context: Context): Platform {
        return when(context.packageName) {
            "com.within.testing01" -> Platform.DAYDREAM
            "com.altalin.vrse" -> Platform.GEARVR
            "in.with.within.quest" -> Platform.QUEST
            else -> Platform.GEARVR
        }
    }
}
