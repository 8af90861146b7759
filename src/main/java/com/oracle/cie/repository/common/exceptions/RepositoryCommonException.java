package com.oracle.cie.repository.common.exceptions;

/**
 * Raised when a repository configuration is invalid or an artifact version cannot be resolved.
 */
public class RepositoryCommonException extends Exception {

    public RepositoryCommonException(String message) {
        super(message);
    }

    public RepositoryCommonException(String message, Throwable cause) {
        super(message, cause);
    }
}
