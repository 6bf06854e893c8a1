/*
 * Names the video frame layouts: MONO and two stereo arrangements.
 */
package com.altalin.contentdownloadplugin.models.within;

public enum VideoFormat {
    MONO,
    STEREO_LEFT_RIGHT,
    STEREO_TOP_BOTTOM
}
