/*
 * Checked exception for fatal logging failures; each constructor passes its message and cause
 * straight to Exception.
 */
package com.oracle.cie.nextgen.common.logging;

public class LoggingException extends Exception {
    public LoggingException() {
    }

    public LoggingException(Throwable throwable) {
        super(throwable);
    }

    public LoggingException(String string) {
        super(string);
    }

    public LoggingException(String string,
                            Throwable throwable) {
        super(string, throwable);
    }
}
