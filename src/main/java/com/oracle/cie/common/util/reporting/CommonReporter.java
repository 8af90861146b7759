package com.oracle.cie.common.util.reporting;

import com.oracle.cie.common.util.reporting.messages.Completion;
import com.oracle.cie.common.util.reporting.messages.Initiation;
import com.oracle.cie.common.util.reporting.messages.Message;
import com.oracle.cie.common.util.reporting.messages.MessageType;
import com.oracle.cie.common.util.reporting.messages.Progress;
import com.oracle.cie.common.util.reporting.messages.Report;
import com.oracle.cie.common.util.reporting.messages.ReportMessage;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An abstract class implementing the skeletal elements of the {@linkplain
 * Reporter} contract.
 *
 */
public abstract class CommonReporter implements Reporter {
    private static final Logger _log =
            Logger.getLogger(CommonReporter.class.getName());
    protected PrintStream _out;
    protected String _messageIndicator;
    protected boolean _formatOutput = false;
    protected boolean _messageLoggingEnabled = true;
    protected Level _messageLoggingLevel = Level.FINE;
    protected ReportLevel _reportLevel = ReportLevel.INFO;
    /**
     * Null or empty means every message type is accepted.
     */
    protected MessageType[] _messageTypes;

    /**
     * Using the provided {@linkplain OutputStream}, instantiates the
     * appropriate character-based output stream to produce output.
     * <p>
     * @param out The output stream that will receive the reporting
     * output.
     * @throws NullPointerException If the out parameter is <code>null</code>.
     */
    public CommonReporter(OutputStream out) {
        // Null is rejected here so getOut never returns null.
        super();
        if (out == null) {
            throw new NullPointerException(
                    "The output stream provided was null.");
        };
        // An existing PrintStream is used as is. Any other stream is wrapped in a PrintStream
        // created without automatic flushing.
        _out = out instanceof PrintStream ? (PrintStream)out :
                new PrintStream(out);
    }

    /**
     * Returns the type of this reporter.
     * <p>
     * @return A non-null value.
     */
    public abstract ReporterType getType(); 

    /**
     * Writes the provided report message object to the output stream without
     * any wrapper information.
     * <p>
     * @param reportLevel The report level of the output.
     * @param message The report message to output.
     */
    protected abstract void writeReportMessage(ReportLevel reportLevel,
        ReportMessage message);
    
    /**
     * Writes the report to the output stream without any wrapper information.
     * @param reportLevel The report level of the output.
     * @param report The report to output.
     */
    protected abstract void writeReport(ReportLevel reportLevel, Report report);
    
    /**
     * Returns the character-based output stream currently receiving output from
     * the reporting subsystem.
     * <p>
     * @return A non-null instance of a <code>PrintStream</code>-based
     * output stream.
     */
    protected PrintStream getOut() {
        return _out;
    }

    /**
     * Returns the current message indicator text for the reporter or
     * <code>null</code>, if none is currently set.
     * @return A string or <code>null</code>.
     */
    public String getMessageIndicator() {
        return _messageIndicator;
    }

    /**
     * Sets the current message indicator for the reporter. This indicator
     * is written in the header before each report message.
     * <p>
     * @param messageIndicator The message indicator text or
     * <code>null</code>.
     */
    public void setMessageIndicator(String messageIndicator) {
        _messageIndicator = messageIndicator;
    }

    /**
     * Determines whether the reporter has a message indicator value
     * set or not.
     * <p>
     * @return A boolean indicating whether the reporter has a message
     * indicator or not.
     */
    public boolean hasMessageIndicator() {
        return _messageIndicator != null;
    }

    /**
     * Returns whether the output should be formatted or not.
     * <p>
     * @return A boolean value.
     */
    public boolean isFormatOutput() {
        return _formatOutput;
    }

    /**
     * Sets whether the output should be formatted or not.
     * <p>
     * @param format A boolean value.
     */
    public void setFormatOutput(boolean format) {
        _formatOutput = format;
    }

    public void setMessageLoggingEnabled(boolean enabled){
        _messageLoggingEnabled = enabled;
    }
    public boolean isMessageLoggingEnabled(){
        return _messageLoggingEnabled;
    }
    
