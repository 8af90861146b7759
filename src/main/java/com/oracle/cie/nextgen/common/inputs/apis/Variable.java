package com.oracle.cie.nextgen.common.inputs.apis;

/**
 * An installer variable: a "NAME=value" argument, or one set from code.
 */
public interface Variable extends Input
{
  /**
   * @return true when the value must not be shown, e.g. a password
   */
  public boolean isSecure();

  public boolean isPublish();
}
