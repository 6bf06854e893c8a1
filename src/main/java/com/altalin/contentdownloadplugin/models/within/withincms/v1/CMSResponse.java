/*
 * Holds the wrapper of a CMS web reply: status code, success flag, error text and the payload.
 * deserialize reads it field by field through the DEFAULT mapper, so the payload stays raw JSON
 * text for a separate parse.
 */
package com.altalin.contentdownloadplugin.models.within.withincms.v1;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.altalin.SELogUtil;
import com.altalin.contentdownloadplugin.managers.DeserializerManager;

import java.io.IOException;

/*
 * CMS data that is used solely in deserialization of CMS data response
 */

public class CMSResponse {

    //region Fields
    @JsonProperty
    public String data;
    @JsonProperty
    public int status_code;
    @JsonProperty
    public boolean success;
    @JsonProperty
    public String error;
    @JsonProperty
    public String message;
    @JsonProperty
    public String url;

    //endregion

    //region Constructor
    public CMSResponse(){}

    public CMSResponse(String error, String data, int status, boolean success){
        this.error = error;
        this.data = data;
        this.status_code = status;
        this.success = success;
    }
    //endregion

    //region Public Methods

    // Specific deserializer since the web response wraps the actual payload
    public static CMSResponse deserialize(String response) throws IOException {

        JsonNode jsonNode = DeserializerManager.DEFAULT.getMapper().readTree(response);
        CMSResponse result = new CMSResponse();
        // status_code, success and data must be present: JsonNode.get returns null for a missing
        // key, and the call on that null throws NullPointerException.
        result.status_code =  jsonNode.get("status_code").asInt();
        result.success =  jsonNode.get("success").asBoolean();
        // toString keeps the node as JSON text, so an object payload stays an object string and a
        // string payload keeps its quotes.
        result.data =  jsonNode.get("data").toString();
        if (jsonNode.hasNonNull("error")) {
            result.error = jsonNode.get("error").asText();
        }
        if (jsonNode.hasNonNull("message")) {
            // message is also stored in error and, being read second, wins when both are present.
            result.error = jsonNode.get("message").asText();
        }
        return  result;
    }

    //endregion

    @JsonAnySetter
    public void handleUnknown(String key, Object value) {
        SELogUtil.logW("handleUnknown" + key);
    }
}
