package com.altalin.contentdownloadplugin.models.within;

/**
 * The size class of the thumbnails a screen shows.
 */
public class DisplayImageSize {
}
