package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.gdr.utils.GdrException;

/**
 * A failure while computing the delta between two component archives.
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
