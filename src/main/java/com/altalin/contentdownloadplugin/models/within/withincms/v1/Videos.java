/*
 * Wraps the Video renditions of one content item and answers lookups over them. It can find the
 * first match by type and resolution, choose a stream by type and video format, list the
 * resolutions on offer largest first, and give the audio formats for a type and resolution. Each
 * lookup is a linear scan in list order, so where several videos qualify, JSON order decides. The
 * list is held by reference, both from the constructor and from getVideos, so changes made outside
 * show up here.
 */
package com.altalin.contentdownloadplugin.models.within.withincms.v1;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.models.within.VideoType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class Videos implements Serializable {

    private static final long serialVersionUID = 7502057249528379057L;


    private ArrayList<Video> videos = new ArrayList<>();

    public Videos() {
    }

    public Videos(ArrayList<Video> list) {
        this.videos = list;
    }

    public ArrayList<Video> getVideos() {
        return videos;
    }

    /**
     * Returns the first video whose type is identical to videoType and whose resolution has the
     * same pixel count as the one given; a null resolution matches any video of that type. A video
     * with no resolution never matches a non-null request. Returns null when nothing matches.
     */
    public Video getVideo(VideoType videoType, @Nullable Resolution resolution, String audioFormat) {
        for (Video video : videos) {
            final VideoType type = video.getVideoType();
            final Resolution res = video.getResolution();
            final boolean matchVideoType = type == videoType;
            final boolean matchResolution = resolution == null || resolution.equals(res);

            if (matchVideoType && matchResolution) {
                return video;
            }

        }

        return null;
    }


    public Video getStream(VideoType type, boolean isStereo) {
        // When isStereo is true, the first stream of the type whose video format is "mono" is
        // taken. When isStereo is false, stereoReference is null, and the loop skips "mono"
        // streams and takes the first stream of any other format. For example, with formats [mono,
        // stereo], true gives mono and false gives stereo.
        String stereoReference = isStereo ? "mono" : null;

        ArrayList<Video> videoStreams = new ArrayList<>();

        for (Video video : videos) {
            if (video.getVideoType() != type) continue;


            videoStreams.add(video);

        }


        Video stereoMatchingVideo = null;

        for (Video video : videoStreams) {
            if (stereoReference != null || Objects.equals(video.getVideoFormat(), "mono")) {
                if (Objects.equals(video.getVideoFormat(), stereoReference)) {
                    stereoMatchingVideo = video;
                    break;
                }
            }
            else {
                stereoMatchingVideo = video;
                break;
            }

        }


        // Fall back to the first stream of the requested type
        if (stereoMatchingVideo == null && videoStreams.size() > 0) {
            stereoMatchingVideo = videoStreams.get(0);
        }

        return stereoMatchingVideo;
    }


    @Nullable
    public ArrayList<Resolution> getResolutionsForVideos(VideoType videoType) {

        // Videos without a resolution are left out, and an empty list comes back when none match.
        final ArrayList<Resolution> resolutions = new ArrayList<>();

        for (Video video : videos) {
            if (video.getResolution() == null) continue;

            if (video.getVideoType() == videoType) {
                resolutions.add(video.getResolution());
            }

        }

        // Sorts by ascending pixel count and then reverses the list, so 1920x1080 and 3840x2160
        // come out as [3840x2160, 1920x1080]. Entries with equal counts end up in the reverse of
        // their list order.
        Collections.sort(resolutions, new Comparator<Resolution>() {
            @Override
            public int compare(Resolution resA, Resolution resB) {
                int numPixelsA = resA.getPixelCount();
                int numPixelsB = resB.getPixelCount();


                if (numPixelsA > numPixelsB) {
                    return 1;
                }
                else if (numPixelsA < numPixelsB) {
                    return -1;
                }

                return 0;
            }
        });

        Collections.reverse(resolutions);
        return resolutions;
    }

    @Nullable
    public ArrayList<String> getAudioFormatsForVideos(VideoType streamType, Resolution resolution) {
        ArrayList<String> audioFormats = new ArrayList<>();

        for (Video video : videos) {
            // Resolutions are compared with ==, so only the same Resolution instance matches, for
            // example one taken from getResolutionsForVideos; an equal-sized copy does not. Audio
            // formats may repeat or be null.
            if (video.getVideoType() == streamType && video.getResolution() == resolution) {
                audioFormats.add(video.getAudioFormat());
            }
        }

        return audioFormats;
    }

    public void setVideos(ArrayList<Video> videos) {
        this.videos = videos;
    }

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        SELogUtil.logW("Videos handleUnknown" + key);
    }

}
