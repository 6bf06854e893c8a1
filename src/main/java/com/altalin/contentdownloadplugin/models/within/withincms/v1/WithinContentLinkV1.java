/*
 * Models one CMS content item and its JSON mapping, and turns it into a DisplayContent for
 * screens. Jackson maps the "videos" and "audio" arrays into Videos and Audios wrappers through
 * private or paired accessors, so the wrappers never appear in JSON themselves. Static Deserialize
 * helpers read an item, optionally unwrapping a "content" envelope and recording where the JSON
 * came from. getDisplayContent reads the item's videos, its download record held by
 * WithinContentLoader, and the device capabilities, and puts the results into the display model
 * and its ExternalData.
 */
package com.altalin.contentdownloadplugin.models.within.withincms.v1;

import android.content.Context;
import android.util.Pair;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.CapabilityChecker;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.models.within.Content;
import com.altalin.contentdownloadplugin.models.within.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.ContentObject;
import com.altalin.contentdownloadplugin.models.within.DisplayContent;
import com.altalin.contentdownloadplugin.models.within.ExternalData;
import com.altalin.contentdownloadplugin.models.within.ImageType;
import com.altalin.contentdownloadplugin.models.within.Platform;
import com.altalin.contentdownloadplugin.models.within.VideoType;
import com.altalin.contentdownloadplugin.utils.ContentDateUtil;
import com.altalin.contentdownloadplugin.utils.ContentUtil;
import com.altalin.contentdownloadplugin.utils.VideoHelper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

public class WithinContentLinkV1 extends Content implements Serializable, ContentObject {


    @JsonProperty
    public int views;

    @JsonProperty
    public String visibility;

    @JsonProperty
    private String created;

    @JsonProperty
    private ExternalData ext;

    /**
     * Has no field annotation and is mapped to JSON through getStatus and setStatus as "status".
     */
    protected String status;
    private Videos videos;
    /**
     * Starts as an empty Audios, so getAudio is non-null unless setAudio is given null; JSON goes
     * through setAudioFromJson and getAudioFromJson.
     */
    @JsonIgnore
    private Audios audio = new Audios();
    private static final long serialVersionUID = 1241354875325L;

    /**
     * Not part of the JSON; it is set only through Deserialize(json, mapper, origin) or setOrigin.
     */
    private String origin;

    public WithinContentLinkV1() {

    }

