package com.oracle.cie.common.util.reporting;

/**
 * Signals a failure of the reporting subsystem, such as a message whose
 * content cannot be escaped or un-escaped.
 */
public class ReportingException extends Exception {
    public ReportingException(String message) {
        super(message);
    }
}
