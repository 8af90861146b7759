/*
 * Writes reports as plain text, printing each report message or report as one line on the stream
 * given at construction and skipping nulls.
 */
package com.oracle.cie.common.util.reporting.console;

import com.oracle.cie.common.util.reporting.CommonReporter;
import com.oracle.cie.common.util.reporting.ReportLevel;
import com.oracle.cie.common.util.reporting.ReporterType;
import com.oracle.cie.common.util.reporting.ReporterTypes;
import com.oracle.cie.common.util.reporting.messages.Message;
import com.oracle.cie.common.util.reporting.messages.Report;
import com.oracle.cie.common.util.reporting.messages.ReportMessage;

import java.io.OutputStream;

public class ConsoleReporter extends CommonReporter {

    public ConsoleReporter(OutputStream out) {
        super(out);
    }

    @Override
    public ReporterType getType() {
        return ReporterTypes.console;
    }    

    @Override
    protected void writeReportMessage(ReportLevel level,
                                      ReportMessage reportMessage) {
        if ( reportMessage != null ) {
            // Types flagged as messages are cast to Message so that only their text is printed.
            // Every other type falls back to the object's own string form.
            if ( reportMessage.getType().isMessage() ) {
                _out.println(((Message) reportMessage).getMessage());
            } else {
                _out.println(reportMessage);
            }
        }
    }

    @Override
    protected void writeReport(ReportLevel level, Report report) {
        if ( report != null ) {
            _out.println(report);
        }
    }


    
}
