package com.oracle.cie.gdr.external;

import java.util.Collection;

/**
 * A feature set as the public API shows it.
 */
public interface FeatureSet {
  String getName();

  String getVersion();

  String getType();

  String getSubType();

  Collection<Component> getComponents();
}
