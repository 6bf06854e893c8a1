/*
 * Describes one rendition of a content item: its type, audio and video format, resolution, file
 * size and stream address. Jackson fills it from CMS JSON. The stream address lives in the
 * inherited url field and comes from the JSON key "video" through setVideo, while the constructor
 * sets it directly. playableState is kept out of JSON and starts as UNCHECKED until a caller
 * stores a result. Videos holds a list of these and picks among them.
 */
package com.altalin.contentdownloadplugin.models.within.withincms.v1;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.models.within.UrlCmsObject;
import com.altalin.contentdownloadplugin.models.within.VideoType;

import java.io.Serializable;
import java.util.Objects;

public class Video extends UrlCmsObject implements Serializable {


    private static final long serialVersionUID = 5142595170957092510L;

    public enum PlayableState {
        SUPPORTED,
        NOT_SUPPORTED,
        UNCHECKED
    }

    @JsonProperty
    protected String audio_format;

    @JsonProperty
    protected VideoType video_type;


    @JsonProperty
    protected String file_size;


    @JsonProperty
    protected String video_format;

    @JsonProperty
    protected Resolution resolution;

    /**
     * Not read from or written to JSON, so after deserialization it is always UNCHECKED.
     */
    @JsonIgnore
    PlayableState playableState = PlayableState.UNCHECKED;


    public Video() {

    }

    /**
     * platform goes into the inherited platform_code and stream into the inherited url.
     */
    public Video(String audioFormat,
                 String platform,
                 Resolution resolution,
                 String stream,
                 String format,
                 VideoType videoType) {

        this.audio_format = audioFormat;
        this.platform_code = platform;
        this.resolution = resolution;
        this.url = stream;
        this.video_format = format;
        this.video_type = videoType;
    }

    @JsonIgnore
    public String getAudioFormat() {
        return audio_format;
    }

    public void setAudioFormat(String audioFormat) {
        this.audio_format = audioFormat;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public void setResolution(Resolution resolution) {
        this.resolution = resolution;
    }

    @JsonIgnore
    public String getVideoFormat() {
        return video_format;
    }

    public void setVideoFormat(String format) {
        this.video_format = format;
    }

    @JsonIgnore
    public VideoType getVideoType() {
        return this.video_type;
    }

    public void setVideoType(VideoType videoType) {
        this.video_type = videoType;
    }

    @Override
    public boolean equals(Object o) {
        // Resolution is compared through Resolution.equals, so 1920x1080 and 1080x1920 count as
        // the same; file size and playable state are not compared. Anything that is not a Video is
        // unequal.
        if (o instanceof Video) {
            Video video = (Video) o;
            return Objects.equals(this.video_format, video.video_format) &&
                    Objects.equals(this.audio_format, video.audio_format) &&
                    Objects.equals(this.platform_code, video.platform_code) &&
                    Objects.equals(this.resolution, video.resolution) &&
                    Objects.equals(this.url, video.url) &&
                    Objects.equals(this.video_type, video.video_type);
        }
        else {
            return false;
        }
    }

    @JsonIgnore
    public String getVideo() {
        return url;
    }

    /**
     * The CMS sends the stream address under "video"; it is stored in url, which getVideo reads
     * back.
     */
    @JsonSetter("video")
    public void setVideo(String video) {
        this.url = video;
    }


    @JsonIgnore
    public PlayableState getPlayableState() {
        return playableState;
    }

    public void setPlayableState(PlayableState playableState) {
        this.playableState = playableState;
    }

    public void setFileSize(String fileSize) {
        this.file_size = fileSize;
    }

    public String getFileSize() {
        return file_size;
    }

    @Override
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        // Unknown JSON keys are dropped, and only the key is logged.
        SELogUtil.logW("Video handleUnknown" + key);
    }


}
