package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.ftr.FeatureSetDependency;
import com.oracle.cie.gdr.dao.nfo.ExternalFeatureReference;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerInfo;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.inventory.InventoryUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An installation into a home in preparation: where its metadata comes from (a ship home or a
 * metadata home), the home, the services for the platforms and locales installed (with ORACLE_HOME
 * set to the home), the installer info holding the packaging states of the components, and the
 * installation states of what the home already holds. Subclasses load and select what is installed.
 */
public abstract class InstallationSession {

  private static final Logger _log = Logger.getLogger(InstallationSession.class.getName());

  public static final String ORACLE_HOME = "ORACLE_HOME";

  private final File _shipHomeDir;
  private final MetaDataHome _metaDataHome;
  private final File _homeDir;
  private final ServiceHolder _serviceHolder;
  protected Home _home;
  private InstallerInfo _installerInfo;
  private InstallType _installType;

  /**
   * @param shipHomeDir the directory holding the disks of a ship home (Disk1/stage, ...)
   */
  public InstallationSession(File shipHomeDir, File homeDir, Set<Integer> platforms, Set<Integer> locales)
    throws GdrException, DependencyException, IOException, DataHandlerException {
    this(shipHomeDir, ComponentHelper.getInstance().findMetaDataHome(shipHomeDir), homeDir, platforms, locales);
  }

  public InstallationSession(MetaDataHome metaDataHome, File homeDir, Set<Integer> platforms, Set<Integer> locales)
    throws GdrException, DependencyException, IOException, DataHandlerException {
    this(metaDataHome.getSrchome(), metaDataHome, homeDir, platforms, locales);
  }

  private InstallationSession(File shipHomeDir, MetaDataHome metaDataHome, File homeDir, Set<Integer> platforms,
                              Set<Integer> locales) throws GdrException, IOException, DataHandlerException {
    if (homeDir == null) {
      throw new GdrException("No home directory was given for the installation.");
    }
    _shipHomeDir = shipHomeDir;
    _metaDataHome = metaDataHome;
    _homeDir = homeDir.getAbsoluteFile();
    Map<String, String> variables = new HashMap<String, String>();
    variables.put(ORACLE_HOME, _homeDir.getPath());
    _serviceHolder = new ServiceHolder(platforms, locales, variables);
    // A home that holds no inventory yet has nothing installed.
    if (new File(_homeDir, InventoryUtils.INVENTORY_DIR).isDirectory()) {
      _home = Home.getHome(_homeDir);
    }
  }

  public abstract DistributionLoader getDistributionLoader();

  public abstract ComponentLoader getComponentLoader();

  public abstract DirectoryMap getDirectoryMap();

  public abstract FeatureSelectionTarget getFeatureSelectionTarget();

  /**
   * @return the selected feature sets, with the feature sets they depend on.
   */
  public abstract Set<FeatureSet> getSelectedFeatures();

  public File getShipHomeDir() {
    return _shipHomeDir;
  }

  public MetaDataHome getMetaDataHome() {
    return _metaDataHome;
  }

  public File getHomeDir() {
    return _homeDir;
  }

  /**
   * @return the home, null while it holds no inventory.
   */
  public Home getHome() {
    return _home;
  }

  public void setHome(Home home) throws GdrException {
    _home = home;
  }

  public ServiceHolder getServiceHolder() {
    return _serviceHolder;
  }

  public InstallerInfo getInstallerInfo() {
    return _installerInfo;
  }

  public void setInstallerInfo(InstallerInfo installerInfo) {
    _installerInfo = installerInfo;
  }

  /**
   * @return the installer info of the distribution installed, null if there is none.
   */
  public InstallerDistributionInfo getInstallerDistributionInfo() {
    if (_installerInfo == null) {
      return null;
    }
    Distribution distribution = getDistributionLoader().getDistribution();
    return InstallerInfoHelper.getInstance().getInstallerDistributionInfo(_installerInfo, distribution.getName(),
                                                                          distribution.getVersion());
  }