    /**
     * Writes this object as a JSON string with a fresh default ObjectMapper and returns null if
     * writing fails.
     */
    @JsonIgnore
    public String deserialize() {
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public DisplayContent simplify() {
        DisplayContent content = super.simplify();
        // Because getTimeUntilRelease here returns 0, the coming-soon flag stays false unless a
        // subclass overrides that method.
        content.setComingSoon(!isReleased() && getTimeUntilRelease() > 0);
        return content;
    }


    @Override
    public String getImage(ImageType size) {
        return super.getImage(size);
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getReleaseDate() {
        return launch_date;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @Override
    public boolean getVisibility(){
        // Only the exact, case-sensitive value "public" counts as visible; null and any other
        // value give false.
        return  Objects.equals(visibility, "public");
    }

    @Override
    public boolean isReleased() {
        return ContentDateUtil.isReleased(this);
    }

    @Override
    public boolean deleteIfNotReleased() {
        return allow_keep;
    }

    @Override
    @JsonIgnore
    public ContentLocal getDownloadedInfo() {
        // Null here means the loader has no local record for this id, and getDisplayContent relies
        // on that to tell downloaded items apart.
        return WithinContentLoader.getInstance().getLocalContent(getId());
    }

    @Override
    public ExternalData getExternalData() {
        return this.ext;
    }

    /**
     * The origin is set after parsing, so any origin value in the JSON itself has no effect.
     */
    public static WithinContentLinkV1 Deserialize(String json, ObjectMapper mapper, String origin) throws IOException {
        WithinContentLinkV1 item =  mapper.readValue(json, WithinContentLinkV1.class);
        item.setOrigin(origin);
        return item;
    }

    public static WithinContentLinkV1 DeserializeUnwrapContent(String json, ObjectMapper mapper) throws IOException {
        // Parses the text twice when there is an envelope: first as a tree, then the "content"
        // node is turned back into a string and parsed into the object. For example,
        // {"content":{...}} reads the inner object, while JSON without "content" is parsed as it
        // stands. Origin is left null.
        JsonNode rootNode = mapper.readTree(json);
        if (rootNode.has("content")) {
            json = rootNode.get("content").toString();
        }
        WithinContentLinkV1 item = Deserialize(json, mapper);
        return item;
    }

    public static WithinContentLinkV1 Deserialize(String json, ObjectMapper mapper) throws IOException {
        return Deserialize(json, mapper, null);
    }

    public void setExternalData(ExternalData external) {
        this.ext = external;
    }

    @JsonIgnore
    public Videos getCameras() {
        // Returns null when no "videos" array was read and none was set.
        return videos;
    }


    public void setAudio(Audios audios) {
        audio = audios;
    }

    @JsonSetter("audio")
    private void setAudioFromJson(ArrayList<Audio> audioList) {

        audio = new Audios(audioList);
    }

    @JsonGetter("audio")
    private ArrayList<Audio> getAudioFromJson() {
        return audio.getList();
    }


    @JsonGetter("videos")
    public ArrayList<Video> getVideosFromJson() {
        // Gives null rather than an empty list when there is no Videos wrapper, so the key is
        // written as null.
        return videos == null ? null : videos.getVideos();
    }

    @JsonSetter("videos")
    public void setVideoFromJson(ArrayList<Video> videosFromJson) {
        // Each call replaces the whole wrapper, and the list passed in is held by reference.
        videos = new Videos(videosFromJson);
    }

    @JsonIgnore
    public Audios getAudio() {
        return audio;
    }

    @Override
    public boolean needsConversion() {
        return false;
    }

    @Override
    public long getTimeUntilRelease() {
        return 0;
    }

    @JsonIgnore
    public String getOrigin() {
        return this.origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public static DisplayContent getDisplayContent(Context context, WithinContentLinkV1 clip, Platform platform) {
        final DisplayContent result = clip.simplify();
        result.setQuality(CapabilityChecker.is4KCapable(context) ? "4K" : "HD");

        ExternalData ext = result.getData();
        if (ext == null) {
            ext = new ExternalData();
        }

        // Picks a progressive download from the item's videos and audio, with no resolution given.
        // Its file size, when one is found, is copied onto the clip before the result reads it
        // back; otherwise the clip keeps its earlier size.
        Video video = VideoHelper.getVideoDownload(clip.getCameras(), clip.getAudio(), null, VideoType.PROGRESSIVE, 30.0);

        if (video != null) {
            clip.setFileSize(video.getFileSize());
        }

        result.setFileSize(clip.getFileSize());
        result.setUpdateNeeded(WithinContentLoader.getInstance().checkForContentUpdate(clip.id));

        // Cardboard skips this check, so the download and stream flags on ext stay as they were,
        // or unset when ext is new.
        if (platform != Platform.CARDBOARD) {
            // Already downloaded content is checked without a platform
            Pair<Boolean, Boolean> video_ =
                    ContentUtil.hasContent(context, clip, clip.getDownloadedInfo() != null ? null : platform);
            // The pair's first value sets download availability and its second sets stream
            // availability.
            ext.setDownloadAvailable(video_.first);
            ext.setStreamAvailable(video_.second);

        }

        // Needed because ext may be a new object that the result does not yet hold.
        result.setData(ext);


        return result;
    }


    @Override
    @JsonIgnore
    public WithinContentLinkV1 getOnlineInfo() {
        return this;
    }

    /**
     * Unknown JSON keys are dropped without logging, unlike the other models in this package.
     */
    @Override
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {

    }
}
