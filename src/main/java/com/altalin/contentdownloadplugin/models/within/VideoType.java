package com.altalin.contentdownloadplugin.models.within;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A video's video_type: a file to download, or an adaptive stream.
 */
public enum VideoType {
    @JsonProperty("progressive")
    PROGRESSIVE,
    @JsonProperty("streaming")
    STREAMING
}
