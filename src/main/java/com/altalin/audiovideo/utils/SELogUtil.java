package com.altalin.audiovideo.utils;

/** The audio/video plug-in's name for {@link com.altalin.SELogUtil}. */
public class SELogUtil extends com.altalin.SELogUtil {
    public SELogUtil(String tag) {
        super(tag);
    }

    public SELogUtil(Class<?> clazz) {
        super(clazz);
    }
}
