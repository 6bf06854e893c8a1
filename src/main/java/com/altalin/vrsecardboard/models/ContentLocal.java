package com.altalin.vrsecardboard.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A downloaded film: its JSON file lies beside the folder that holds its files, and names that
 * folder and each file relative to it (made absolute once read, see ReadContentTask).
 */
public class ContentLocal extends Content {

    @JsonProperty("path")
    private String path;
    @JsonIgnore
    private String jsonPath;
    @JsonProperty("thumbnail")
    private String thumbnail;
    @JsonProperty("detail_thumbnail")
    private String detailThumbnail;
    @JsonProperty("content_warning")
    private String contentWarning;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** Where the JSON file was read from. */
    public String getJsonPath() {
        return jsonPath;
    }

    public void setJsonPath(String jsonPath) {
        this.jsonPath = jsonPath;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDetailThumbnail() {
        return detailThumbnail;
    }

    public void setDetailThumbnail(String detailThumbnail) {
        this.detailThumbnail = detailThumbnail;
    }

    public String getContentWarning() {
        return contentWarning;
    }

    public void setContentWarning(String contentWarning) {
        this.contentWarning = contentWarning;
    }
}
