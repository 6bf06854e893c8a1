/*
 * Extends Video with audio tracks and a publish version, which Jackson reads and writes as audio
 * and publish_version. The create methods build a fresh Camera from a Video's fields plus a given
 * Audios, and the Camera overload also carries publish_version over; DownloadItem uses this to
 * attach renamed audio.
 */
package com.altalin.contentdownloadplugin.models.within;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Audios;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Video;

import java.io.Serializable;

/**
 * One playable rendition: a video with the audio tracks that go with it.
 */
public class Camera extends Video implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private Audios audio;

    @JsonProperty
    private int publish_version;

    public Camera() {
    }

    /**
     * A copy of the source's video fields, with the given audio.
     */
    public static Camera create(Camera src, Audios audio) {
        // The cast selects the Video overload, so this method does not call itself.
        Camera camera = create((Video) src, audio);
        camera.publish_version = src.publish_version;
        return camera;
    }

    public static Camera create(Video src, Audios audio) {
        Camera camera = new Camera();
        // Only the fields set here are taken from src; any others keep their defaults.
        camera.url = src.getVideo();
        camera.platform_code = src.getPlatformCode();
        camera.version = src.getVersion();
        camera.setAudioFormat(src.getAudioFormat());
        camera.setVideoType(src.getVideoType());
        camera.setFileSize(src.getFileSize());
        camera.setVideoFormat(src.getVideoFormat());
        camera.setResolution(src.getResolution());
        // Any audio of src is ignored; the given audio, possibly null, is used.
        camera.audio = audio;
        return camera;
    }

    public Audios getAudio() {
        return audio;
    }

    public void setAudio(Audios audio) {
        this.audio = audio;
    }

    /**
     * The audio urls (or file names) by direction; null without audio.
     */
    @JsonIgnore
    public String[] getAudioArray() {
        // Null when there is no audio, so callers must check before use.
        return audio == null ? null : audio.getArray().toArray(new String[0]);
    }

    public int getPublishVersion() {
        return publish_version;
    }

    public void setPublishVersion(int publishVersion) {
        this.publish_version = publishVersion;
    }
}
