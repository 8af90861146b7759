package com.oracle.cie.gdr.external;

import java.util.Collection;

/**
 * A distribution as the public API shows it.
 */
public interface Distribution {
  String getName();

  String getVersion();

  Collection<FeatureSet> getFeatureSets();
}
