/*
 * Installs a distribution through a DistributionInstallationSession. The constructor passes the
 * session and variable map to CommonInstaller, keeps the session, and validates it straight away,
 * so construction fails with an exception if the session is not ready to install. Feature sets,
 * the distribution, selections and component maps are read live from the session's distribution
 * and component loaders rather than cached here. saveHomeMetadata writes the distribution, the
 * feature sets and the oraparam ini profile under one target directory.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.nfo.ExternalFeatureReference;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.GdrHelper;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.ini.DefaultOraparamIni;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class DistributionInstaller extends CommonInstaller {

  private static final Logger _log =  Logger.getLogger(DistributionInstaller.class.getName());

  /**
   * The same object given to the superclass constructor, kept with its concrete type so the
   * distribution and component loaders can be reached.
   */
  private DistributionInstallationSession _distributionInstallationSession;

  /**
   * Creates an installer for the given installer session and validates the session.
   * @param installerSession an installer session
   * @param variableMap a variable map that should contain all the variables that
   * were provided to the installation UI
   * @throws GdrException
   * @throws IOException
   * @throws DataHandlerException
   * @throws DependencyException
   */
  public DistributionInstaller(final DistributionInstallationSession installerSession,
                               final Map<String, String> variableMap) throws GdrException,
                                                   IOException,
                                                   DataHandlerException,
                                                   DependencyException {
    super(installerSession, variableMap);
    _distributionInstallationSession = installerSession;
    // Runs after the field is set; validation may refresh the Home registry and reload
    // installation states, and any DependencyException or GdrException it throws aborts
    // construction.
    _distributionInstallationSession.validateInstallation();
  }

  public DistributionInstallationSession getDistributionInstallationSession() {
    return _distributionInstallationSession;
  }

  public DistributionLoader getDistributionLoader() {
    return getDistributionInstallationSession().getDistributionLoader();
  }

  public ComponentLoader getComponentLoader() {
    return getDistributionInstallationSession().getComponentLoader();
  }

  public FeatureSelectionTarget getFeatureSelectionTarget() {
    return getDistributionInstallationSession().getFeatureSelectionTarget();
  }

  @Override
  public Set<FeatureSet> getFeatureSets() {
    // Every feature set the distribution loader knows, selected or not; getSelectedFeatures gives
    // only the chosen ones.
    return getDistributionLoader().getFeatureSets();
  }

  @Override
  public Distribution getDistribution() {
    return getDistributionLoader().getDistribution();
  }

  public Set<FeatureSet> getInstalledFeatureSets() {
    // Built by filtering all feature sets on their status; a HashSet, so callers get no defined
    // order.
    final Set<FeatureSet> installedFeatures = new HashSet<FeatureSet>();
    final Set<FeatureSet> allFeatures = getFeatureSets();
    for (final FeatureSet feature : allFeatures) {
      if (feature.getStatus().isInstalled()) {
        installedFeatures.add(feature);
      }
    }
    return installedFeatures;
  }

  @Override
  public Map<ExternalFeatureReference, List<Reference>> getExternalDistributions() {
    return getInstallationSession().getExternalDistributions();
  }

  @Override
  public Set<FeatureSet> getSelectedFeatures() {
    // The session sorts the selection by disk order using the component map, so this order differs
    // from getFeatureSets.
    return getDistributionInstallationSession().getSelectedFeatures();
  }

  @Override
  public Map<FeatureSet, Collection<Component>> getComponentsMap() {
    return getComponentLoader().getComponentsMap();
  }

  @Override
  public void saveHomeMetadata(File dir) throws GdrException, DataHandlerException, IOException {
    // mkdirs is tried only when the path is missing; a path that exists as a plain file passes
    // this check and is rejected by the next one.
    if (!dir.exists() && !dir.mkdirs()) {
      final GdrException ex =
        new GdrException("Directory specified did not exist and could not be created: " + dir);
      _log.throwing(DistributionInstaller.class.getName(), "saveHomeMetadata", ex);
      throw ex;
    }
    if (!dir.isDirectory()) {
      final GdrException ex = new GdrException("Directory specified was not a directory: " + dir);
      _log.throwing(DistributionInstaller.class.getName(), "saveHomeMetadata", ex);
      throw ex;
    }
    File distributionDir = new File(dir, "distributions");
    // Feature sets must be saved before expansion, because expandFeatureDependencies rewrites the
    // persisted feature set XMLs under dir to describe the effective final set.
    getDistributionLoader().saveDistribution(distributionDir);
    File featuresDir = new File(dir, "featuresets");
    getDistributionLoader().getFeatureLoader().saveFeatures(featuresDir);
    if (getInstallationSession().hasFeatureSetDependencies()) {
      // If there are any feature set dependencies in effect - we need to expand the
      // feature set XMLs being persisted here to describe the effective final set.
      FeatureSetHelper.getInstance().expandFeatureDependencies(dir,
                                                               getInstallationSession().getFeatureSetDependencies());
    }
    saveOraparamIni(dir);
  }

  /**
   * Applies the same create-then-check-directory rules to the "inis" subdirectory of dir.
   */
  private void saveOraparamIni(File dir) throws GdrException, IOException {
    final File iniDir = new File(dir, "inis");
    if (!iniDir.exists() && !iniDir.mkdirs()) {
      final GdrException ex =
        new GdrException("Directory specified did not exist and could not be created: " + iniDir);
      _log.throwing(DistributionInstaller.class.getName(), "saveOraparamIni", ex);
      throw ex;
    }
    if (!iniDir.isDirectory()) {
      final GdrException ex = new GdrException("Directory specified was not a directory: " + iniDir);
      _log.throwing(DistributionInstaller.class.getName(), "saveOraparamIni", ex);
      throw ex;
    }
    final Distribution distribution = getDistribution();
    // The file name is the distribution name and version as formatted by GdrHelper, plus ".ini",
    // so each distribution gets its own profile file.
    final String iniName =
      GdrHelper.getFormattedNameVersion(distribution.getName(),
                                        distribution.getVersion()) + ".ini";
    // Saves the current DefaultOraparamIni profile, the same profile the session reads its
    // NETWORK_INSTALL setting from.
    DefaultOraparamIni.save(new File(iniDir, iniName));
  }
}
