package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.utils.GdrException;

/**
 * Thrown when a library definition cannot be resolved or handled.
 */
public class LibraryHandlerException extends GdrException
{
    public LibraryHandlerException(String message)
    {
        super(message);
    }

    public LibraryHandlerException(Throwable cause)
    {
        super(cause);
    }
}
