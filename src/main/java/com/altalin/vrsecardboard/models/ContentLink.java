package com.altalin.vrsecardboard.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * A film offered online by the content server: its images and cameras name the URLs to stream or
 * download, and it may be shown only in some countries.
 */
public class ContentLink extends Content {

    @JsonProperty("file_size")
    private String fileSize;
    @JsonProperty("geo_restr_list")
    private ArrayList<String> geoRestrList;
    @JsonProperty("geo_restr_type")
    private String geoRestrType;

    /** The download's size as text for the user, such as "1.2 GB"; null when not known. */
    public String getFileSize() {
        return fileSize;
    }

    /** The country codes that geoRestrType applies to. */
    public ArrayList<String> getGeoRestrList() {
        return geoRestrList;
    }

    /** "whitelist" (only those countries) or "blacklist" (all but those). */
    public String getGeoRestrType() {
        return geoRestrType;
    }
}
