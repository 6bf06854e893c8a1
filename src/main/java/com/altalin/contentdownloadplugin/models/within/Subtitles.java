/*
 * Maps a subtitle JSON file onto a list of languages and an array of timed lines. Unknown keys are
 * skipped at both levels, and any missing field stays null or zero.
 */
package com.altalin.contentdownloadplugin.models.within;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * A subtitle file: its languages, and each line's texts by language, place and time (ms).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Subtitles {
    @JsonProperty
    private List<String> languages;
    @JsonProperty
    private Subtitle[] subtitles;

    public List<String> getLanguages() {
        return languages;
    }

    public Subtitle[] getSubtitles() {
        return subtitles;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Subtitle {
        @JsonProperty
        private Map<String, String> text;
        @JsonProperty
        private float depth;
        @JsonProperty
        private float elevation;
        /**
         * start_time and end_time are read into these fields, and a missing key leaves 0.
         */
        @JsonProperty("start_time")
        private long startTime;
        @JsonProperty("end_time")
        private long endTime;

        public Map<String, String> getText() {
            return text;
        }

        public float getDepth() {
            return depth;
        }

        public float getElevation() {
            return elevation;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }
    }
}
