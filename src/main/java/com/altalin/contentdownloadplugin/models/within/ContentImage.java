package com.altalin.contentdownloadplugin.models.within;

/**
 * The image type names of the first content format, which Image converts.
 */
public class ContentImage {
    public enum Type {
        ac_thumb_main,
        ac_thumb_detail,
        u_thumb_main,
        u_thumb_detail,
        ac_thumb_main_small
    }
}
