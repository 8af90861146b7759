package com.oracle.cie.gdr.external.builder;

/**
 * Raised when metadata cannot be built or saved.
 */
public class BuilderException extends Exception {

    public BuilderException(String message) {
        super(message);
    }

    public BuilderException(Throwable cause) {
        super(cause);
    }

    public BuilderException(String message, Throwable cause) {
        super(message, cause);
    }
}
