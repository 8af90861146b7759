package com.oracle.cie.gdr.utils;

/**
 * Base of the checked exceptions of the metadata tools.
 */
public class GdrException extends Exception
{
  public GdrException(String message)
  {
    super(message);
  }

  public GdrException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public GdrException(Throwable cause)
  {
    super(cause);
  }
}
