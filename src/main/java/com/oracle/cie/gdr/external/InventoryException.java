package com.oracle.cie.gdr.external;

/**
 * Raised when the inventory of a home cannot be read.
 */
public class InventoryException extends Exception {
  public InventoryException(String message) {
    super(message);
  }

  public InventoryException(String message, Throwable cause) {
    super(message, cause);
  }
}
