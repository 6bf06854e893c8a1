package com.altalin.contentdownloadplugin.utils;

import com.altalin.contentdownloadplugin.models.within.Camera;
import com.altalin.contentdownloadplugin.models.within.VideoType;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Audios;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Resolution;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Video;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.Videos;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;

import java.util.Objects;

/**
 * Picks the rendition of a clip to stream or to download, with the audio tracks it needs.
 */
public class VideoHelper {

    private static final String AUDIO_FORMAT_EXTERNAL = "external";

    public static Camera getStreaming(WithinContentLinkV1 link) {
        return link == null ? null : getStreaming(link.getCameras(), link.getAudio(), false);
    }

    /**
     * The adaptive stream, or else the progressive file, in the wanted layout when there is one.
     */
    public static Camera getStreaming(Videos videos, Audios audios, boolean mono) {
        if (videos == null) {
            return null;
        }
        Video video = videos.getStream(VideoType.STREAMING, mono);
        if (video == null) {
            video = videos.getStream(VideoType.PROGRESSIVE, mono);
        }
        return toCamera(video, audios);
    }

    /**
     * The video of the type at the given resolution, or the largest one when resolution is null.
     */
    public static Camera getVideoDownload(Videos videos, Audios audios, Resolution resolution, VideoType type, double fps) {
        if (videos == null) {
            return null;
        }
        if (resolution == null) {
            for (Resolution largest : videos.getResolutionsForVideos(type)) {
                return toCamera(videos.getVideo(type, largest, null), audios);
            }
        }
        return toCamera(videos.getVideo(type, resolution, null), audios);
    }

    /**
     * A video whose audio format is "external" plays with the clip's separate audio tracks.
     */
    private static Camera toCamera(Video video, Audios audios) {
        if (video == null) {
            return null;
        }
        Audios audio = null;
        if (audios != null && Objects.equals(video.getAudioFormat(), AUDIO_FORMAT_EXTERNAL)) {
            audio = audios.getAudio(null);
        }
        return Camera.create(video, audio);
    }
}
