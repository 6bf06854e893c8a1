/*
 * Extends the content fields with what a screen needs to show an item: its location, whether it is
 * local or coming soon, its quality, the CMS extension data and an update flag. Instances come
 * from Content.simplify plus the setters, and serializeAll writes an array of them as one JSON
 * string.
 */
package com.altalin.contentdownloadplugin.models.within;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The flattened content that is sent to Unity as JSON.
 */
public class DisplayContent extends Content {
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String location;
    @JsonProperty
    private boolean local;
    @JsonProperty
    private boolean coming_soon;
    @JsonProperty
    private String quality;
    @JsonProperty
    private ExternalData data;
    @JsonProperty
    private boolean update_needed;

    /**
     * The contents as one JSON array; "[]" when they cannot be written.
     */
    public static String serializeAll(DisplayContent[] contents) {
        try {
            // A new ObjectMapper is made on every call; a null array is written as "null".
            return new ObjectMapper().writeValueAsString(contents);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            // On failure the stack trace is printed and an empty array is returned, so the
            // receiver still gets parseable JSON.
            return "[]";
        }
    }

    @Override
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public void setComingSoon(boolean comingSoon) {
        this.coming_soon = comingSoon;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public ExternalData getData() {
        return data;
    }

    public void setData(ExternalData data) {
        this.data = data;
    }

    @Override
    public ExternalData getExternalData() {
        // Returns the stored data, so calling simplify on a DisplayContent passes this data on.
        return data;
    }

    public void setUpdateNeeded(boolean updateNeeded) {
        this.update_needed = updateNeeded;
    }
}
