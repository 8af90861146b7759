package com.oracle.cie.common.util.reporting;

import com.oracle.cie.common.util.reporting.messages.Message;

/**
 * Receives the messages a {@linkplain Receiver} reads; subclasses override
 * what they handle.
 */
public class RecipientAdapter {
    /**
     * Called on the receiver thread for each message read, initiations,
     * progress and completions included.
     */
    public void received(Message message) {
    }
}
