package com.oracle.cie.remote;

/**
 * Failure of an operation on a remote host
 */
public class RemoteConnectionException
    extends Exception
{
  private static final long serialVersionUID = 1L;

  public RemoteConnectionException(String message)
  {
    super(message);
  }

  public RemoteConnectionException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
