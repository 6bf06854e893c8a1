package com.altalin.contentdownloadplugin.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.contentdownloadplugin.managers.ContentManager;
import com.altalin.contentdownloadplugin.models.within.ContentLocal;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.CMSContent;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.CMSData;
import com.altalin.contentdownloadplugin.models.within.withincms.v1.WithinContentLinkV1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Steps of the content load: which ids to offer and which to remove.
 */
public class ContentLoadingUtil {

    /**
     * Online content first, in CMS order, then content found only on the device. Content due for
     * removal (expired without allow_keep, or hidden by the CMS) goes to toRemoveIds instead.
     */
    public static void scanAndFilterContent(ArrayList<Integer> availableIds, ArrayList<Integer> toRemoveIds,
                                            LinkedHashMap<Integer, ContentLocal> locals, CMSContent onlineData) {
        if (onlineData != null && onlineData.content != null) {
            for (WithinContentLinkV1 link : onlineData.content.values()) {
                addOrRemove(link.getId(), ContentManager.shouldRemoveContent(link), availableIds, toRemoveIds);
            }
        }
        if (locals != null) {
            for (ContentLocal local : locals.values()) {
                addOrRemove(local.getId(), ContentManager.shouldRemoveContent(local), availableIds, toRemoveIds);
            }
        }
    }

    private static void addOrRemove(int id, boolean remove, ArrayList<Integer> availableIds, ArrayList<Integer> toRemoveIds) {
        ArrayList<Integer> target = remove ? toRemoveIds : availableIds;
        if (!target.contains(id)) {
            target.add(id);
        }
    }

    /**
     * Drops the local and online content whose id is not available.
     */
    public static void filterFromAvailableIds(LinkedHashMap<Integer, ContentLocal> locals,
                                              LinkedHashMap<Integer, WithinContentLinkV1> links, ArrayList<Integer> availableIds) {
        if (locals != null) {
            locals.keySet().retainAll(availableIds);
        }
        if (links != null) {
            links.keySet().retainAll(availableIds);
        }
    }

    /**
     * Reads a CMS response, or a bare {"content": [...]} list such as a sideloaded content.json.
     */
    public static CMSContent getOnlineDataFromText(String text, ObjectMapper mapper) throws IOException {
        CMSData data = text == null ? null : CMSData.deserialize(text, mapper);
        if (data == null || data.content == null) {
            throw new IOException("No content in the text");
        }
        return data.content;
    }
}
