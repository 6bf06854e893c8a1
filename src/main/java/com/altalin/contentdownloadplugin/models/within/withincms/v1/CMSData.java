/*
 * Turns a raw CMS response into a category-level or a content-level result. When the top-level
 * object has a data key, that object is written back to JSON, its content array parsed by
 * CMSContent and its category object by CMSCategory, and the links are reordered to follow the
 * category's content_ids. Otherwise the whole response is read as a content list. Unparsable
 * input, and a content-level response without video links, return null.
 */
package com.altalin.contentdownloadplugin.models.within.withincms.v1;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.contentdownloadplugin.models.within.CMSCategories;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;

/*
 * V1 implementation of CMS data
 */

public class CMSData {

    //region Internal Constants
    private static final String DATA_JSON_FIELD = "data";

    private static final String CATEGORY_JSON_FIELD = "category";
    //endregion

    //region Fields
    public CMSCategories categoryList;

    public CMSCategory category;

    public CMSContent content;

    //endregion

    //region Public Static Methods
    public static CMSData deserialize(@NotNull String response, ObjectMapper mapper) {
        if (mapper == null) {
            mapper = new ObjectMapper();
        }
        HashMap<String, Object> result = null;
        try {
            TypeReference<HashMap<String,Object>> typeRef
                    = new TypeReference<HashMap<String,Object>>() {};

            result = mapper.readValue(response,typeRef);
            // Example: {"data":{"content":[...],"category":{...}}} takes the category path, while
            // a bare {"content":[...]} takes the content path.
            if (result.containsKey(DATA_JSON_FIELD)) {
                // return category level
                return fromCategoriesMap((HashMap<String, Object>) result.get(DATA_JSON_FIELD));
            } else {
                // return content level
                CMSData data = new CMSData();
                data.content = CMSContent.deserialize(response, mapper);

                if(data.content.content.isEmpty()) {
                    return null;
                }
                return data;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static CMSData fromCategoriesMap(HashMap<String, Object> map) throws IOException {
        // A fresh default ObjectMapper, not the caller's, does both the writing and the parsing
        // here.
        ObjectMapper mapper = new ObjectMapper();
        CMSData result = new CMSData();
        result.content = CMSContent.deserialize(
                mapper.writeValueAsString(map), mapper);

        if(map.containsKey(CATEGORY_JSON_FIELD)) {
            result.category = CMSCategory.deserialize(
                    mapper.writeValueAsString(map.get(CATEGORY_JSON_FIELD)), mapper);
            // Without content_ids the links keep their order from the content array.
            if(result.category.content_ids != null) {
                    result.content = sortById(
                            result.category.content_ids,
                            result.content.content);
            }
        }
        return result;
    }

    /**
     * Rebuilds the map in the order of sources, keeping only ids that have a record. Example:
     * sources [9, 4, 3] with records keyed 3 and 9 give 9 then 3; records whose id is not listed
     * are dropped.
     */
    private static CMSContent sortById(ArrayList<Integer> sources,
                                          LinkedHashMap<Integer,WithinContentLinkV1> records){
        CMSContent result  = new CMSContent();
        result.content = new LinkedHashMap<>();
        for(final int i : sources){
            if(records.containsKey(i)){
                WithinContentLinkV1 v = records.get(i);
                result.content.put(i, v);
            }
        }
        return result;
    }

    //endregion
}
