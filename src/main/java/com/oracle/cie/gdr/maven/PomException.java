package com.oracle.cie.gdr.maven;

import com.oracle.cie.gdr.utils.GdrException;

/**
 * A failure while generating the POMs of installed components and feature sets.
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
