package com.oracle.cie.common.util.reporting.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reports the start of an operation, named by its text.
 */
public class Initiation extends Message {

    @JsonCreator
    public Initiation(@JsonProperty("message") String message) {
        super(message);
    }

    @Override
    public MessageType getType() {
        return MessageType.initiation;
    }
}
