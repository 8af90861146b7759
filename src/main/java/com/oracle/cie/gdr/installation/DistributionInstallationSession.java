package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.AuxiliaryDirectoryMap;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.nfo.InstallerComponentInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerInfo;
import com.oracle.cie.gdr.dao.pai.PatchAttachmentInfo;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.external.InstallType;
import com.oracle.cie.gdr.external.InstallerSession;
import com.oracle.cie.gdr.external.impl.FeatureSetImpl;
import com.oracle.cie.gdr.external.impl.InstallTypeImpl;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;
import com.oracle.cie.gdr.helpers.LabelMapHelper;
import com.oracle.cie.gdr.helpers.PatchAttachmentInfoHelper;
import com.oracle.cie.gdr.session.DistributionSession;
import com.oracle.cie.gdr.session.DistributionSessionImpl;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.ini.DefaultOraparamIni;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Installation session for a whole distribution. Distribution-level state is delegated to a
 * DistributionSessionImpl in INSTALL mode. This class keeps its own component loader and rebuilds
 * it whenever the active directory map changes.
 */
public class DistributionInstallationSession extends InstallationSession
  implements InstallerSession, DistributionSession {

  private static final Logger _log =  Logger.getLogger(DistributionInstallationSession.class.getName());

  protected DistributionSessionImpl _distributionSession;
  private ComponentLoader _componentLoader;
  private DirectoryMap _directoryMap;
  private LabelMap _labelMap = null;

  private PatchAttachmentInfo _patchAttachmentInfo;

  /**
   * Instantiate an DistributionInstallationSession to represent an installation from
   * a ship home.
   *
   * @param shipHomeDir the ship home directory
   * @param homeDir the Home directory
   * @param platforms the supported platforms to use
   * @param locales the set of supported locales to use
   * @throws GdrException
   * @throws DependencyException
   * @throws IOException
   * @throws DataHandlerException
   */
  public DistributionInstallationSession(File shipHomeDir,
                                         File homeDir,
                                         Set<Integer> platforms,
                                         Set<Integer> locales)
    throws GdrException, DependencyException, IOException, DataHandlerException {
    // Call with 'null' distribution reference to specify auto-detection.
    this(shipHomeDir, homeDir, null, platforms, locales);
  }

  /**
   * Instantiate an DistributionInstallationSession to represent an installation from
   * a ship home or other distribution associated with the supplied distribution reference.
   *
   * @param shipHomeDir the ship home directory
   * @param homeDir the Home directory
   * @param distributionReference the reference to the distribution to install
   * @param platforms the supported platforms to use
   * @param locales the set of supported locales to use
   * @throws GdrException
   * @throws DependencyException
   * @throws IOException
   * @throws DataHandlerException
   */
  public DistributionInstallationSession(File shipHomeDir,
                                         File homeDir,
                                         Reference distributionReference,
                                         Set<Integer> platforms,
                                         Set<Integer> locales)
    throws GdrException, DependencyException, IOException, DataHandlerException {
    // A null installerInfo means only the distribution's own installer-info.xml, if present,
    // supplies packaging states.
    this(shipHomeDir, homeDir, distributionReference, platforms, locales, null);
  }

  /**
   * Instantiate an DistributionInstallationSession to represent an installation from
   * a ship home or other distribution associated with the supplied distribution reference.
   *
   * @param shipHomeDir the ship home directory
   * @param homeDir the Home directory
   * @param distributionReference the reference to the distribution to install
   * @param platforms the supported platforms to use
   * @param locales the set of supported locales to use
   * @param installerInfo pass null if not interested in all component packaging state defaults
   * @throws GdrException
   * @throws DependencyException
   * @throws IOException
   * @throws DataHandlerException
   */
  public DistributionInstallationSession(File shipHomeDir,
                                         File homeDir,
                                         Reference distributionReference,
                                         Set<Integer> platforms,
                                         Set<Integer> locales,
                                         InstallerInfo installerInfo)
    throws GdrException, DependencyException, IOException, DataHandlerException {
    super(shipHomeDir, homeDir, platforms, locales);
    // init runs after the superclass constructor because it needs getMetaDataHome() and getHome(),
    // which are set up there.
    init(distributionReference, installerInfo);
  }

  /**
   * Instantiate an DistributionInstallationSession to install a distribution
   * with the specified meta data home.
   *
   * @param metaDataHome the meta data home directory
   * @param homeDir the Home directory
   * @param distributionReference the reference to the distribution to install
   * @param platforms the supported platforms to use
   * @param locales the set of supported locales to use
   * @param installerInfo pass null if not interested in all component packaging state defaults
   * @throws GdrException
   * @throws DependencyException
   * @throws IOException
   * @throws DataHandlerException
   */
  public DistributionInstallationSession(MetaDataHome metaDataHome,
                                         File homeDir,
                                         Reference distributionReference,
                                         Set<Integer> platforms,
                                         Set<Integer> locales,
                                         InstallerInfo installerInfo)
    throws GdrException, DependencyException, IOException, DataHandlerException {
    super(metaDataHome, homeDir, platforms, locales);
    init(distributionReference, installerInfo);
  }

  @Override
  public void setHome(Home home) throws GdrException {
    super.setHome(home);
    // The delegate session must see the same home before installation states are recomputed.
    // Install types are validated only after those states are current.
    _distributionSession.setHome(home);

    setInstallationStates(_distributionSession.getDistributionLoader().getDistribution(),
                          getComponentLoader().getComponentsMap());

    _distributionSession.validateInstallTypes();
  }

  @Override
  public DistributionLoader getDistributionLoader() {
    return _distributionSession.getDistributionLoader();
  }

  @Override
  public FeatureSelectionTarget getFeatureSelectionTarget() {
    return _distributionSession.getFeatureSelectionTarget();
  }

  @Override
  public ComponentLoader getComponentLoader() {
    return _componentLoader;
  }

  @Override
  public Set<FeatureSet> getSelectedFeatures() {
    Set<FeatureSet> selectedFeatures = _distributionSession.getSelectedFeatures();
    // The delegate's selection is re-sorted by disk order against the current components map, so
    // callers never see the delegate's own ordering.
    return FeatureSetHelper.getInstance().getSortedByDiskOrder(selectedFeatures, getComponentLoader().getComponentsMap());
  }

  @Override
  public void setSelectedFeatures(final Set<Reference> featureRefs) throws GdrException, DependencyException {
    _distributionSession.setSelectedFeatures(featureRefs);
  }

  @Override
  public DirectoryMap getDirectoryMap() {
    return _directoryMap;
  }

  @Override
  public void setAuxiliaryDirectoryMap(String name) throws GdrException {
    // Names are matched exactly with equals. A null or empty list, or no match, ends in a
    // GdrException, and the current map and component loader are left unchanged.
    DirectoryMap directoryMap = null;

    List<AuxiliaryDirectoryMap> auxiliaryDirectoryMaps =
      getDistributionLoader().getDistribution().getAuxiliaryDirectoryMaps();

    if (auxiliaryDirectoryMaps != null && !auxiliaryDirectoryMaps.isEmpty()) {
      for (AuxiliaryDirectoryMap auxiliaryDirectoryMap : auxiliaryDirectoryMaps) {
        if (auxiliaryDirectoryMap.getName().equals(name)) {
          directoryMap = auxiliaryDirectoryMap;
          break;
        }
      }
    }

    if (directoryMap == null) {
      throw new GdrException("Unable to locate auxiliary directory map: " + name);
    }

    // This is an identity comparison. Choosing the map that is already active skips the component
    // reload; any other map rebuilds the loader and states.
    if (_directoryMap != directoryMap) {
      _directoryMap = directoryMap;

      try {
        loadComponents();
      }
      catch (IOException e) {
        throw new GdrException(e);
      }
      catch (DataHandlerException e) {
        throw new GdrException(e);
      }
    }
  }

  protected void init(Reference distributionReference, InstallerInfo installerInfo)
    throws IOException, DataHandlerException, GdrException {
    // A null reference means the distribution is auto-detected from the metadata home.
    if (distributionReference == null) {
      distributionReference = DistributionHelper.getInstance().locateDistribution(getMetaDataHome());
    }
    if (_log.isLoggable(Level.FINER)) {
      _log.finer("Creating distribution session using distribution " + distributionReference);
    }

    // The delegate must exist before getDistributionLoader() is used below, since that call reads
    // from it.
    _distributionSession = new DistributionSessionImpl(getHome(), getMetaDataHome(), distributionReference, Mode.INSTALL);

    File infoDir = new File(getMetaDataHome().getGdrMetaDataHome(),
                            InstallerInfoHelper.getInstance().getPath());
    File installerInfoFile = new File(infoDir, "installer-info.xml");
    // The distribution's own installer info is the base, and the caller's packaging states are
    // merged into it. Without the file, the caller's info is used alone. With neither, no
    // installer info is set.
    if (installerInfoFile.exists()) {
      InstallerInfo distributionInstallerInfo = InstallerInfoHelper.getInstance().getInstallerInfo(installerInfoFile);
      if (installerInfo != null) {
        InstallerInfoHelper.getInstance().mergeInstallerInfoPackagingStates(distributionInstallerInfo, installerInfo);
      }

      setInstallerInfo(distributionInstallerInfo);
    } else if (installerInfo != null) {
      setInstallerInfo(installerInfo);
    }
    
    File patchAttachmentInfoFile = new File(infoDir, "patch-attachment-info.xml");
    // With NETWORK_INSTALL, the patch attachment file is read from Disk1/stage/info beside the
    // ship home's parent, not from the metadata info directory. Patch locations are then resolved
    // against that Disk1 directory instead of the source home. Boolean.valueOf treats any value
    // other than "true" (ignoring case) as false.
    File baseDir = new File(this.getShipHomeDir().getParentFile(), "Disk1");
    if(Boolean.valueOf(DefaultOraparamIni.getOraparamProfileString("NETWORK_INSTALL", "false"))) {
        patchAttachmentInfoFile = new File(baseDir, "stage"+File.separator+"info"+File.separator+"patch-attachment-info.xml");
    }
    if(patchAttachmentInfoFile.exists()){
      PatchAttachmentInfo patchAttachmentInfo = PatchAttachmentInfoHelper.getInstance().getPatchAttachmentInfo(patchAttachmentInfoFile);
      if(Boolean.valueOf(DefaultOraparamIni.getOraparamProfileString("NETWORK_INSTALL", "false"))) {
        setPatchAttachmentInfo(patchAttachmentInfo, baseDir);
      } else {
          setPatchAttachmentInfo(patchAttachmentInfo);
      }
    }

    // populate the label map for non-shiphomes
    if (!getMetaDataHome().isShiphome()) {
      // Shiphomes keep a null label map.
      _labelMap = LabelMapHelper.getInstance().getLabelMap(getMetaDataHome().getGdrMetaDataHome());
    }

    // Must be set before loadComponents, because the component loader is built from this map.
    _directoryMap = getDistributionLoader().getDirectoryMap();
    loadComponents();
  }

  /**
   * Replaces the component loader outright, then recomputes installation states against the new
   * components map, so the two never refer to different maps.
   */
  private void loadComponents() throws GdrException, IOException, DataHandlerException {
    _componentLoader = new ComponentLoader(getMetaDataHome(),
                                           getServiceHolder(),
                                           Mode.INSTALL,
                                           getDistributionLoader().getFeatureSets(),
                                           _directoryMap,
                                           getInstallerDistributionInfo(),
                                           _labelMap);
    setInstallationStates(_distributionSession.getDistributionLoader().getDistribution(),
                          getComponentLoader().getComponentsMap());
  }

  /**
   * Helper method that verifies this installation session is in a valid state for
   * installation.  This method is used internally, but can also be used by user code
   * to validate an installer session that has been reloaded from file.
   * @throws DependencyException
   * @throws GdrException
   */
  @Override
  public void validateInstallation() throws DependencyException, GdrException {
    // Validate the base session, then initialize the default install type
    super.validateInstallation();
    // The default install type is initialized only after the base session has validated.
    _distributionSession.initDefaultInstallType();

    // validate all selected features and their components have valid info
    final InstallerDistributionInfo installerDistributionInfo = getInstallerDistributionInfo();
    // The disk check applies only to shiphomes with distribution installer info, and only to
    // packaged components. Components on disk 1 or below are never checked.
    if (getMetaDataHome().isShiphome() && installerDistributionInfo != null) {
      final Set<FeatureSet> targetSelectedFeatures =
        new LinkedHashSet<FeatureSet>(getFeatureSelectionTarget().getOrderedSelection());
      for (com.oracle.cie.gdr.dao.ftr.FeatureSet feature : targetSelectedFeatures) {
        final List<ComponentReference> refs = feature.getComponentReferences();
        if (refs != null && !refs.isEmpty()) {
          for (final ComponentReference ref : refs) {
            final InstallerComponentInfo cinfo =
              InstallerInfoHelper.getInstance().getInstallerComponentInfo(installerDistributionInfo, feature, ref);
            if (cinfo != null && cinfo.isPackaged()) {
              final int disk = cinfo.getDisk();
              if (disk > 1) {
                // The sibling disk directory is derived from the component metadata home's parent.
                // For example, a parent of /ship/Disk1 with disk 3 gives /ship/Disk3. If the
                // parent's name does not start with "Disk", the check is skipped.
                File diskDir = this.getMetaDataHome().getComponentMetaDataHome().getParentFile();
                if (diskDir.getName().startsWith("Disk")) {
                  diskDir = new File(diskDir.getParentFile(), "Disk" + disk);
                  if (!diskDir.exists()) {
                    _log.severe("The component " + ref +
                                " which is referenced by the selected feature " + feature +
                                " requires Disk " + disk +
                                " but the directory does not exist " +
                                diskDir);
                    final GdrException ex =
                      new GdrException("The selected feature " + feature +
                                        " contains a component which requires Disk" + disk +
                                        " but the directory does not exist " +
                                        diskDir);
                    _log.throwing(DistributionInstallationSession.class.getName(), "validateInstallation",
                                  ex);
                    throw ex;
                  }
                }
              }
            }
          }
        }
      }
    }

    // If the distribution is already installed, load the installation states
    final DistributionTarget dist = getDistributionLoader().getDistributionTarget();
    // The home is reloaded when it is null or lists no installed distributions, so an installation
    // recorded since the session was created becomes visible.
    refreshRegistry();
    // States are reloaded only when a distribution with the same name and version is already
    // installed in the home.
    final DistributionTarget installedDistMatch =
      _home != null ? _home.getInstalledDistribution(dist.getDistributionName(), dist.getDistributionVersion()) :
      null;
    if (installedDistMatch != null) {
      setInstallationStates(_distributionSession.getDistributionLoader().getDistribution(),
                            getComponentLoader().getComponentsMap());
    }

    // Final validation uses the disk-ordered selection from getSelectedFeatures.
    InstallationValidator.validate(
                                   _distributionSession.getDistributionLoader().getDistributionTarget(),
                                   getSelectedFeatures(), getComponentLoader(), getHome());
  }

  @Override
  public Set<InstallType> getInstallTypes() {
    // Returns an empty set, never null, when the delegate has no install types. Insertion order
    // follows the delegate's set.
    final Set<InstallType> extInstallTypes = new LinkedHashSet<InstallType>();
    final Set<com.oracle.cie.gdr.dao.dbd.InstallType> installTypes =
      _distributionSession.getInstallTypes();

    if (installTypes != null && !installTypes.isEmpty()) {
      for (final com.oracle.cie.gdr.dao.dbd.InstallType installType : installTypes) {
        extInstallTypes.add(new InstallTypeImpl(installType));
      }
    }

    return extInstallTypes;
  }

  @Override
  public InstallType getDefaultInstallType() {
    final com.oracle.cie.gdr.dao.dbd.InstallType installType = _distributionSession.getDefaultInstallType();
    return new InstallTypeImpl(installType);
  }

  @Override
  public void setInstallType(InstallType installType) throws DependencyException, GdrException {
    super.setInstallType(installType);
    // The base class is updated first. installType must be an InstallTypeImpl, otherwise the cast
    // throws ClassCastException.
    _distributionSession.setInstallType(((InstallTypeImpl)installType).getInstallType());
  }

  @Override
  public Set<com.oracle.cie.gdr.external.FeatureSet> getCurrentlySelectedFeatures() {
    final Set<com.oracle.cie.gdr.external.FeatureSet> extFeatures =
      new LinkedHashSet<com.oracle.cie.gdr.external.FeatureSet>();
    // Keeps the disk order of getSelectedFeatures; returns an empty set when nothing is selected.
    final Set<FeatureSet> selectedFeatures = getSelectedFeatures();

    if (selectedFeatures != null && !selectedFeatures.isEmpty()) {
      for (final FeatureSet feature : selectedFeatures) {
        extFeatures.add(FeatureSetImpl.newInstance(feature, getMetaDataHome(), Mode.INSTALL));
      }
    }

    return extFeatures;
  }

  private void refreshRegistry() throws GdrException {
    Collection<DistributionTarget> installedDists = _home != null ? _home.getInstalledDistributions() : null;
    final File homeDir = getHomeDir();
    if (installedDists == null || installedDists.isEmpty()) {
      try {
        final Home home = _home;
        _home = Home.getHome(homeDir);
      }
      catch (Exception e) {
        // Any failure while reloading the home surfaces as this GdrException.
        throw new GdrException("Could not refresh Home");
      }
    }
  }

  public PatchAttachmentInfo getPatchAttachmentInfo()
  {
    return _patchAttachmentInfo;
  }
  
  /**
   * patchAttachmentInfo must not be null. Its patches location is overwritten with one derived
   * from patchesLocation before it is stored.
   */
  public void setPatchAttachmentInfo(PatchAttachmentInfo patchAttachmentInfo, File patchesLocation) {
    patchAttachmentInfo.setPatchesLoc(
      PatchAttachmentInfoHelper.getInstance().getPatchAttachmentsLocation(patchesLocation));
    _patchAttachmentInfo = patchAttachmentInfo;
  }

  /**
   * Same as above, but the patches location is derived from the metadata home's source home.
   */
  public void setPatchAttachmentInfo(PatchAttachmentInfo patchAttachmentInfo) {
    patchAttachmentInfo.setPatchesLoc(
      PatchAttachmentInfoHelper.getInstance().getPatchAttachmentsLocation(
        getMetaDataHome().getSrchome()));
    _patchAttachmentInfo = patchAttachmentInfo;
  }

}
