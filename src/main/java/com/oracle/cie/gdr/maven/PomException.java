package com.oracle.cie.gdr.maven;

import com.oracle.cie.gdr.utils.GdrException;

/**
 * Raised when the POMs of a home cannot be generated.
 */
public class PomException extends GdrException
{
    public PomException(String message)
    {
        super(message);
    }

    public PomException(Throwable cause)
    {
        super(cause);
    }
}
