/*
 * Audio modes a player is built with; ContentPlayer builds renderers only for STEREO and EXTERNAL.
 */
package com.altalin.audiovideo.enums;

public enum AudioType {
    AMBISONIC,
    BINAURAL,
    EXTERNAL,
    STEREO
}
