package com.oracle.cie.nextgen.common.utils;

/**
 * Checked exception carrying the message that tells why a Java home was refused.
 */
public class JavaHomeException extends Exception {
  public JavaHomeException(String message) {
    super(message);
  }
}
