package com.altalin.contentdownloadplugin.utils

import com.altalin.contentdownloadplugin.models.within.Content
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Image

object ContentUtilKt {
    fun getImageFromHashMap(content: Content, imageType: String?, resolution: String?): Image? {
        // The cast assumes the entry is a String-to-String map. A missing type gives null.
        val imageHash = content.images.get(imageType) as HashMap<String, String>?
        if (imageHash != null) {
            // Without a requested resolution, the image under the highest sorted key is used
            return if (resolution != null) content.getImageFromLookup(imageHash[resolution])
            else imageHash.toSortedMap().takeIf { it.isNotEmpty() }?.let {
                // Keys sort as strings, so "720" sorts after "1080" and is chosen.
                content.getImageFromLookup(imageHash[it.lastKey()])
            }
        }
        return null
    }
}
