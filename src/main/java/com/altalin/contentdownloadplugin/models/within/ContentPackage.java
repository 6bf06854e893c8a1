/*
 * Collects the outcome of one load. Every collection starts empty, so readers need no null checks
 * unless a setter stores null. Both maps are keyed by content id and, being LinkedHashMaps,
 * iterate in the order entries were added. The id list may be filled in any order the loader
 * chooses, and nothing here checks that it matches the maps' keys.
 */
package com.altalin.contentdownloadplugin.models.within;

import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The result of one content load: the ids to offer, the online and the local content, the kind
 * of load, or the error that ended it.
 */
public class ContentPackage {
    private Exception error;
    private ContentLoadingType type;
    private ArrayList<Integer> availableIds = new ArrayList<>();
    private LinkedHashMap<Integer, WithinContentLinkV1> contentLinks = new LinkedHashMap<>();
    private LinkedHashMap<Integer, ContentLocal> contentLocals = new LinkedHashMap<>();

    public void setError(Exception error) {
        this.error = error;
    }

    public ContentLoadingType getType() {
        return type;
    }

    public void setType(ContentLoadingType type) {
        this.type = type;
    }

    public ArrayList<Integer> getAvailableIds() {
        return availableIds;
    }

    public void setAvailableIds(ArrayList<Integer> availableIds) {
        this.availableIds = availableIds;
    }

    public LinkedHashMap<Integer, WithinContentLinkV1> getContentLinks() {
        return contentLinks;
    }

    public void setContentLinks(LinkedHashMap<Integer, WithinContentLinkV1> contentLinks) {
        this.contentLinks = contentLinks;
    }

    public LinkedHashMap<Integer, ContentLocal> getContentLocals() {
        return contentLocals;
    }

    public void setContentLocals(LinkedHashMap<Integer, ContentLocal> contentLocals) {
        this.contentLocals = contentLocals;
    }
}