    public Level getMessageLoggingLevel(){
        return _messageLoggingLevel;
    }
    
    public void setMessageLoggingLevel(Level level){
        // Null resets the level to FINE instead of being stored.
        _messageLoggingLevel = (level != null) ? level : Level.FINE;
    }

    /**
     * Carries out the common, high-level details of converting a report
     * message object to output and also <i>escapes</i> the contents of the
     * message, if necessary. All output for this reporter should pass
     * through this method.
     * <p>
     * @param level The report level of the output.
     * @param message The report message to output.
     * @see #escapeReportMessage(ReportMessage)
     * @see #unescapeReportMessage(ReportMessage)
     * @see #logOutput(Object)
     * @see #writeReportMessage(ReportLevel, ReportMessage)
     * @see <a href="Reporting.html#escaping">Escaping</a>
     */
    protected void outputReportMessage(ReportLevel level,
        ReportMessage message) {
        // Escaping comes first, so both the logged and the written forms are escaped. Unescaping
        // last gives the caller back its message unchanged. If the write throws, the unescape step
        // does not run and the message stays escaped.
        escapeReportMessage(message);
        logOutput(message);
        outputHeader();
        writeReportMessage(level, message);
        outputFooter();
        unescapeReportMessage(message);
    }

    /**
     * Escapes the given report message.
     * <p>
     * @param message The report message to escape.
     * @see #hasMessageIndicator()
     * @see Reporting
     */
    public void escapeReportMessage(ReportMessage message) {
        // Escape and unescape share this condition, so a message is unescaped only when it was
        // escaped, as long as the indicator is not changed between the two calls. A null message
        // is skipped.
        if (hasMessageIndicator() && message != null) {
            try {
                message.escape();
            }
            catch (ReportingException e) {
                // The failure is logged and swallowed, and output goes ahead with the content as
                // it stands.
                _log.log(Level.WARNING, "Failed to escape report message " + message, e);
            }
        };
    }

    /**
     * Un-escapes the given report message.
     * <p>
     * @param message The report message to un-escape.
     * @see #hasMessageIndicator()
     * @see Reporting
     */
    public void unescapeReportMessage(ReportMessage message) {
        if (hasMessageIndicator() && message != null) {
            try {
                message.unescape();
            }
            catch (ReportingException e) {
                _log.log(Level.WARNING, "Failed to unescape report message " + message, e);
            }
        };
    }

    /**
     * Carries out the common, high-level details of converting a report
     * object to output and also <i>escapes</i> the contents of all
     * messages in this report, if necessary. All output for this
     * reporter should pass through this method.
     * <p>
     * @param level The report level of the output.
     * @param report The report to output.
     * @see #escapeReport(Report)
     * @see #unescapeReport(Report)
     * @see #logOutput(Object)
     * @see #writeReport(ReportLevel, Report)
     * @see <a href="Reporting.html#escaping">Escaping</a>
     */
    protected void outputReport(ReportLevel level, Report report) {
        // Same order as for single messages, applied to the whole report.
        escapeReport(report);
        logOutput(report);
        outputHeader();
        writeReport(level, report);
        outputFooter();
        unescapeReport(report);
    }

    /**
     * Escapes the contents of all messages in the given report.
     * <p>
     * @param report The report to escape.
     * @see #hasMessageIndicator()
     * @see Reporting
     */
    public void escapeReport(Report report) {
        if (hasMessageIndicator() && report != null) {
            try {
                report.escape();
            }
            catch (ReportingException e) {
                _log.log(Level.WARNING, "Failed to escape report " + report, e);
            }
        };
    }

    /**
     * Un-escapes the contents of all messages in the given report.
     * <p>
     * @param report The report to un-escape.
     * @see #hasMessageIndicator()
     * @see Reporting
     */
    public void unescapeReport(Report report) {
        if (hasMessageIndicator() && report != null) {
            try {
                report.unescape();
            }
            catch (ReportingException e) {
                _log.log(Level.WARNING, "Failed to unescape report " + report, e);
            }
        };
    }