  public InstallType getInstallType() {
    return _installType;
  }

  public void setInstallType(InstallType installType) throws DependencyException, GdrException {
    _installType = installType;
  }

  /**
   * Prepares the home to be installed into: it gets an inventory directory when it has none.
   *
   * @throws GdrException if the home is a file or its inventory directory cannot be created.
   */
  public void validateInstallation() throws DependencyException, GdrException {
    if (_homeDir.exists() && !_homeDir.isDirectory()) {
      throw new GdrException("The home " + _homeDir + " is not a directory.");
    }
    File inventoryDir = new File(_homeDir, InventoryUtils.INVENTORY_DIR);
    if (!inventoryDir.isDirectory() && !inventoryDir.mkdirs()) {
      throw new GdrException("Unable to create the inventory directory " + inventoryDir);
    }
  }

  /**
   * Sets whether the components, their targets (for a replicable component) and the feature sets
   * are installed in the home: a component when the home's registry holds it, a target when the
   * home counts a reference to it, a feature set when all its components that are not optional
   * are.
   */
  protected void setInstallationStates(Distribution distribution, Map<FeatureSet, Collection<Component>> componentsMap) {
    if (_log.isLoggable(Level.FINER)) {
      _log.finer("Setting the installation states of " + distribution + " from the home " + _homeDir);
    }
    for (Map.Entry<FeatureSet, Collection<Component>> entry : componentsMap.entrySet()) {
      Home.setInstallationStates(entry.getKey(), _home != null ? _home.getRegistry() : null);
      for (Component component : entry.getValue()) {
        if (component.isReplicable() && component.getComponentReference() != null) {
          for (ComponentTarget target : component.getComponentTargets()) {
            boolean targetInstalled = _home != null && ComponentHelper.getInstance().isComponentTargetInstalled(_home, target);
            component.getComponentReference().setComponentTargetStatus(target.getReferenceQualifier(),
              targetInstalled ? Status.installed : Status.notinstalled);
          }
        }
      }
    }
  }

  /**
   * @return for each feature set the distribution takes from other distributions, the installed
   * distributions of the home that hold it.
   */
  public Map<ExternalFeatureReference, List<Reference>> getExternalDistributions() {
    Map<ExternalFeatureReference, List<Reference>> externalDistributions =
      new LinkedHashMap<ExternalFeatureReference, List<Reference>>();
    Collection<DistributionTarget> installed =
      _home != null ? _home.getInstalledDistributions() : Collections.<DistributionTarget>emptyList();
    for (FeatureSetReference ref : getDistributionLoader().getDistributionTarget().getExternalFeatureRefs()) {
      ExternalFeatureReference external = new ExternalFeatureReference(InstallerInfoHelper.getInstance().create("feature-set"));
      external.setName(ref.getName());
      external.setVersion(ref.getVersion());
      List<Reference> distributions = new ArrayList<Reference>();
      for (DistributionTarget target : installed) {
        if (target.getFeatureSet(ref.getName(), ref.getVersion()) != null) {
          distributions.add(new Reference(target.getDistributionName(), target.getDistributionVersion()));
        }
      }
      externalDistributions.put(external, distributions);
    }
    return externalDistributions;
  }

  public boolean hasFeatureSetDependencies() {
    return !getFeatureSetDependencies().isEmpty();
  }

  /**
   * @return the dependencies attached to feature sets of the distribution in place of their own.
   */
  public Collection<FeatureSetDependency> getFeatureSetDependencies() {
    List<FeatureSetDependency> dependencies = new ArrayList<FeatureSetDependency>();
    for (FeatureSet featureSet : getDistributionLoader().getFeatureSets()) {
      if (featureSet.hasFeatureDependency()) {
        dependencies.add(featureSet.getFeatureSetDependency());
      }
    }
    return dependencies;
  }
}
