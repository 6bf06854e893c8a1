/*
 * Models a CMS category with its id, enabled flag, badge, platform code, titles and an ordered
 * list of content ids kept twice, as integers and as string ids. Jackson binds the annotated
 * fields, sends alt_title through setAltTitles so localizedTitle is filled at bind time, and logs
 * unknown keys. deserialize instead pulls only the two id lists out of a raw response, and both
 * addContent methods change the two lists together.
 */
package com.altalin.contentdownloadplugin.models.within.withincms.v1;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.models.within.Content;
import com.altalin.contentdownloadplugin.tasks.CMSInterface;
import com.altalin.contentdownloadplugin.utils.CategoryUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public class CMSCategory{

    //region Fields
    private static final String CONTENT_IDS_JSON_FIELD = "content_ids";

    private static final String CONTENT_STRING_IDS_JSON_FIELD = "content_str_ids";

    @JsonProperty("content_ids")
    public ArrayList<Integer> content_ids = new ArrayList<>();

    @JsonProperty("content_str_ids")
    public ArrayList<String> content_str_ids = new ArrayList<>();

    @JsonIgnore
    private HashMap<String, String> alt_title = new HashMap<>();

    @JsonProperty
    public String badge;

    @Nullable
    public String title;

    @JsonProperty
    public int id;

    @JsonProperty
    public boolean enabled;

    @JsonProperty
    public String platform_code;

    @JsonProperty
    public String localizedTitle;

    //endregion

    //region Constructors
    public CMSCategory() {
    }

    public CMSCategory(int id) {
        this.id=id;
    }
    //endregion

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        SELogUtil.logW("handleUnknown" + key);
    }

    @JsonSetter("alt_title")
    public void setAltTitles(HashMap<String, String> alt_titles) {
        this.alt_title = alt_titles;
        // Replaces the map and recomputes localizedTitle from it for the language code
        // CMSInterface reports at this moment.
        this.localizedTitle = CategoryUtil.INSTANCE.getLocalizedTitle(alt_titles, CMSInterface.GetLanguageCode());
    }

    @JsonGetter("alt_title")
    public @Nullable HashMap<String, String> getAltTitles(){
        return this.alt_title;
    }

    /**
     * Reads the response as a generic map and copies only the two id lists, so id stays 0, enabled
     * false and the titles null; a missing key leaves that list null. The casts are unchecked and
     * keep whatever list Jackson built.
     */
    public static CMSCategory deserialize(String response, ObjectMapper mapper) throws IOException {
        CMSCategory result = new CMSCategory();
        HashMap<String, Object> fullResult = mapper.readValue(response, new TypeReference<HashMap<String, Object>>(){});
        result.content_ids = (ArrayList<Integer>) fullResult.get(CONTENT_IDS_JSON_FIELD);
        result.content_str_ids = (ArrayList<String>) fullResult.get(CONTENT_STRING_IDS_JSON_FIELD);
        return result;
    }

    public void addContent(Content content){
        content_ids.add(content.getId());
        content_str_ids.add(content.getStringId());
    }

    /**
     * Moves or inserts the content at index: any existing entry is removed from both lists first,
     * and Integer.valueOf makes remove match by value rather than by position. Example: ids [5, 7,
     * 9] with addContent(0, content 9) become [9, 5, 7].
     */
    public void addContent(int index, Content content){
        content_ids.remove(Integer.valueOf(content.getId()));
        content_str_ids.remove(content.getStringId());
        content_ids.add(index, content.getId());
        content_str_ids.add(index, content.getStringId());
    }
}
