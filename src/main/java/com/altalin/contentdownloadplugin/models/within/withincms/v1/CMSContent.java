/*
 * Parses the content array of a CMS response into an insertion-ordered map of video links keyed by
 * link id. Each element is written back to JSON text and handed to
 * WithinContentLinkV1.Deserialize, and links of any type other than video are dropped. Failures
 * are logged through ErrorCodeManager instead of thrown, so callers get a result object, possibly
 * empty.
 */
package com.altalin.contentdownloadplugin.models.within.withincms.v1;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCodeManager;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorCode_Plugins;
import com.altalin.errorcodemanager.ErrorCodePlugin.ErrorSeverity;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Objects;

public class CMSContent{

    //region Fields

    @JsonProperty("content")
    public LinkedHashMap<Integer, WithinContentLinkV1> content;

    private static final String CONTENT_LINK_JSON_FIELD = "content";
    //endregion

    //region Constructors
    public CMSContent() {
        content = new LinkedHashMap<>();
    }
    //endregion

    //region Public Methods
    public static CMSContent deserialize(String response, ObjectMapper mapper, String contentIDJson) {
        if (mapper == null) {
            mapper = new ObjectMapper();
        }
        CMSContent result = new CMSContent();
        result.content = new LinkedHashMap<>();
        try {
            JsonNode node = mapper.readTree(response);
            JsonNode content = node.get(CONTENT_LINK_JSON_FIELD);
            // A response without a content field yields an empty map rather than an error.
            if(content != null) {
                for (JsonNode jsonNode : content) {
                    // The per-element catch logs ERROR_CODE_29 and moves on, so one bad entry does
                    // not drop the rest; if the response itself cannot be parsed, ERROR_CODE_31 is
                    // logged and the map stays empty.
                    try {
                        WithinContentLinkV1 link =  WithinContentLinkV1.Deserialize(jsonNode.toString(), mapper, contentIDJson);
                        if(Objects.equals(link.getType(), "video")) {
                            // A repeated id replaces the earlier link but keeps the first one's
                            // position.
                            result.content.put(link.getId(),link);
                        }
                    } catch (Exception e) {
                        ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_29, e, ErrorSeverity.SEVERE);
                    }
                }
            }
        } catch (IOException e) {
            ErrorCodeManager.logError(ErrorCode_Plugins.ERROR_CODE_31, e, ErrorSeverity.SEVERE);
        }
        return result;
    }

    public static CMSContent deserialize(String response, ObjectMapper mapper) {
        return deserialize(response,  mapper, null);
    }

    //endregion
}
