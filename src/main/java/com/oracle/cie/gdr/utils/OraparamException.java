package com.oracle.cie.gdr.utils;

/**
 * Raised when installer settings (a distribution-info or component-info document) are missing or
 * invalid.
 */
public class OraparamException extends GdrException
{
  public OraparamException(String message)
  {
    super(message);
  }

  public OraparamException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
