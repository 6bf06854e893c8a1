package com.altalin.contentdownloadplugin.models.within;

/**
 * The thumbnail slots; Image.getType maps each to a CMS image_type.
 */
public enum ImageType {
    MAIN,
    DETAIL,
    UNITY_MAIN,
    UNITY_DETAIL,
    STATIC_360
}