    /**
     * If message logging is enabled and loggable at the configured message
     * logging level, a log statement with the output object is written.
     * At the <code>FINEST</code> level the log event also identifies the
     * caller of this method.
     * <p>
     * @param output The output object for logging.
     * @see #isMessageLoggingEnabled()
     * @see #getMessageLoggingLevel()
     */
    protected void logOutput(Object output) {
        if (isMessageLoggingEnabled()) {
            // FINEST is the only level that also records the caller. The stack walk costs more, so
            // it only runs when the logger actually accepts FINEST.
            if (Level.FINEST.equals(getMessageLoggingLevel())) {
                if (_log.isLoggable(Level.FINEST)) {
                    /**
                     * Walk the stack to find the first caller outside the
                     * reporting package.
                     */
                    String callingClassName = "unknown";
                    String reportingPackage = Reporting.class.getPackage().getName();
                    // Frame 0 is this method, which is inside the reporting package. The first
                    // frame outside that package names the caller. The prefix test also matches
                    // subpackages such as messages. If every frame matches, the last frame is
                    // used, so "unknown" remains only for an empty stack.
                    StackTraceElement[] stack = new Throwable().getStackTrace();
                    for (int x = 0; x < stack.length; x++) {
                        if (!stack[x].getClassName().startsWith(reportingPackage) ||
                                x + 1 == stack.length) {
                            callingClassName = stack[x].getClassName();
                            break;
                        }
                    }
                    _log.finest("Reporting " + getType() + " output : " +
                            output + " : from class " + callingClassName);
                }
            }
            else {
                // Any other level logs the output without a caller lookup.
                if (_log.isLoggable(getMessageLoggingLevel())) {
                    _log.log(getMessageLoggingLevel(), "Reporting " +
                            getType() + " output : " + output);
                }
            }
        }
    }

    /**
     * Outputs the header for a report message. If a message indicator has been
     * set for this reporter type, a newline followed by the
     * <code>MESSAGE_INDICATOR_STRING</code> and the indicator text is output.
     * <p>
     * @see #hasMessageIndicator()
     * @see Reporting
     */
    protected void outputHeader() {
        if (hasMessageIndicator()) {
            // The leading newline puts the marker at the start of a line even when earlier output
            // did not end with one. The indicator text follows the marker on the same line.
            getOut().println("\n"
                + Reporting.MESSAGE_INDICATOR_STRING + getMessageIndicator());
        }
    }

    /**
     * Outputs the footer for a report message. If a message indicator has been
     * set for this reporter type, the <code>MESSAGE_INDICATOR_STRING</code> and a
     * newline are output.
     * <p>
     * @see #hasMessageIndicator()
     * @see Reporting
     */
    protected void outputFooter() {
        if (hasMessageIndicator()) {
            // The footer is the bare marker without indicator text, on its own line.
            getOut().println("\n" + Reporting.MESSAGE_INDICATOR_STRING);
        }
    }


    /**
     * Reports a message to the output stream of this reporter type.
     * <p>
     * @param level The report level of the output.
     * @param message The message to report.
     * @see #escapeReportMessage(ReportMessage)
     * @see #unescapeReportMessage(ReportMessage)
     * @see #logOutput(Object)
     * @see #writeReportMessage(ReportLevel, ReportMessage)
     * @see <a href="Reporting.html#escaping">Escaping</a>
     */
    public void report(ReportLevel level, Message message) {
        // No level or type filtering happens here. isReportable and acceptMessageType are not
        // consulted by the report methods.
        outputReportMessage(level, message);
    }

    /**
     * Reports an initiation to the output stream of this reporter type.
     * <p>
     * @param level The report level of the output.
     * @param initiation The initiation to report.
     * @see #escapeReportMessage(ReportMessage)
     * @see #unescapeReportMessage(ReportMessage)
     * @see #logOutput(Object)
     * @see #writeReportMessage(ReportLevel, ReportMessage)
     * @see <a href="Reporting.html#escaping">Escaping</a>
     */
    public void report(ReportLevel level, Initiation initiation) {
        outputReportMessage(level, initiation);
    }

