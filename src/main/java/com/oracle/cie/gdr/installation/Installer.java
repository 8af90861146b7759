package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * An installation into a home, as the steps that generate libraries and POMs see it.
 */
public interface Installer {
  Home getHome();

  File getHomeDir();

  /**
   * @return All feature sets of the distribution.
   */
  Set<FeatureSet> getFeatureSets();

  Set<FeatureSet> getSelectedFeatures();

  /**
   * @return The components installed.
   */
  Set<Component> getComponents();

  Set<Component> getComponents(FeatureSet feature);

  /**
   * @return The libraries of each feature set installed.
   */
  Map<FeatureSet, LibraryTargetHolder> getLibraryTargets() throws GdrException, DataHandlerException,
    DependencyException, IOException;

  /**
   * Records files made during the installation of a component (or of a feature set, when
   * isFeature is set), so that deinstalling it removes them too.
   */
  void addExtraFilesToDeInstallInfo(String name, String version, Collection<File> files, boolean isFeature)
    throws GdrException;
}
