package com.oracle.cie.gdr.external;

import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.utils.GdrException;

import java.util.Set;

/**
 * An installation in preparation, as an installer drives it: install types, the selected feature
 * sets, the directory map and the final validation.
 */
public interface InstallerSession {
  Set<InstallType> getInstallTypes();

  InstallType getDefaultInstallType();

  void setInstallType(InstallType installType) throws DependencyException, GdrException;

  Set<FeatureSet> getCurrentlySelectedFeatures();

  void setAuxiliaryDirectoryMap(String name) throws GdrException;

  void validateInstallation() throws DependencyException, GdrException;
}
