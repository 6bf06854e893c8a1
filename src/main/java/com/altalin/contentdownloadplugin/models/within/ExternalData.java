/*
 * Carries three CMS flags read from JSON under their snake_case names. Jackson uses only the
 * annotated fields and skips unknown keys, so each flag is false when its key is missing.
 */
package com.altalin.contentdownloadplugin.models.within;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The CMS's per-content extension flags (ext).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalData implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("emergency_hide")
    private boolean emergencyHide;

    @JsonProperty("download_available")
    private boolean downloadAvailable;

    @JsonProperty("stream_available")
    private boolean streamAvailable;

    public ExternalData() {
    }

    /**
     * emergencyHide has no setter, so it changes only when JSON is read.
     */
    public boolean isEmergencyHide() {
        return emergencyHide;
    }

    public boolean isDownloadAvailable() {
        return downloadAvailable;
    }

    public void setDownloadAvailable(boolean downloadAvailable) {
        this.downloadAvailable = downloadAvailable;
    }

    public boolean isStreamAvailable() {
        return streamAvailable;
    }

    public void setStreamAvailable(boolean streamAvailable) {
        this.streamAvailable = streamAvailable;
    }
}
