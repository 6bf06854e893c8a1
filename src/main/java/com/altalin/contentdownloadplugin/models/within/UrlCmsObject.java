/*
 * Serves as the base for CMS media objects that share a url, a platform code and a version, read
 * from JSON through the annotated fields. handleUnknown is abstract, so each concrete subclass
 * decides what happens to keys not mapped here.
 */
package com.altalin.contentdownloadplugin.models.within;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A media object of the CMS (video, audio track or image): its url, platform code and version.
 */
public abstract class UrlCmsObject implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty
    protected String url;

    @JsonProperty
    protected String platform_code;

    @JsonProperty
    protected int version;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @JsonIgnore
    public String getPlatformCode() {
        return platform_code;
    }

    public void setPlatformCode(String platformCode) {
        this.platform_code = platformCode;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public abstract void handleUnknown(String key, Object value);
}