    /**
     * Reports an progress to the output stream of this reporter type.
     * <p>
     * @param level The report level of the output.
     * @param progress The progress to report.
     * @see #escapeReportMessage(ReportMessage)
     * @see #unescapeReportMessage(ReportMessage)
     * @see #logOutput(Object)
     * @see #writeReportMessage(ReportLevel, ReportMessage)
     * @see <a href="Reporting.html#escaping">Escaping</a>
     */
    public void report(ReportLevel level, Progress progress) {
        outputReportMessage(level, progress);
    }

    /**
     * Reports a completion to the output stream of this reporter type.
     * <p>
     * @param level The report level of the output.
     * @param completion The completion to report.
     * @see #escapeReportMessage(ReportMessage)
     * @see #unescapeReportMessage(ReportMessage)
     * @see #logOutput(Object)
     * @see #writeReportMessage(ReportLevel, ReportMessage)
     * @see <a href="Reporting.html#escaping">Escaping</a>
     */
    public void report(ReportLevel level, Completion completion) {
        outputReportMessage(level, completion);
    }

    /**
     * Reports a report to the output stream of this reporter type.
     * <p>
     * @param level The report level of the output.
     * @param report The report to report.
     * @see #escapeReport(Report)
     * @see #unescapeReport(Report)
     * @see #logOutput(Object)
     * @see #writeReport(ReportLevel, Report)
     * @see <a href="Reporting.html#escaping">Escaping</a>
     */
    public void report(ReportLevel level, Report report) {
        outputReport(level, report);
    }
    
    /**
     * Returns the level of reporting determining those messages that should
     * or should not be generated by the reporter. The default level is
     * <code>ReportLevel.INFO</code>.
     * <p>
     * @return A report level identifier.
     */
    public ReportLevel getReportLevel() {
        return _reportLevel;
    }
    
    /**
     * Determines whether this reporter should generate a report message
     * at the given level. A level is reportable if it is at or above the
     * reporter's level; a <code>null</code> level is treated as
     * <code>ReportLevel.INFO</code>.
     * <p>
     * @param level The level of the report in question.
     * @return The boolean result of the operation.
     */
    public boolean isReportable(ReportLevel level) {
        if (level == null) {
            level = ReportLevel.INFO;
        };
        // A level is reportable when its int value is at least the reporter's. With the default
        // INFO, any level whose int is below INFO's is dropped. A null argument is judged as INFO.
        return level.getIntLevel() >= getReportLevel().getIntLevel();
    }
    
    /**
     * Sets the level of reporting determining those messages that should
     * or should not be generated by the reporter. The default level is
     * <code>ReportLevel.INFO</code>.
     * <p>
     * @param reportLevel An {@linkplain ReportLevel}-based value.
     */
    public void setReportLevel(ReportLevel reportLevel) {
        // Null resets the level to INFO, so getReportLevel never returns null and isReportable
        // cannot fail on it.
        _reportLevel = (reportLevel != null) ? reportLevel : ReportLevel.INFO;
    }

    /**
     * Determines whether this reporter should accept messages of a
     * particular message type. Messages are filtered out if they
     * are not present in the set of message types specified
     * in the {@linkplain Reporter#setMessageTypes(com.oracle.cie.common.util.reporting.messages.MessageType...)}
     * method.
     * <p>
     * @param type An {@linkplain MessageType}-based value.
     * @return A boolean value.
     */
    public boolean acceptMessageType(MessageType type) {
        // A null type, a null list or an empty list accepts everything. Otherwise the type must be
        // one of the listed ones, compared by reference.
        if ((_messageTypes != null) &&
            (type != null) &&
            (_messageTypes.length >= 1)) {
            for (MessageType messageType : _messageTypes) {
                if (messageType == type) {
                    return true;
                }
            };
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Sets the message types that will be present in the reporting output of
     * this reporter. Messages are filtered out if they are not present in the
     * set of message types specified.
     * <p>
     * @param types Variable-length {@linkplain MessageType}-based
     * values.
     */
    public void setMessageTypes(MessageType ... types) {
        // The array is stored as passed, so later changes to it by the caller change the
        // filtering. Calling with no arguments gives an empty array, which accepts all types.
        _messageTypes = types;
    }
}
