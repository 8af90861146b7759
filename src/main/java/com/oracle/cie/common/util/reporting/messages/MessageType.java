package com.oracle.cie.common.util.reporting.messages;

/**
 * The kinds of report messages.
 */
public enum MessageType {
    initiation,
    message,
    progress,
    completion;

    /**
     * Returns whether this is the type of a plain {@linkplain Message}.
     */
    public boolean isMessage() {
        return this == message;
    }
}
