package com.oracle.cie.dependency.mgmt;

/**
 * Raised when a dependency file, a coordinate or a dependency model is invalid or cannot be handled.
 */
public class DependencyManagementException extends Exception
{
    public DependencyManagementException(String message)
    {
        super(message);
    }

    public DependencyManagementException(Throwable cause)
    {
        super(cause);
    }
}
