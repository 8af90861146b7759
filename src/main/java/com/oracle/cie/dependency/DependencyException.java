package com.oracle.cie.dependency;

/**
 * Raised when a selection of feature sets does not satisfy their dependencies.
 */
public class DependencyException extends Exception
{
    public DependencyException(String message)
    {
        super(message);
    }

    public DependencyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
