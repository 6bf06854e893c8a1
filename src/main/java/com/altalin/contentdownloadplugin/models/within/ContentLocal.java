/*
 * Represents content stored on the device, read from the JSON file next to its folder, and adds
 * the folder path, the cameras and an update flag. jsonPath and sideloaded are not part of the
 * JSON and are set only through their setters. getImageData uses jsonPath to resolve a relative
 * path against the JSON file's folder. The item serves as its own downloaded info, while its
 * online counterpart is looked up by id on every call. fromOldJsonFormat builds an instance from
 * the generic map of the older JSON layout, using toStrings to turn nested values into strings.
 */
package com.altalin.contentdownloadplugin.models.within;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Audio;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Audios;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Image;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Content on this device, as the JSON file beside its folder describes it. In that file the path
 * and the file names of videos, audio and images are relative to the JSON file's folder.
 */
public class ContentLocal extends Content implements ContentObject {
    private static final long serialVersionUID = 1L;

    @JsonProperty
    private String path;
    @JsonProperty
    private List<Camera> cameras = new ArrayList<>();
    @JsonProperty
    private boolean update_required;

    /**
     * A relative path is resolved against this file's folder in getImageData; while this is null,
     * relative paths stay relative.
     */
    private String jsonPath;
    private boolean sideloaded;

    public ContentLocal() {
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<Camera> getCameras() {
        return cameras;
    }

    public void setCameras(List<Camera> cameras) {
        this.cameras = cameras;
    }

    public String getJsonPath() {
        return jsonPath;
    }

    public void setJsonPath(String jsonPath) {
        this.jsonPath = jsonPath;
    }

    public boolean isSideloaded() {
        return sideloaded;
    }

    public void setSideloaded(boolean sideloaded) {
        this.sideloaded = sideloaded;
    }

    public boolean isUpdateRequired() {
        return update_required;
    }

    public void setUpdateRequired(boolean updateRequired) {
        this.update_required = updateRequired;
    }

    @Override
    public ContentLocal getDownloadedInfo() {
        // Returns itself, so screens that reach a local item through ContentObject need no further
        // lookup.
        return this;
    }

    @Override
    public WithinContentLinkV1 getOnlineInfo() {
        return WithinContentLoader.getInstance().getOnlineContent(getId());
    }

    /**
     * The image with its file name resolved against the content's folder, where the screens load
     * it from; get360ImageArray keeps the bare names.
     */
    @Override
    public Image getImageData(ImageType type, String resolution) {
        Image image = super.getImageData(type, resolution);
        // The image is returned unchanged when there is no image, no folder, no file name, or the
        // name is already absolute.
        if (image == null || path == null || image.getUrl() == null || new File(image.getUrl()).isAbsolute()) {
            return image;
        }
        File folder = new File(path);
        // Example: jsonPath /data/c/42.json, path 42 and file thumb.jpg give /data/c/42/thumb.jpg.
        // Without jsonPath the result is the relative 42/thumb.jpg.
        if (!folder.isAbsolute() && jsonPath != null) {
            folder = new File(new File(jsonPath).getParentFile(), path);
        }
        // A new Image carries the resolved path, so the stored image keeps its bare name.
        return new Image(image.getType(), new File(folder, image.getUrl()).getPath(), image.getResolution());
    }

    public static DisplayContent getDisplayContent(Context context, ContentLocal local) {
        return local.simplify();
    }

    /**
     * Reads the first format of the local JSON: id, texts, "event_id", "playback", a "path",
     * images as type/link pairs and cameras with a "video" file, its "video_format" and its
     * "audio" files, which take the directions 0, 90, 180 and 270 in name order.
     */
    public static ContentLocal fromOldJsonFormat(HashMap<String, Object> fields) {
        ContentLocal local = new ContentLocal();
        // A missing or non-numeric id becomes 0. Any Number is accepted and a fractional one is
        // truncated, so 42.0 gives 42.
        local.id = fields.get("id") instanceof Number ? ((Number) fields.get("id")).intValue() : 0;
        // These casts throw ClassCastException when the map holds a value that is not a String.
        local.title = (String) fields.get("title");
        local.author = (String) fields.get("author");
        local.description = (String) fields.get("description");
        local.path = (String) fields.get("path");
        // event_id may arrive as a number; String.valueOf turns 12 into "12", and a missing one
        // stays null.
        local.event_id = fields.get("event_id") == null ? null : String.valueOf(fields.get("event_id"));
        local.playback = (String) fields.get("playback");
        // Images and cameras are read only when their value is a list, and each entry must be a
        // map or the cast throws.
        if (fields.get("images") instanceof List) {
            for (Object image : (List<?>) fields.get("images")) {
                local.images.add(Image.fromOldJsonFormat(toStrings((Map<?, ?>) image)));
            }
        }
        if (fields.get("cameras") instanceof List) {
            for (Object entry : (List<?>) fields.get("cameras")) {
                HashMap<String, String> values = toStrings((Map<?, ?>) entry);
                Camera camera = new Camera();
                camera.setVideo(values.get("video"));
                camera.setVideoFormat(values.get("video_format"));
                // The raw entry is checked here because toStrings would have flattened the audio
                // list into a single string.
                if (((Map<?, ?>) entry).get("audio") instanceof List) {
                    ArrayList<String> files = new ArrayList<>();
                    for (Object file : (List<?>) ((Map<?, ?>) entry).get("audio")) {
                        files.add(String.valueOf(file));
                    }
                    // Sorting by name fixes the directions. Files c.wav, a.wav and b.wav become
                    // a.wav at 0, b.wav at 90 and c.wav at 180; a fifth file would get 360.
                    Collections.sort(files);
                    ArrayList<Audio> audio = new ArrayList<>();
                    for (String file : files) {
                        audio.add(new Audio("audio", null, audio.size() * 90, file));
                    }
                    camera.setAudio(new Audios(audio));
                }
                local.cameras.add(camera);
            }
        }
        return local;
    }

    private static HashMap<String, String> toStrings(Map<?, ?> map) {
        HashMap<String, String> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Null values stay null instead of becoming the string "null" that String.valueOf
            // gives, while keys are always stringified.
            result.put(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
        }
        return result;
    }
}
