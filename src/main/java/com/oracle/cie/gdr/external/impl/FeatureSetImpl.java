package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.FeatureSet;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A feature set as the public API shows it: its name, version, type and the components it
 * references.
 */
public class FeatureSetImpl implements FeatureSet {
  private final com.oracle.cie.gdr.dao.ftr.FeatureSet _featureSet;

  private FeatureSetImpl(com.oracle.cie.gdr.dao.ftr.FeatureSet featureSet) {
    _featureSet = featureSet;
  }

  /**
   * @param metaDataHome the metadata home the feature set was loaded from
   * @param mode what the feature set was loaded for
   */
  public static FeatureSet newInstance(com.oracle.cie.gdr.dao.ftr.FeatureSet featureSet, MetaDataHome metaDataHome,
                                       Mode mode) {
    return new FeatureSetImpl(featureSet);
  }

  public String getName() {
    return _featureSet.getName();
  }

  public String getVersion() {
    return _featureSet.getVersion();
  }

  public String getType() {
    return _featureSet.getType();
  }

  public String getSubType() {
    return _featureSet.getSubType();
  }

  public Collection<Component> getComponents() {
    return new ArrayList<Component>(_featureSet.getComponentReferences());
  }

  @Override
  public String toString() {
    return _featureSet.toString();
  }
}
