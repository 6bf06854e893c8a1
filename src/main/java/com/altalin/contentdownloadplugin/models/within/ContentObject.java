/*
 * Lists the getters that screens call on a content item: ids, texts, dates, one image per slot,
 * the location, and the local and online forms. Content supplies each of these methods, and
 * ContentLocal implements the interface.
 */
package com.altalin.contentdownloadplugin.models.within;

import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;

/**
 * The read-only view of a content item that the screens use.
 */
public interface ContentObject {
    int getId();

    String getStringId();

    String getTitle();

    String getAuthor();

    String getSummary();

    String getDescription();

    String getShortName();

    String[] getContentWarnings();

    String getDurationAsString();

    String getReleaseDate();

    String getImage(ImageType type);

    ContentLocal getDownloadedInfo();

    WithinContentLinkV1 getOnlineInfo();

    String getLocation();
}
