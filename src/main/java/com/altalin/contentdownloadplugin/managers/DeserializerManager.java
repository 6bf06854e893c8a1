package com.altalin.contentdownloadplugin.managers;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Shared Jackson mappers: DEFAULT for CMS responses, AUDIO_ARRAY for audio track lists.
 */
public enum DeserializerManager {
    DEFAULT,
    AUDIO_ARRAY;

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public ObjectMapper getMapper() {
        return mapper;
    }
}
