/*
 * Holds one content item's CMS fields and images, and is the shared base of the local and display
 * models. Jackson sees only annotated members: the @JsonProperty fields, the images list through
 * its @JsonGetter/@JsonSetter pair, and handleUnknown for any other key. Every image lookup walks
 * the flat images list, so results reflect whatever setImages or copyTo last stored. Release
 * checks go through ContentDateUtil on launch_date, and simplify copies every field into a
 * DisplayContent. The lookups for external, local and online data return null here unless a
 * subclass overrides them, as ContentLocal and DisplayContent do.
 */
package com.altalin.contentdownloadplugin.models.within;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Image;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;
import com.altalin.contentdownloadplugin.utils.ContentDateUtil;
import com.altalin.contentdownloadplugin.utils.ContentUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A content item as the CMS describes it: ids, texts, dates, flags and images. Only the annotated
 * members are read from and written to JSON.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class Content implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty
    protected int id;
    @JsonProperty
    protected String str_id;
    @JsonProperty
    protected String type;
    @JsonProperty
    protected String title;
    @JsonProperty
    protected String author;
    @JsonProperty
    protected String description;
    @JsonProperty
    protected String summary;
    @JsonProperty
    protected String short_name;
    @JsonProperty
    protected String[] content_warnings;
    @JsonProperty
    protected String duration;
    @JsonProperty
    protected String launch_date;
    @JsonProperty
    protected String expiration_date;
    @JsonProperty
    protected boolean allow_keep;
    @JsonProperty
    protected String updated;
    @JsonProperty
    protected String file_size;
    @JsonProperty
    protected String event_id;
    @JsonProperty
    protected String playback;
    @JsonProperty
    protected String subtitle_path;
    @JsonProperty
    protected ArrayList<String> keywords;

    /**
     * Jackson reads and writes this list only through getImagesArrayList and setImages. It starts
     * empty, so lookups also work on content built without JSON.
     */
    protected ArrayList<Image> images = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getStringId() {
        return str_id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSummary() {
        return summary;
    }

    public String getShortName() {
        return short_name;
    }

    public String[] getContentWarnings() {
        return content_warnings;
    }

    public String getDurationAsString() {
        return duration;
    }

    public String getReleaseDate() {
        return launch_date;
    }

    /**
     * The date after which the content is no longer offered; null when it never expires.
     */
    public String getExpirationDate() {
        return expiration_date;
    }

    public boolean isAllowKeep() {
        return allow_keep;
    }

    public String getUpdated() {
        return updated;
    }

    public String getFileSize() {
        return file_size;
    }

    public void setFileSize(String fileSize) {
        this.file_size = fileSize;
    }

    public String getEventId() {
        return event_id;
    }

    public String getPlayback() {
        return playback;
    }

    public String getSubtitlePath() {
        return subtitle_path;
    }

    public Iterable<String> getKeywords() {
        // A missing keywords list yields a fresh empty list, so callers can loop without a null
        // check.
        return keywords == null ? new ArrayList<>() : keywords;
    }

    @JsonGetter("images")
    public ArrayList<Image> getImagesArrayList() {
        return images;
    }

    @JsonSetter("images")
    public void setImages(ArrayList<Image> images) {
        // A null becomes an empty list, which keeps images non-null for getImages, findImage and
        // copyTo.
        this.images = images == null ? new ArrayList<>() : images;
    }

    /**
     * The images by type, then by resolution, to their url (a file name for local content).
     */
    public Map<String, HashMap<String, String>> getImages() {
        // Groups the flat list by type, then by resolution. Example: images (thumb, 1x, a.jpg) and
        // (thumb, 2x, b.jpg) give {thumb: {1x: a.jpg, 2x: b.jpg}}. A later image with the same
        // type and resolution overwrites the earlier url, and a null type or resolution is kept as
        // a null key.
        Map<String, HashMap<String, String>> map = new HashMap<>();
        for (Image image : images) {
            HashMap<String, String> byResolution = map.get(image.getType());
            if (byResolution == null) {
                byResolution = new HashMap<>();
                map.put(image.getType(), byResolution);
            }
            byResolution.put(image.getResolution(), image.getUrl());
        }
        return map;
    }

    /**
     * The image whose url is the given one, or null.
     */
    public Image getImageFromLookup(String url) {
        for (Image image : images) {
            // A null url never matches, even an image whose url is null; the first image with an
            // equal url wins.
            if (url != null && Objects.equals(image.getUrl(), url)) {
                return image;
            }
        }
        return null;
    }

    /**
     * The first image of the slot, or null; the resolution, when given, must match too.
     */
    public Image getImageData(ImageType type, String resolution) {
        // Subclasses override this public entry (ContentLocal resolves file names here), while
        // get360ImageArray calls findImage directly to keep the stored names.
        return findImage(type, resolution);
    }

    /**
     * The image of the slot as stored (file names for local content), or null.
     */
    private Image findImage(ImageType type, String resolution) {
        for (Image image : images) {
            // An image qualifies only if it has a type, and also a resolution unless the
            // STATIC_360 slot is asked for. Image.matches decides the slot, and a given resolution
            // must be equal. The first qualifying image in list order is returned.
            if (image.getType() != null && (image.getResolution() != null || type == ImageType.STATIC_360)
                    && Image.matches(image, type)
                    && (resolution == null || resolution.equals(image.getResolution()))) {
                return image;
            }
        }
        return null;
    }

    public String getImage(ImageType type) {
        // Going through getImageData lets subclass overrides, such as ContentLocal's path
        // resolution, apply to the returned url.
        Image image = getImageData(type, null);
        return image == null ? null : image.getUrl();
    }

    /**
     * The urls (file names for local content) of the 360 still images, or null.
     */
    public String[] get360ImageArray() {
        Image image = findImage(ImageType.STATIC_360, null);
        if (image == null) {
            return null;
        }
        // When there are several urls the array is cloned, so callers cannot change the image's
        // own array. Otherwise the single url is wrapped in a one-element array.
        return image.getUrls() != null ? image.getUrls().clone() : new String[]{image.getUrl()};
    }

    public boolean getVisibility() {
        return true;
    }

    public boolean isReleased() {
        // True when getMillisRemaining is 0, meaning the launch date has passed, is missing or
        // cannot be parsed.
        return ContentDateUtil.isReleased(this);
    }

    public long getTimeUntilRelease() {
        // Example: a launch date one hour ahead gives 3600000; a past date gives 0, never a
        // negative value.
        return ContentDateUtil.getMillisRemaining(this);
    }

    public boolean deleteIfNotReleased() {
        return allow_keep;
    }

    public boolean needsConversion() {
        return false;
    }

    public ExternalData getExternalData() {
        return null;
    }

    public ContentLocal getDownloadedInfo() {
        return null;
    }

    public WithinContentLinkV1 getOnlineInfo() {
        return null;
    }

    public String getLocation() {
        return ContentUtil.getLocationForContent(this, WithinContentLoader.getInstance().getPlatform());
    }

    /**
     * The display model of this content, sharing its external data.
     */
    public DisplayContent simplify() {
        DisplayContent display = new DisplayContent();
        copyTo(display);
        // The external data comes from this object's getExternalData. A DisplayContent source
        // passes on its own data object, shared rather than copied, and the base class passes
        // null.
        display.setData(getExternalData());
        return display;
    }

    /**
     * A shallow copy of the base fields only. content_warnings and keywords are shared with the
     * target. images gets a new list holding the same Image objects, so adding to or removing from
     * one list leaves the other unchanged. Subclass fields such as ContentLocal's path are not
     * copied.
     */
    public void copyTo(Content target) {
        target.id = id;
        target.str_id = str_id;
        target.type = type;
        target.title = title;
        target.author = author;
        target.description = description;
        target.summary = summary;
        target.short_name = short_name;
        target.content_warnings = content_warnings;
        target.duration = duration;
        target.launch_date = launch_date;
        target.expiration_date = expiration_date;
        target.allow_keep = allow_keep;
        target.updated = updated;
        target.file_size = file_size;
        target.event_id = event_id;
        target.playback = playback;
        target.subtitle_path = subtitle_path;
        target.keywords = keywords;
        target.images = new ArrayList<>(images);
    }

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        // Jackson calls this for each JSON key that has no mapped member. The value is dropped
        // after a warning is logged, so unknown keys do not fail deserialization.
        SELogUtil.logW(getClass().getSimpleName() + " handleUnknown" + key);
    }
}
