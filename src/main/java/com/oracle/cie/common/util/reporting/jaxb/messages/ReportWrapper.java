/*
 * Converts a report into a tree that JAXB can bind before marshalling. The constructor walks the
 * report's messages in order and wraps each one in the wrapper class that matches its type. The
 * annotated list then lets JAXB choose each element's name from the class of its wrapper.
 */
package com.oracle.cie.common.util.reporting.jaxb.messages;

import com.oracle.cie.common.util.reporting.messages.Completion;
import com.oracle.cie.common.util.reporting.messages.Initiation;
import com.oracle.cie.common.util.reporting.messages.Message;
import com.oracle.cie.common.util.reporting.messages.Progress;
import com.oracle.cie.common.util.reporting.messages.Report;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The XML form of a report: a <code>report</code> element holding one element
 * per message, named after the message type.
 */
@XmlRootElement(name = "report")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReportWrapper {
    /**
     * The class of each entry selects its element name, so every wrapper added to this list must
     * be one of these four classes.
     */
    @XmlElements({@XmlElement(name = "initiation", type = InitiationWrapper.class),
                  @XmlElement(name = "message", type = MessageWrapper.class),
                  @XmlElement(name = "progress", type = ProgressWrapper.class),
                  @XmlElement(name = "completion", type = CompletionWrapper.class)})
    private List<Wrapper> _messages = new ArrayList<Wrapper>();

    /**
     * Used by JAXB, which needs a no-argument constructor.
     */
    protected ReportWrapper() {
    }

    public ReportWrapper(Report report) {
        for (Message message : report.getMessages()) {
            // The casts rely on Initiation, Progress and Completion returning these constants from
            // getType; the default branch covers the message type and writes only the text.
            switch (message.getType()) {
                case initiation:
                    _messages.add(new InitiationWrapper((Initiation)message));
                    break;
                case progress:
                    _messages.add(new ProgressWrapper((Progress)message));
                    break;
                case completion:
                    _messages.add(new CompletionWrapper((Completion)message));
                    break;
                default:
                    _messages.add(new MessageWrapper(message));
            }
        }
    }
}
