/*
 * Writes a content item's id, title and start location into a HashMap of analytics properties, and
 * can strip the entries that are null or empty.
 */
package com.altalin.vrsecardboard.util;

import com.altalin.contentdownloadplugin.WithinContentLoader;
import com.altalin.contentdownloadplugin.models.within.Content;
import com.altalin.contentdownloadplugin.utils.ContentUtil;

import java.util.HashMap;

/**
 * Adds a content's analytics properties to a Siren property map.
 */
public class SirenUtil {
    public static void injectContentToProperties(HashMap<String, String> properties, Content content) {
        // The start location comes from the content plug-in for the loader's current platform.
        injectContentToProperties(properties, content.getStringId(), content.getTitle(),
                ContentUtil.getLocationForContent(content, WithinContentLoader.getInstance().getPlatform()));
    }

    public static void injectContentToProperties(HashMap<String, String> properties, String contentStrId,
                                                 String title, String mediaStartLocation) {
        // Existing values under these keys are overwritten, and null arguments are stored as null
        // entries that trimHashmap later removes.
        properties.put("contentStrId", contentStrId);
        properties.put("contentTitle", title);
        properties.put("mediaStartLocation", mediaStartLocation);
    }

    /** Drops the properties that hold no value. */
    public static void trimHashmap(HashMap<String, String> properties) {
        // Removing through the values view deletes the whole entry from the map.
        properties.values().removeIf(value -> value == null || value.isEmpty());
    }
}
