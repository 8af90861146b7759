package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.utils.GdrException;

/**
 * Thrown when libraries cannot be generated or regenerated.
 */
public class LibraryException extends GdrException
{
    public LibraryException(String message)
    {
        super(message);
    }

    public LibraryException(Throwable cause)
    {
        super(cause);
    }
}
