/*
 * Looks up display names for CMS categories, optionally translated. An id is resolved through
 * sparseCategories, and a translated title is read from altTitles by lowercase language code,
 * falling back to the plain title when that language is absent.
 */
package com.altalin.contentdownloadplugin.utils

import com.altalin.contentdownloadplugin.models.within.CMSCategories
import com.altalin.contentdownloadplugin.models.within.withincms.v1.CMSCategory
import com.altalin.contentdownloadplugin.tasks.CMSInterface

object CategoryUtil {

    fun getCategoryName(categories: CMSCategories, id: Int, translate: Boolean): String? {
        var categoryName: String? = null
        // Stays null when sparseCategories is null or has no entry for id.
        categories.sparseCategories?.get(id)?.let {
            categoryName = getCategoryName(it, translate)
        }
        return categoryName
    }

    fun getCategoryName(category: CMSCategory, translate: Boolean): String? {
        return if (translate) getCategoryTranslationForPlatform(category) else category.title
    }

    fun getCategoryTranslationForPlatform(category: CMSCategory, iso639dash1LanguageCode: String = CMSInterface.GetLanguageCode()): String? {
        val title = getLocalizedTitle(category.altTitles, iso639dash1LanguageCode)
        return if (title == null) category.title else title
    }

    fun getLocalizedTitle(alt_titles: HashMap<String, String>?, iso639dash1LanguageCode: String = CMSInterface.GetLanguageCode()): String? {
        // Lowercasing lets "EN" match an "en" key, but keys stored with uppercase letters never
        // match.
        return if (alt_titles != null) alt_titles[iso639dash1LanguageCode.lowercase()] else null
    }

    fun getCategoryIdsToString(categories: CMSCategories): String {
        // Joins display entries with commas and no spaces, so [3, 7] gives "3,7".
        return categories.display.joinToString(",")
    }
}
