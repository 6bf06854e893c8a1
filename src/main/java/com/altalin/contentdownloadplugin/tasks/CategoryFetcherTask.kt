/*
 * Fetches CMS categories off the main thread: execute must receive a CMSInterface first and a
 * Platform second, and the listener gets the getCategories result, possibly null.
 */
package com.altalin.contentdownloadplugin.tasks

import com.altalin.contentdownloadplugin.models.within.CMSCategories
import com.altalin.contentdownloadplugin.models.within.Platform
import com.altalin.contentdownloadplugin.utils.AsyncTaskKt

class CategoryFetcherTask(listener: (CMSCategories?) -> Unit) : AsyncTaskKt<Any, Void, CMSCategories?>(
        { cms: Array<out Any?> ->
            val cmsi = cms[0] as CMSInterface
            val platform = cms[1] as Platform
            cmsi.getCategories(platform)
        },
        {},
        listener
)
