package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.gdr.utils.GdrException;

/**
 * Raised when two component archives cannot be compared.
 */
public class CarbDiffException extends GdrException
{
    public CarbDiffException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public CarbDiffException(Throwable cause)
    {
        super(cause);
    }
}
