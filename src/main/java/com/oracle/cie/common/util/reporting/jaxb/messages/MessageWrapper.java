/*
 * Gives a plain message its XML form: only the text, as element content.
 */
package com.oracle.cie.common.util.reporting.jaxb.messages;

import com.oracle.cie.common.util.reporting.messages.Message;

public class MessageWrapper extends Wrapper {
    protected MessageWrapper() {
    }

    public MessageWrapper(Message message) {
        super(message);
    }
}
