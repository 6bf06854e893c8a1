/*
 * Rethrows the given exception unchanged, so throwError never returns normally.
 */
package com.altalin.contentdownloadplugin.tasks

object KotlinUtil {
    fun throwError(e: Exception) {
        throw e
    }
}
