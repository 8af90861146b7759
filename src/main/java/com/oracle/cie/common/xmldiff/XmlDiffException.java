package com.oracle.cie.common.xmldiff;

/**
 * Raised when two documents cannot be diffed or a diff cannot be applied.
 */
public class XmlDiffException extends Exception
{
  public XmlDiffException(String message)
  {
    super(message);
  }
}
