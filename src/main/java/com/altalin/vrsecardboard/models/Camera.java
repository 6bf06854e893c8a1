package com.altalin.vrsecardboard.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One camera of a film: its video in UHD and HD with their formats ("mono", "stereo_top_bottom",
 * "stereo_left_right"), its audio tracks, and the URLs to stream it from. A downloaded film's
 * camera names its files instead of URLs.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Camera implements Serializable {

    @JsonProperty("video")
    private String video;
    @JsonProperty("video_format")
    private String videoFormat;
    @JsonProperty("video_hd")
    private String videoHD;
    @JsonProperty("video_format_hd")
    private String videoFormatHD;
    @JsonProperty("audio")
    private String[] audio;
    @JsonProperty("streaming")
    private Streaming streaming;

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getVideoFormat() {
        return videoFormat;
    }

    public void setVideoFormat(String videoFormat) {
        this.videoFormat = videoFormat;
    }

    public String getVideoHD() {
        return videoHD;
    }

    public String getVideoFormatHD() {
        return videoFormatHD;
    }

    public String[] getAudio() {
        return audio;
    }

    public Streaming getStreaming() {
        return streaming;
    }

    /** The camera's stream: its video, a mono video for playback without a headset, and its audio. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Streaming implements Serializable {
        @JsonProperty("video")
        private String video;
        @JsonProperty("video_mono")
        private String videoMono;
        @JsonProperty("video_format")
        private String videoFormat;
        @JsonProperty("audio")
        private String[] audio;

        public String getVideo() {
            return video;
        }

        public String getVideoMono() {
            return videoMono;
        }

        public String getVideoFormat() {
            return videoFormat;
        }

        public String[] getAudio() {
            return audio;
        }
    }
}
