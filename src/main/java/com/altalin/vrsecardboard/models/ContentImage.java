package com.altalin.vrsecardboard.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * An image of a film: its type (such as "ac_thumb_main", the list's thumbnail) and its URL, or
 * its file once downloaded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentImage implements Serializable {

    @JsonProperty("type")
    private String type;
    @JsonProperty("link")
    private String link;

    private ContentImage() {
    }

    public ContentImage(String type, String link) {
        this.type = type;
        this.link = link;
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
