package com.altalin.contentdownloadplugin.models.within;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The config.json of the WITHIN folder: the url of a newer configuration, the look of the
 * screens, and the content ids to offer, each with its own settings. JSON:
 * {"update_url": "...", "ui_config": {"bg_img_url": "..."}, "content": {"id": {...}, ...}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Configuration {

    @JsonProperty("update_url")
    private String updateUrl;

    @JsonProperty("ui_config")
    private UiConfig uiConfig;

    @JsonProperty("content")
    private LinkedHashMap<Integer, Map<String, Object>> contentConfigs = new LinkedHashMap<>();

    public String getUpdateUrl() {
        return updateUrl;
    }

    public UiConfig getUiConfig() {
        return uiConfig;
    }

    public Map<Integer, Map<String, Object>> getAllContentConfigs() {
        return contentConfigs;
    }

    public Map<String, Object> getContentConfig(int id) {
        return contentConfigs.get(id);
    }

    public String serialize() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return "";
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class UiConfig {
        @JsonProperty("bg_img_url")
        private String bgImgUrl;

        public String getBgImgUrl() {
            return bgImgUrl;
        }
    }
}
