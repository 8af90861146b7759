package com.oracle.cie.gdr.session;

import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.utils.GdrException;

import java.util.Set;

/**
 * A distribution being worked on for a home: its loaded metadata and the selection of its feature
 * sets, ordered by their dependencies.
 */
public interface DistributionSession {
  void setHome(Home home) throws GdrException;

  DistributionLoader getDistributionLoader();

  FeatureSelectionTarget getFeatureSelectionTarget();

  Set<FeatureSet> getSelectedFeatures();

  void setSelectedFeatures(Set<Reference> featureRefs) throws GdrException, DependencyException;
}
