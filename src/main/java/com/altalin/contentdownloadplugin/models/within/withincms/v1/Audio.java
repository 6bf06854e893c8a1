/*
 * Holds one audio source from the CMS: a type, a direction in degrees, and the platform code and
 * URL inherited from UrlCmsObject, readable by Jackson and by Java serialisation. Unrecognised
 * JSON keys go to handleUnknown, and resolveDirectionFromUrl derives a direction from URL text.
 */
package com.altalin.contentdownloadplugin.models.within.withincms.v1;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.models.within.UrlCmsObject;

import java.io.Serializable;

public class Audio extends UrlCmsObject implements Serializable {
    private static final long serialVersionUID = 927391749816498169L;

    @JsonProperty
    private String audio_type;

    // angle in degrees: 0, 90, 180 or 270
    @JsonProperty
    private int direction;

    public Audio(String audioType, String platformCode, int direction, String url) {
        this.audio_type = audioType;
        this.platform_code = platformCode;
        this.direction = direction;
        this.url = url;
    }

    public Audio() {
    }

    @JsonIgnore
    public String[] getArray() {
        return null;
    }

    public String getAudioType() {
        return audio_type;
    }

    public void setAudioType(String audioType) {
        this.audio_type = audioType;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Tests the substrings in the order 90, 180, 270 and returns the first hit, so "clip_180.m4a"
     * gives 180 and a URL with none of them gives 0; a null url throws NullPointerException.
     */
    public static int resolveDirectionFromUrl(String url) {
        // default to 0 degrees, if no mention of other angles
        int returnVal = 0;
        if(url.contains("90")){
            returnVal = 90;
        }else if(url.contains("180")){
            returnVal = 180;
        }else if(url.contains("270")){
            returnVal = 270;
        }
        return returnVal;
    }

    @Override
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        SELogUtil.logW("Audio handleUnknown" + key);
    }
}
