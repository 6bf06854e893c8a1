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
            else imageHash.toSortedMap(compareBy<String>({ it.split("x").fold(1) { pixels, side -> pixels * (side.toIntOrNull() ?: 0) } }, { it })).takeIf { it.isNotEmpty() }?.let {
                // Keys sort by pixel count, so "1024x539" sorts after "486x256" and is chosen.
                content.getImageFromLookup(imageHash[it.lastKey()])
            }
        }
        return null
    }
}
