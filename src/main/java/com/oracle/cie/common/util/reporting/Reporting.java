package com.oracle.cie.common.util.reporting;

import com.oracle.cie.common.util.reporting.console.ConsoleReporter;
import com.oracle.cie.common.util.reporting.messages.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The entry point of reporting: hands each message to the registered
 * reporters that accept its level and type. A console reporter on
 * <code>System.out</code> is registered from the start.
 * <p>
 * <a name="escaping">Escaping</a>: a reporter with a message indicator frames
 * each item between a line of <code>MESSAGE_INDICATOR_STRING</code> plus the
 * indicator and a line of <code>MESSAGE_INDICATOR_STRING</code>, so that a
 * {@linkplain Receiver} can pick the items out of other output. The text of
 * a message is escaped while it is written so that it cannot contain the
 * marker, and un-escaped again when it is read back.
 */
public final class Reporting {
    public static final String MESSAGE_INDICATOR_STRING = "##REPORTING##";

    private static final List<Reporter> _reporters =
            new CopyOnWriteArrayList<Reporter>(new Reporter[] {new ConsoleReporter(System.out)});

    private Reporting() {
    }

    /**
     * Returns the live list of registered reporters; callers add or remove
     * reporters through it.
     */
    public static List<Reporter> getReporters() {
        return _reporters;
    }

    public static void report(String message) {
        report(new Message(message));
    }

    public static void report(Message message) {
        report(ReportLevel.INFO, message);
    }

    /**
     * Reports the message, at the given level, to every reporter for which
     * the level is reportable and the message type accepted.
     */
    public static void report(ReportLevel level, Message message) {
        for (Reporter reporter : _reporters) {
            if (reporter.isReportable(level) &&
                reporter.acceptMessageType(message.getType())) {
                reporter.report(level, message);
            }
        }
    }
}
