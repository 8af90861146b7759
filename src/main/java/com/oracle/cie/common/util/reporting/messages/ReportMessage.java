package com.oracle.cie.common.util.reporting.messages;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.oracle.cie.common.util.reporting.ReportingException;

/**
 * A unit of reporting output. Its type is written with it, so that a
 * receiver reads it back into the same class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
              property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = Message.class, name = "message"),
               @JsonSubTypes.Type(value = Initiation.class, name = "initiation"),
               @JsonSubTypes.Type(value = Progress.class, name = "progress"),
               @JsonSubTypes.Type(value = Completion.class, name = "completion")})
public abstract class ReportMessage {

    public abstract MessageType getType();

    /**
     * Escapes the text of this message so that it holds no message
     * indicator marker.
     */
    public abstract void escape() throws ReportingException;

    /**
     * Reverses {@link #escape()}.
     */
    public abstract void unescape() throws ReportingException;
}
