/*
 * Carries the result of a web request: status code, response text, url, an error flag and the kind
 * of error. errorType starts as NONE. Unknown JSON keys are logged and dropped.
 */
package com.altalin.contentdownloadplugin.models.within.withincms.v1;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.altalin.SELogUtil;

public class WebPacket {

    public enum ErrorType {
        NONE,
        WRONG_CODE,
        IO_EXCEPTION
    }

    @JsonProperty
    public int status_code;

    @JsonProperty
    public String text;

    @JsonProperty
    public String url;

    @JsonProperty
    public boolean isError;

    @JsonProperty
    public ErrorType errorType = ErrorType.NONE;

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        SELogUtil.logW("WebPacket handleUnknown" + key);
    }

}
