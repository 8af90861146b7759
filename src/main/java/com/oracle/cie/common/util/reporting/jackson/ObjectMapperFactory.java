package com.oracle.cie.common.util.reporting.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Supplies the object mapper shared by the JSON reporter and receiver.
 */
public final class ObjectMapperFactory {
    /**
     * The reporter's stream stays open after each message is written.
     */
    private static final ObjectMapper _objectMapper =
            new ObjectMapper().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);

    private ObjectMapperFactory() {
    }

    public static ObjectMapper getObjectMapper() {
        return _objectMapper;
    }
}
