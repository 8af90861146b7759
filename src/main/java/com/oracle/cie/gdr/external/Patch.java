package com.oracle.cie.gdr.external;

/**
 * A patch applied to a home.
 */
public interface Patch {
  String getPatchId();

  String getUniquePatchId();
}
