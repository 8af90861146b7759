package com.oracle.cie.common.util.reporting;

import com.oracle.cie.common.util.reporting.messages.Completion;
import com.oracle.cie.common.util.reporting.messages.Initiation;
import com.oracle.cie.common.util.reporting.messages.Message;
import com.oracle.cie.common.util.reporting.messages.MessageType;
import com.oracle.cie.common.util.reporting.messages.Progress;
import com.oracle.cie.common.util.reporting.messages.Report;

/**
 * Writes report messages and reports in one output format.
 * {@linkplain Reporting} asks {@link #isReportable(ReportLevel)} and
 * {@link #acceptMessageType(MessageType)} before it hands a message on.
 */
public interface Reporter {
    ReporterType getType();

    void report(ReportLevel level, Message message);

    void report(ReportLevel level, Initiation initiation);

    void report(ReportLevel level, Progress progress);

    void report(ReportLevel level, Completion completion);

    void report(ReportLevel level, Report report);

    boolean isReportable(ReportLevel level);

    void setReportLevel(ReportLevel reportLevel);

    boolean acceptMessageType(MessageType type);

    void setMessageTypes(MessageType ... types);

    void setMessageIndicator(String messageIndicator);

    void setFormatOutput(boolean format);
}
