package com.oracle.cie.rest;

/**
 * Raised when a repository request fails; the error type tells a missing resource or a checksum
 * mismatch from other failures, which have none.
 */
public class RestException extends Exception {

    public enum ErrorType {
        MISSING_RESOURCE,
        CHECKSUM_MISMATCH
    }

    private final ErrorType _errorType;

    public RestException(String message, Throwable cause) {
        super(message, cause);
        _errorType = null;
    }

    public RestException(ErrorType errorType, String message) {
        super(message);
        _errorType = errorType;
    }

    public ErrorType getErrorType() {
        return _errorType;
    }
}
