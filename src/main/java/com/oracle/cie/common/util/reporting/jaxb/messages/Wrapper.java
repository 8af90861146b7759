package com.oracle.cie.common.util.reporting.jaxb.messages;

import com.oracle.cie.common.util.reporting.messages.Message;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * The XML form of a report message: an element whose content is the
 * message text.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Wrapper {
    @XmlValue
    private String _message;

    protected Wrapper() {
    }

    protected Wrapper(Message message) {
        _message = message.getMessage();
    }
}
