package com.oracle.cie.gdr.external;

/**
 * A component as the public API shows it.
 */
public interface Component {
  String getName();

  String getVersion();
}
