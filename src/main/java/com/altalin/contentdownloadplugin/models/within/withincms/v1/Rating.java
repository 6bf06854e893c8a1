/*
 * Receives the CMS's rating data and keeps none of it, logging each incoming key as a warning.
 */
package com.altalin.contentdownloadplugin.models.within.withincms.v1;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.altalin.SELogUtil;

public class Rating {


    public Rating() {
    }

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        SELogUtil.logW("Rating handleUnknown" + key);
    }

}
