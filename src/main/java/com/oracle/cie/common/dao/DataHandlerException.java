package com.oracle.cie.common.dao;

/**
 * Raised when an XML document cannot be read, written or bound by the data handler layer.
 */
public class DataHandlerException extends Exception
{
  public DataHandlerException(String message)
  {
    super(message);
  }

  public DataHandlerException(Throwable cause)
  {
    super(cause);
  }

  public DataHandlerException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
