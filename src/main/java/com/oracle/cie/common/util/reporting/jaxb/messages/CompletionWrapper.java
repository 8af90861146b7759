/*
 * Gives a completion its XML form: the message text as element content and the success flag as an
 * attribute.
 */
package com.oracle.cie.common.util.reporting.jaxb.messages;

import com.oracle.cie.common.util.reporting.messages.Completion;

import javax.xml.bind.annotation.XmlAttribute;

public class CompletionWrapper extends Wrapper {
    @XmlAttribute(name = "successful")
    private boolean _successful;

    protected CompletionWrapper() {
    }

    public CompletionWrapper(Completion completion) {
        super(completion);
        _successful = completion.isSuccessful();
    }
}
