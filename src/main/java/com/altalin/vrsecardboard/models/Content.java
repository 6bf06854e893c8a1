package com.altalin.vrsecardboard.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A film of the older content schema, a flat JSON object: its id, texts, images, cameras and how
 * the cameras play. Online items are ContentLinks; downloaded ones ContentLocals.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Content implements Serializable {

    @JsonProperty("id")
    private int id;
    @JsonProperty("title")
    private String title;
    @JsonProperty("author")
    private String author;
    @JsonProperty("description")
    private String description;
    @JsonProperty("event_id")
    private String eventId;
    @JsonProperty("audio_sample_rate")
    private int audioSampleRate;
    @JsonProperty("subtitle_path")
    private String subtitlePath;
    @JsonProperty("playback")
    private String playback;
    @JsonProperty("images")
    private ArrayList<ContentImage> images = new ArrayList<>();
    @JsonProperty("cameras")
    private ArrayList<Camera> cameras = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Set for an advent: an event that plays only at its time. */
    public String getEventId() {
        return eventId;
    }

    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    public String getSubtitlePath() {
        return subtitlePath;
    }

    public void setSubtitlePath(String subtitlePath) {
        this.subtitlePath = subtitlePath;
    }

    /** "sequential" when each camera plays after the one before; the cameras share a timeline otherwise. */
    public String getPlayback() {
        return playback;
    }

    public ArrayList<ContentImage> getImages() {
        return images;
    }

    public ArrayList<Camera> getCameras() {
        return cameras;
    }

    public void setCameras(ArrayList<Camera> cameras) {
        this.cameras = cameras;
    }
}
