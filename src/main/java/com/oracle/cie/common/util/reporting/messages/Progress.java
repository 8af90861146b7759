/*
 * Reports an operation's progress as the inherited text plus a percent fixed at construction,
 * which the XML wrapper writes as an attribute.
 */
package com.oracle.cie.common.util.reporting.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reports how far an operation, named by its text, has come, in percent.
 */
public class Progress extends Message {
    private final int _percent;

    @JsonCreator
    public Progress(@JsonProperty("message") String message, @JsonProperty("percent") int percent) {
        super(message);
        _percent = percent;
    }

    @Override
    public MessageType getType() {
        return MessageType.progress;
    }

    public int getPercent() {
        return _percent;
    }

    @Override
    public String toString() {
        // For example, the text Copying with 40 prints as Copying (40%).
        return getMessage() + " (" + _percent + "%)";
    }
}
