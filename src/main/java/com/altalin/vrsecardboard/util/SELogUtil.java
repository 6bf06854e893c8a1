package com.altalin.vrsecardboard.util;

/** The older app generation's name for {@link com.altalin.SELogUtil}. */
public class SELogUtil extends com.altalin.SELogUtil {
    public SELogUtil(String tag) {
        super(tag);
    }
}
