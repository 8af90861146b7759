package com.oracle.cie.common.util;

/**
 * Thrown when a value that must be resolved is in no object store.
 */
public class ObjectStoreValueNotFoundException extends RuntimeException
{
    public ObjectStoreValueNotFoundException(String message)
    {
        super(message);
    }
}
