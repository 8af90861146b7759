/*
 * Serializes each report message and report through a Jackson ObjectWriter onto the reporter's
 * output stream. The writer is built lazily on the first write, with indentation when formatted
 * output is on, and is then cached. Changing the format flag discards the writer so the next write
 * rebuilds it. Setup and serialization failures are logged as warnings, and the item is dropped
 * rather than thrown.
 */
package com.oracle.cie.common.util.reporting.jackson;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.oracle.cie.common.util.reporting.CommonReporter;
import com.oracle.cie.common.util.reporting.ReportLevel;
import com.oracle.cie.common.util.reporting.ReporterType;
import com.oracle.cie.common.util.reporting.ReporterTypes;
import com.oracle.cie.common.util.reporting.messages.Report;
import com.oracle.cie.common.util.reporting.messages.ReportMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JacksonReporter extends CommonReporter {

    private static final Logger _log = Logger.getLogger(JacksonReporter.class.getName());

    /**
     * Null until the first write or after a format change. Guarded by the instance lock that
     * writeObject, configureGenerator and setFormatOutput all hold.
     */
    private ObjectWriter _objectWriter;

    public JacksonReporter(OutputStream outputStream) {
        super(outputStream);
    }

    @Override
    public ReporterType getType() {
        return ReporterTypes.jackson;
    }

    
    protected synchronized void writeObject(Object object) {
        if (_objectWriter == null) {
            try {
                configureGenerator();
            } catch (IOException e) {
                _log.log(Level.WARNING, "Failed to configure jackson generator.", e);
            }
        }
        // Re-checked because configuration may have failed and left the writer null, in which case
        // the object is skipped after the warning above.
        if (_objectWriter != null) {
            try {
                _objectWriter.writeValue(getOut(), object);
            } catch (IOException e) {
                _log.log(Level.WARNING, "Failed to write report message via jackson reporter.", e);
            }
        }
    }

    @Override
    protected void writeReportMessage(ReportLevel level,
                                      ReportMessage reportMessage) {
        writeObject(reportMessage);    
    }

    @Override
    protected void writeReport(ReportLevel level, Report report) {
        writeObject(report);    
    }

    private synchronized void configureGenerator() throws IOException {
        if (_objectWriter == null) {
            if (isFormatOutput()) {
                _objectWriter = ObjectMapperFactory.getObjectMapper().writer(SerializationFeature.INDENT_OUTPUT);
            } else {
                _objectWriter = ObjectMapperFactory.getObjectMapper().writer();
            }
        }
    }

    @Override 
    public synchronized void setFormatOutput(boolean formatOutput) {
        // The XOR is true only when the flag actually changes, e.g. old false and new true. The
        // check must run before super.setFormatOutput so that isFormatOutput still returns the old
        // value.
        if (_objectWriter != null && isFormatOutput() ^ formatOutput) {
            _objectWriter = null;
        }
        super.setFormatOutput(formatOutput);
    }

}
