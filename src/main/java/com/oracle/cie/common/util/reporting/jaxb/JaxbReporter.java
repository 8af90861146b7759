/*
 * Marshals report messages and reports to XML with JAXB, writing each one as a fragment onto the
 * reporter's output stream. All instances share one static Marshaller, created lazily from a
 * JAXBContext for ReportWrapper on the first write and guarded by the class lock, since a JAXB
 * Marshaller is not safe for concurrent use. Each report message is wrapped in a type-specific
 * wrapper under a root element named after its type, while a report is marshalled through
 * ReportWrapper. Setup and marshalling failures are logged as warnings and the item is skipped.
 */
package com.oracle.cie.common.util.reporting.jaxb;

import com.oracle.cie.common.util.reporting.CommonReporter;
import com.oracle.cie.common.util.reporting.ReportLevel;
import com.oracle.cie.common.util.reporting.ReporterType;
import com.oracle.cie.common.util.reporting.ReporterTypes;
import com.oracle.cie.common.util.reporting.jaxb.messages.CompletionWrapper;
import com.oracle.cie.common.util.reporting.jaxb.messages.InitiationWrapper;
import com.oracle.cie.common.util.reporting.jaxb.messages.MessageWrapper;
import com.oracle.cie.common.util.reporting.jaxb.messages.ProgressWrapper;
import com.oracle.cie.common.util.reporting.jaxb.messages.ReportWrapper;
import com.oracle.cie.common.util.reporting.jaxb.messages.Wrapper;
import com.oracle.cie.common.util.reporting.messages.Completion;
import com.oracle.cie.common.util.reporting.messages.Initiation;
import com.oracle.cie.common.util.reporting.messages.Message;
import com.oracle.cie.common.util.reporting.messages.Progress;
import com.oracle.cie.common.util.reporting.messages.Report;
import com.oracle.cie.common.util.reporting.messages.ReportMessage;

import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.namespace.QName;

public class JaxbReporter extends CommonReporter {
    private static final Logger _log = Logger.getLogger(JaxbReporter.class.getName());

    /**
     * Static, so the configuration made by the first instance to write applies to every instance.
     * It stays null if context creation fails; each write then marshals nothing and retries
     * configuration on the next call.
     */
    private static Marshaller _marshaller;

    public JaxbReporter(OutputStream out) {
        super(out);
    }

    @Override
    public ReporterType getType() {
        return ReporterTypes.jaxb;
    }

    @Override
    protected void writeReportMessage(ReportLevel level, ReportMessage reportMessage) {

        if ( _marshaller == null ) {
            configureMarshaller();
        }
        if ( reportMessage != null ) {
            try {
                // The root element has an empty namespace and a local name matching the message
                // type, e.g. a progress message becomes a progress element holding a
                // ProgressWrapper.
                JAXBElement<? extends Wrapper> root;
                //wrap the message in a named root element, based upon type
                switch ( reportMessage.getType() ) {
                    case initiation: {
                        QName qName = new QName("", "initiation");
                        root = new JAXBElement<InitiationWrapper>(qName,
                                                                  InitiationWrapper.class,
                                                                  new InitiationWrapper((Initiation)reportMessage));
                        break;
                    }
                    case message: {
                        QName qName = new QName("", "message");
                        root = new JAXBElement<MessageWrapper>(qName, MessageWrapper.class,
                                                               new MessageWrapper((Message)reportMessage));
                        break;
                    }
                    case progress: {
                        QName qName = new QName("", "progress");
                        root = new JAXBElement<ProgressWrapper>(qName, ProgressWrapper.class,
                                                                new ProgressWrapper((Progress)reportMessage));
                        break;
                    }
                    case completion: {
                        QName qName = new QName("", "completion");
                        root = new JAXBElement<CompletionWrapper>(qName, CompletionWrapper.class,
                                                                  new CompletionWrapper((Completion)reportMessage));
                        break;
                    }
                    // Types outside the four handled cases are logged and dropped without writing
                    // anything.
                    default: {
                        _log.log(Level.WARNING, "Report message was an unsupported type: " + reportMessage);
                        return;
                    }
                }
                // Re-checked under the class lock because configuration may have failed.
                // Marshalling is serialized across all instances, since they share the one
                // marshaller.
                synchronized ( JaxbReporter.class ) {
                    if ( _marshaller != null ) {
                        _marshaller.marshal(root, getOut());
                    }
                }
            } catch (JAXBException e) {
                _log.log(Level.WARNING, "Failed to write report message via jaxb reporter.", e);
            }
        }

    }

    @Override
    protected void writeReport(ReportLevel level, Report report) {
        if ( _marshaller == null ) {
            configureMarshaller();
        }
        if ( report != null ) {
            try {
                synchronized ( JaxbReporter.class ) {
                    if ( _marshaller != null ) {
                        // Marshalled without a JAXBElement, so the element name comes from
                        // ReportWrapper's own JAXB mapping.
                        _marshaller.marshal(new ReportWrapper(report), getOut());
                    }
                }
            } catch (JAXBException e) {
                _log.log(Level.WARNING, "Failed to write report message via jaxb reporter.", e);
            }
        }
    }

    private synchronized void configureMarshaller() {
        synchronized ( JaxbReporter.class ) {
            if ( _marshaller == null ) {
                try {
                    JAXBContext context = JAXBContext.newInstance(ReportWrapper.class);
                    _marshaller = context.createMarshaller();
                } catch (Exception e) {
                    // Returning here skips the property setup because there is no marshaller to
                    // configure. The next write tries again.
                    _log.log(Level.WARNING, "Failed to configure jaxb marshaller.", e);
                    return;
                }
            }

            // Formatted output is enabled only if the reporter doing the configuring has it on;
            // otherwise the marshaller keeps its default. This step runs again only while no
            // marshaller exists, so later flag changes do not reach the shared marshaller.
            if ( isFormatOutput() ) {
                try {
                    _marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                } catch (PropertyException e) {
                    //do nothing
                }
            }
            // Fragment mode stops the marshaller from emitting an XML declaration on each call, so
            // successive elements can be appended to the same stream. If the property is rejected,
            // writing proceeds without it.
            try {
                //enable fragment mode
                _marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            } catch (PropertyException e) {
                //do nothing
            }
        }
    }

}
