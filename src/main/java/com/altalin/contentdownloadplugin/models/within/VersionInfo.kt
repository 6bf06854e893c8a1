package com.altalin.contentdownloadplugin.models.within

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The answer of the app version check: the newest and the oldest allowed version codes, with the
 * texts of the two update dialogs. Other fields, such as those of the server's error answer, are
 * ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class VersionInfo {
    var success: Boolean = false
    var versionCode: Int = 0
    var requiredVersionCode: Int = 0
    var header: String? = null
    var body: String? = null
    var requiredHeader: String? = null
    var requiredBody: String? = null
}
