/*
 * Marks the end of an operation together with its outcome; the text lives in the inherited field,
 * and the success flag is fixed at construction.
 */
package com.oracle.cie.common.util.reporting.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reports the end of an operation, named by its text, and whether it succeeded.
 */
public class Completion extends Message {
    private final boolean _successful;

    @JsonCreator
    public Completion(@JsonProperty("message") String message,
                      @JsonProperty("successful") boolean successful) {
        super(message);
        _successful = successful;
    }

    @Override
    public MessageType getType() {
        return MessageType.completion;
    }

    public boolean isSuccessful() {
        return _successful;
    }

    @Override
    public String toString() {
        // For example, the text Install with successful false prints as Install (failed).
        return getMessage() + (_successful ? " (completed)" : " (failed)");
    }
}
