/*
 * Represents one CMS image (type, resolution, a single URL or a URL array, and a platform code)
 * for Jackson and Java serialisation. Legacy ContentImage.Type names are accepted: the
 * constructors and the private type setter translate them into the Type constants, and that setter
 * also fills in the fixed resolution for the type. A readOnly flag turns the mutators into no-ops,
 * and getUrl falls back to the first entry of urls. Static helpers map ImageType values to type
 * strings, sizes and aspect ratios, and filter downloadable images.
 */
package com.altalin.contentdownloadplugin.models.within.withincms.v1;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.models.within.ContentImage;
import com.altalin.contentdownloadplugin.models.within.ImageType;
import com.altalin.contentdownloadplugin.models.within.Platform;
import com.altalin.contentdownloadplugin.models.within.UrlCmsObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class Image extends UrlCmsObject implements Serializable{
    @JsonProperty
    String resolution;

    @JsonProperty
    String image_type;

    /**
     * When true, the setters for resolution, type, platform code, url, urls and link return
     * without change; the constructors bypass it.
     */
    @JsonIgnore
    private boolean readOnly;

    /**
     * Used by getUrl only when the single url is null.
     */
    @JsonProperty @Nullable
    String[] urls;
    /**
     * Returns true for any platform, prefix and resolution.
     */
    public static boolean isCompatible(Platform p, String platformPrefix, String resolution){
        return true;
    }

    private static final long serialVersionUID = 4891354012501257020L;

    /**
     * Strings stored in image_type; UNKNOWN is the text null, not a Java null.
     */
    public static class Type {
        public static final String MAIN = "main_thumb";
        public static final String UNITY_MAIN = "u_main_thumb";
        public static final String UNITY_DETAIL= "u_detail_thumb";
        public static final String DETAIL = "detail_thumb";
        public static final String THUMBNAIL_360 = "wp-thumbnail-array";
        public static final String UNKNOWN = "null";
    }

    /**
     * Only ac_thumb_main and ac_thumb_detail are translated, to MAIN and DETAIL; any other name is
     * stored unchanged, and resolution stays null.
     */
    public Image(String imageType, String url) {
        this.url = url;
        if (Objects.equals(imageType, ContentImage.Type.ac_thumb_main.name()))
            imageType = Type.MAIN;
        else if (Objects.equals(imageType, ContentImage.Type.ac_thumb_detail.name()))
            imageType = Type.DETAIL;

        this.image_type = imageType;
    }

    public Image(String imageType, String url, String resolution) {
        this.url = url;
        if (Objects.equals(imageType, ContentImage.Type.ac_thumb_main.name()))
            imageType = Type.MAIN;
        else if (Objects.equals(imageType, ContentImage.Type.ac_thumb_detail.name()))
            imageType = Type.DETAIL;

        this.image_type = imageType;
        this.resolution = resolution;
    }

    public Image(String imageType, String url, String resolution, int version) {
        this.url = url;
        this.version = version;
        if (Objects.equals(imageType, ContentImage.Type.ac_thumb_main.name()))
            imageType = Type.MAIN;
        else if (Objects.equals(imageType, ContentImage.Type.ac_thumb_detail.name()))
            imageType = Type.DETAIL;

        this.image_type = imageType;
        this.resolution = resolution;
    }

    public Image() {
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * Constant mapping of ImageType enum to string
     */

    public static String getType(ImageType type) {
        // UNITY_MAIN and UNITY_DETAIL fold into MAIN and DETAIL, so no ImageType maps to a u_
        // string; unlisted values give null, and a null argument throws NullPointerException.
        switch (type) {
            case MAIN:
                return Type.MAIN;
            case DETAIL:
                return Type.DETAIL;
            case UNITY_DETAIL:
                return Type.DETAIL;
            case UNITY_MAIN:
                return Type.MAIN;
            case STATIC_360:
                return Type.THUMBNAIL_360;
            default:
                return null;
        }
    }

    private boolean outdated;

    public void setOutdated(boolean outdated){
        this.outdated = outdated;
    }

    public String getResolution(){
        return resolution;
    }

    /**
     * Keeps MAIN, DETAIL and THUMBNAIL_360 images whose getUrl is non-null, so an image with only
     * a urls array still qualifies; Unity types are left out and input order is kept.
     */
    public static ArrayList<Image> getDownloadableThumbnails(ArrayList<Image> images) {
        ArrayList<Image> result = new ArrayList<>();
        ArrayList<String> typesToDownload
                = new ArrayList<>(Arrays.asList(Type.MAIN, Type.DETAIL, Type.THUMBNAIL_360));
        for(Image image: images) {
            if(typesToDownload.contains(image.getType())){
                if(image.getUrl() != null)
                    result.add(image);
            }
        }
        return result;
    }

    /**
     * Width over height: 1024/539 ≈ 1.90 for main and detail, 972/512 and 486/256 ≈ 1.90 for
     * Unity, otherwise 16/9 ≈ 1.78; the .f forces floating-point division.
     */
    public static float getAspectRatio(String type) {
        switch (type) {
            case Type.DETAIL:
                return (1024 / 539.f);
            case Type.MAIN:
                return (1024 / 539.f);
            case Image.Type.UNITY_DETAIL:
                return (972 / 512.f);
            case Image.Type.UNITY_MAIN:
                return (486 / 256.f);
            default:
                return (16 / 9.f);
        }
    }

    public static String resolveResolution(String imageType) {
        switch (imageType){
            case Type.MAIN:
                return "1024x539";
            case Type.DETAIL:
                return "1024x539";
            case Type.UNITY_MAIN:
                return "486x256";
            case Type.UNITY_DETAIL:
                return "972x512";
            case Type.THUMBNAIL_360:
                return "4096x2048";
            default:
                return "";
        }
    }

    public void setResolution(String resolution) {
        if(readOnly)
            return;
        this.resolution = resolution;
    }

    @JsonIgnore
    public String getType(){
        return image_type;
    }

    public void setImageType( String imageType) {
        if(readOnly)
            return;
        this.image_type = imageType;
    }

    @Override
    public void setPlatformCode(String platformCode) {
        if(readOnly)
            return;
        super.setPlatformCode(platformCode);
    }

    /**
     * An empty urls array still yields null.
     */
    @Override
    @Nullable
    public String getUrl() {
        String retVal = super.getUrl();
        if(retVal == null) {
            String [] urls = getUrls();
            if(urls != null && urls.length > 0) {
                retVal = urls[0];
            }
        }
        return retVal;
    }

    @Override
    public void setUrl(@Nullable String url) {
        if(readOnly)
            return;
        super.setUrl(url);
    }

    @Nullable
    public String[] getUrls() {
        return urls;
    }

    public void setUrls(@Nullable String[] urls) {
        if(readOnly)
            return;
        this.urls = urls;
    }

    /**
     * Called by Jackson for the type key and by fromOldJsonFormat. An unknown or null name makes
     * valueOf throw; the trace is printed and the image is left as it was. A known name marks the
     * image outdated and maps it, for example u_thumb_detail to UNITY_DETAIL with 972x512.
     */
    @JsonSetter("type")
    private void setType(String type) {
        ContentImage.Type typeEnum = null;
        if(readOnly)
            return;
        try {
            typeEnum = ContentImage.Type.valueOf(type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(typeEnum != null) {
            setOutdated(true);
            switch (typeEnum) {
                case ac_thumb_main:
                    setImageType(Type.MAIN);
                    break;
                case ac_thumb_detail:
                    setImageType(Type.DETAIL);
                    break;
                case u_thumb_main:
                    setImageType(Type.UNITY_MAIN);
                    break;
                case u_thumb_detail:
                    setImageType(Type.UNITY_DETAIL);
                    break;
                case ac_thumb_main_small:
                    setImageType(Type.UNITY_MAIN);
                    break;
                default:
                    setImageType(Type.UNKNOWN);
                    break;
            }
            // Runs after the type is set, so it sees the mapped constant; UNKNOWN resolves to an
            // empty resolution.
            setResolution(resolveResolution(getType()));
        }
    }

    @JsonSetter("link")
    public void setLink(String link) {
        if(readOnly)
            return;
        setUrl(link);
    }

    /**
     * Equality rests on getUrl alone, including the urls fallback; type and resolution are
     * ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Image) {
            return Objects.equals(((Image) obj).getUrl(), getUrl());
        } else {
            return super.equals(obj);
        }
    }

    /**
     * Determines if an given image is of the given type. Checks the image type and resolution.
     */
    public static boolean matches(Image image, ImageType imageType) {
        // For UNITY_MAIN the target type is main_thumb with resolution 486x256, because getType
        // folds Unity values into MAIN and DETAIL; STATIC_360 checks the type alone. The image's
        // type, and its resolution where compared, must be non-null or this throws
        // NullPointerException.
        String targetTypeString = getType(imageType);
        switch (imageType) {
            case DETAIL:
            case MAIN:
                return image.getType().equals(targetTypeString) &&
                        image.getResolution().equals(resolveResolution(targetTypeString));
            case UNITY_MAIN:
                return image.getType().equals(targetTypeString) &&
                        image.getResolution().equals(resolveResolution(Type.UNITY_MAIN));
            case UNITY_DETAIL:
                return image.getType().equals(targetTypeString) &&
                        image.getResolution().equals(resolveResolution(Type.UNITY_DETAIL));
            case STATIC_360:
                return image.getType().equals(targetTypeString);
            default:
                return image.getType().equals(targetTypeString) &&
                        image.getResolution().equals(resolveResolution(""));
        }
    }

    /**
     * Builds an image from a map with link and type keys and fixes the platform code to android;
     * going through setType, a known legacy type also gets its resolution and the outdated flag,
     * while a missing type key leaves the type unset.
     */
    public static Image fromOldJsonFormat(HashMap<String, String> fields) {
        Image image = new Image();
        image.setLink(fields.get("link"));
        image.setType(fields.get("type"));
        image.setPlatformCode("android");
        return image;
    }

    @Override
    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        SELogUtil.logW("Image handleUnknown" + key);
    }
}
