/*
 * The install engine's flow runs through install(). It lays missing targets through layTarget,
 * collecting file modes along the way, and then runs string substitution only for components that
 * had something laid. Next it hands each selected feature set, in selection order, to the library
 * and POM processors, which call back through the Installer view of this object. Only after that
 * does it apply modes, count references and write the inventory. The de-install info and the
 * library targets are loaded lazily and shared between install() and those callbacks, so the
 * callbacks must come before install() saves.
 */
package com.oracle.cie.gdr.installation;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.util.Delete;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.carbdiff.Strategy;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.nfo.ExternalFeatureReference;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.dao.rgy.TargetInfo;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DeInstallInfoHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.libraries.DefaultLibraryInstallerWrapper;
import com.oracle.cie.gdr.libraries.LibraryProcessor;
import com.oracle.cie.gdr.libraries.LibraryProcessorManager;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.maven.PomProcessor;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.POSIXPermissionUtil;
import com.oracle.cie.nextgen.common.inventory.InventoryUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;

import org.apache.commons.compress.java.util.jar.Pack200;

/**
 * The install engine. install() lays the files of every target of the selected components that
 * the home does not hold yet into the home: each file target comes from the target's data archive
 * (DataFiles/&lt;target source&gt; beside the component definition) under its path relative to the
 * target location, or is a directory, a symbolic link or a deletion. Then it substitutes the
 * strings of those components with the session's variables, writes the libraries and POMs of the
 * selected feature sets, sets the modes of the files laid, counts a reference to each component
 * (per target for a replicable one), and records the installation in the home's inventory: its
 * metadata, the component definitions, the registry and the de-install info.
 */
public abstract class CommonInstaller implements Installer {

  /**
   * Used only for the fine-level trace of each target laid.
   */
  private static final Logger _log = Logger.getLogger(CommonInstaller.class.getName());

  private final InstallationSession _installationSession;
  private final Map<String, String> _variableMap;
  /**
   * Null until install() runs; before that, getHome() falls back to the session's home, which is
   * null while the home has no inventory.
   */
  private Home _home;
  /**
   * Computed on the first request and kept, so later changes to the selection or components map
   * are not seen by this installer.
   */
  private Map<FeatureSet, LibraryTargetHolder> _libraryTargets;
  /**
   * Stays null unless addExtraFilesToDeInstallInfo is called, in which case install() writes no
   * de-install info.
   */
  private DeInstallInfo _deInstallInfo;

  /**
   * @param variableMap the variables of the installation, added to the global ones.
   */
  public CommonInstaller(InstallationSession installationSession, Map<String, String> variableMap) {
    _installationSession = installationSession;
    // The map is kept as given and only turned into a resolver when install() starts.
    _variableMap = variableMap;
  }

  public InstallationSession getInstallationSession() {
    return _installationSession;
  }

  public abstract Set<FeatureSet> getFeatureSets();

  public abstract Distribution getDistribution();

  public abstract Map<ExternalFeatureReference, List<Reference>> getExternalDistributions();

  public abstract Set<FeatureSet> getSelectedFeatures();

  public abstract Map<FeatureSet, Collection<Component>> getComponentsMap();

  /**
   * Writes the metadata of the installed distribution into the directory.
   */
  public abstract void saveHomeMetadata(File dir) throws GdrException, DataHandlerException, IOException;

  public Home getHome() {
    // Once install() has run this is the home re-read at its start, so the installer and the
    // session see the same object.
    return _home != null ? _home : _installationSession.getHome();
  }

  public File getHomeDir() {
    return _installationSession.getHomeDir();
  }

  public File getInventoryDir() {
    return new File(getHomeDir(), InventoryUtils.INVENTORY_DIR);
  }

  public Set<Component> getComponents() {
    // The linked set keeps the order of the selected feature sets, and a component reached through
    // several feature sets is kept once, as the set's equality decides.
    Set<Component> components = new LinkedHashSet<Component>();
    for (FeatureSet feature : getSelectedFeatures()) {
      components.addAll(getComponents(feature));
    }
    return components;
  }

  public Set<Component> getComponents(FeatureSet feature) {
    Collection<Component> components = getComponentsMap().get(feature);
    // A feature set missing from the map yields an empty immutable set; otherwise the caller gets
    // a fresh copy it may change.
    return components != null ? new LinkedHashSet<Component>(components) : Collections.<Component>emptySet();
  }

  public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets() throws GdrException, DataHandlerException,
    DependencyException, IOException {
    if (_libraryTargets == null) {
      // Built once from the selection, home, components map, services and directory map as they
      // stand at the first call.
      _libraryTargets = FeatureSetHelper.getInstance().getLibraryTargets(getSelectedFeatures(), getHome(), getComponentsMap(),
                                                                         _installationSession.getServiceHolder(),
                                                                         _installationSession.getDirectoryMap());
    }
    return _libraryTargets;
  }

  /**
   * Records the files under the component's (or feature set's) entry of the de-install info,
   * relative to the home when they are in it. The info is saved by install().
   */
  public void addExtraFilesToDeInstallInfo(String name, String version, Collection<File> files, boolean isFeature)
    throws GdrException {
    try {
      if (_deInstallInfo == null) {
        File file = DeInstallInfoHelper.getInstance().getDeInstallInfoFile(getInventoryDir());
        // An existing file is read so that entries written by earlier installations are kept when
        // install() saves it again.
        _deInstallInfo = file.isFile() ? DeInstallInfoHelper.getInstance().getDeInstallInfo(file)
          : DeInstallInfoHelper.getInstance().getRootWrapper();
      }
    }
    catch (IOException | DataHandlerException e) {
      throw new GdrException("Unable to read the de-install info of " + getHomeDir(), e);
    }
    String element = isFeature ? "feature-set" : "component";
    // Reusing a matching entry means repeated calls for the same name and version add their files
    // under one element.
    Reference entry = find(DataHandlerHelper.getWrapperList(_deInstallInfo.getDataHandler(), element, Reference.class),
                           name, version);
    if (entry == null) {
      entry = new Reference(_deInstallInfo.getDataHandler().addComplexValue(element));
      entry.setName(name);
      entry.setVersion(version);
    }
    // The trailing separator keeps a sibling directory from being cut: with home /u/h,
    // /u/h/lib/a.jar is recorded as lib/a.jar, but /u/h2/a.jar stays absolute.
    String home = getHomeDir().getAbsolutePath() + File.separator;
    for (File file : files) {
      String path = file.getAbsolutePath();
      entry.getDataHandler().addComplexValue("file").setObject(
        (path.startsWith(home) ? path.substring(home.length()) : path).replace(File.separatorChar, '/'));
    }
  }

  /**
   * Installs the selected feature sets into the home of the validated session.
   */
  public void install() throws GdrException, IOException, DataHandlerException, DependencyException {
    File inventoryDir = getInventoryDir();
    // The home is read again here because validateInstallation may have just created the
    // inventory, which leaves the session's home null.
    _home = Home.getHome(getHomeDir());
    VariableResolverService variables = VariableResolverService.getVariableResolverService(_variableMap);
    ComponentHelper helper = ComponentHelper.getInstance();
    Set<Component> components = getComponents();
    // Component variables must be set before string substitution below uses the resolver.
    helper.initComponentVariables(components, variables);

    // Keyed by file, so if two targets write the same path, the later mode replaces the earlier
    // one.
    Map<File, String> modes = new LinkedHashMap<File, String>();
    // The files that string substitution changes are backed up outside the home, and dropped.
    File backups = Files.createTempDirectory("stringsubs").toFile();
    try {
      for (Component component : components) {
        // Set when at least one target of the component was laid, so that a component whose
        // targets are all in the home already is not substituted again.
        boolean laid = false;
        for (ComponentTarget target : component.getComponentTargets()) {
          if (!helper.isComponentTargetInstalled(_home, target)) {
            layTarget(target, modes);
            laid = true;
          }
        }
        if (laid) {
          helper.stringsub(component, variables, backups, component.getNamespace() + "_");
        }
      }
    }
    finally {
      // Runs on failure as well, so the backups never stay on disk.
      Delete.delete(backups);
    }

    // Libraries and then POMs are processed per feature set in the order of the selection target,
    // not in the order of getSelectedFeatures().
    Collection<FeatureSet> orderedFeatures = _installationSession.getFeatureSelectionTarget().getOrderedSelection();
    Map<FeatureSet, LibraryTargetHolder> libraryTargets = getLibraryTargets();
    for (FeatureSet feature : orderedFeatures) {
      LibraryProcessor.process(libraryTargets.get(feature), _home, new DefaultLibraryInstallerWrapper(this), Mode.INSTALL);
    }
    // Called once, after every feature set has been handed to LibraryProcessor.
    LibraryProcessorManager.processLibraries();
    // parseBoolean gives false for a missing value or anything other than true in any case.
    boolean overwritePoms = Boolean.parseBoolean(variables.get(PomProcessor.OVERWRITE_PROPERTY));
    for (FeatureSet feature : orderedFeatures) {
      PomProcessor.process(feature, _home, this, Mode.INSTALL, _installationSession.getDirectoryMap(),
                           libraryTargets.get(feature), overwritePoms);
    }
    PomProcessor.processPendingPOMs(this, Mode.INSTALL);

    // On a file system without POSIX attributes, the collected modes are not applied.
    if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
      for (Map.Entry<File, String> mode : modes.entrySet()) {
        POSIXPermissionUtil.setPermissions(mode.getKey().toPath(), mode.getValue());
      }
    }
    // Every component gets a count, including one whose targets were all in the home already.
    for (Component component : components) {
      if (component.isReplicable()) {
        for (ComponentTarget target : component.getComponentTargets()) {
          // A replicable component is counted once per target, keyed by the target's qualifier,
          // for example name_version_qualifier.
          ReferenceCounter.updateReferenceCount(getHomeDir(), ReferenceCounter.RefType.components, component.getName(),
                                                component.getVersion(), target.getReferenceQualifier(), 1);
        }
      }
      else {
        ReferenceCounter.updateReferenceCount(getHomeDir(), ReferenceCounter.RefType.components, component.getName(),
                                              component.getVersion(), null, 1);
      }
    }

    // The metadata, component definitions and registry are written only after every file, library
    // and POM is in place.
    saveHomeMetadata(inventoryDir);
    helper.saveComponentsInShipHomeStructure(inventoryDir, true, components);
    updateRegistry(components);
    if (_deInstallInfo != null) {
      // The info is saved under the inventory directory, including entries added by library and
      // POM callbacks during this run.
      DeInstallInfoHelper.getInstance().save(_deInstallInfo,
                                             DeInstallInfoHelper.getInstance().getDeInstallInfoFile(inventoryDir));
    }
    // The home is refreshed to pick up what was just recorded, and is then handed back to the
    // session.
    _home.refresh();
    _installationSession.setHome(_home);
  }

  /**
   * Lays the file targets of the component target into the home; the modes are collected to be
   * set once everything is written.
   */
  private void layTarget(ComponentTarget target, Map<File, String> modes) throws GdrException, IOException {
    // The archive sits beside the component definition, as <archive location>/<data files
    // dir>/<target source>.
    File archive = new File(target.getComponent().getArchiveLocation(),
                            ComponentHelper.getDataFilesDir() + File.separator + target.getSource());
    _log.fine("Installing " + target + " from " + archive);
    // The archive is opened only when a regular file needs it, so a target of directories, links
    // or deletions alone never reads it.
    JarFile jar = null;
    try {
      for (FileTarget fileTarget : target.getFileTargets()) {
        File dest = new File(getHomeDir(), fileTarget.getDest());
        Strategy strategy = Strategy.getStrategy(fileTarget.getAction());
        if (fileTarget.isDirectory()) {
          // A directory that already exists is accepted; the branch falls through so its mode is
          // recorded.
          if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new GdrException("Unable to create the directory " + dest);
          }
        }
        else if (strategy != null && strategy.isDelete()) {
          Files.deleteIfExists(dest.toPath());
          continue;
        }
        else if (fileTarget.isSymlink()) {
          dest.getParentFile().mkdirs();
          // The old file or link is removed first because createSymbolicLink fails on an existing
          // path; the source is stored as the link text unchanged.
          Files.deleteIfExists(dest.toPath());
          Files.createSymbolicLink(dest.toPath(), Paths.get(fileTarget.getSource()));
          continue;
        }
        else {
          if (jar == null) {
            jar = new JarFile(archive);
          }
          JarEntry entry = jar.getJarEntry(fileTarget.getSource());
          if (entry == null) {
            // A missing entry aborts the whole installation; files already laid stay in place.
            throw new GdrException("The archive " + archive + " holds no " + fileTarget.getSource() + " for " + dest);
          }
          // The result of mkdirs is not checked; if the directory cannot be made, the write below
          // fails instead.
          dest.getParentFile().mkdirs();
          try (InputStream in = jar.getInputStream(entry)) {
            if (fileTarget.isPack()) {
              try (JarOutputStream out = new JarOutputStream(new FileOutputStream(dest))) {
                // A packed entry is unpacked into a jar at the destination rather than copied byte
                // for byte.
                Pack200.newUnpacker().unpack(in, out);
              }
            }
            else {
              // Any existing file at the destination is overwritten.
              Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
          }
        }
        if (fileTarget.getMode() != null) {
          modes.put(dest, fileTarget.getMode());
        }
      }
    }
    finally {
      if (jar != null) {
        // Closed in finally so the archive is released even when a target fails halfway.
        jar.close();
      }
    }
  }

  /**
   * Adds the distribution, its components and their targets to the home's registry.
   */
  private void updateRegistry(Set<Component> components) throws DataHandlerException {
    Registry registry = _home.getRegistry();
    Distribution distribution = getDistribution();
    // An existing entry for the same distribution name and version is reused, so a second
    // installation of it adds to that entry.
    DistributionInfo info = find(registry.getDistributions(), distribution.getName(), distribution.getVersion());
    if (info == null) {
      info = new DistributionInfo(registry.getDataHandler().addComplexValue("distribution"));
      info.setName(distribution.getName());
      info.setVersion(distribution.getVersion());
    }
    for (Component component : components) {
      ComponentInfo componentInfo = find(info.getComponents(), component.getName(), component.getVersion());
      if (componentInfo == null) {
        componentInfo = new ComponentInfo(info.getDataHandler().addComplexValue("component"));
        componentInfo.setName(component.getName());
        componentInfo.setVersion(component.getVersion());
      }
      for (ComponentTarget target : component.getComponentTargets()) {
        boolean recorded = false;
        for (TargetInfo targetInfo : componentInfo.getTargets()) {
          // A target counts as recorded if any existing target has the same source; other
          // attributes are not compared.
          recorded |= target.getSource().equals(targetInfo.getSource());
        }
        if (!recorded) {
          componentInfo.getDataHandler().addComplexValue("target").setAttributeValue("source", target.getSource());
        }
      }
    }
    // The registry is written once, after all components have been added.
    _home.getRegistryHelper().save(registry, _home.getRegistryFile());
  }

  /**
   * Returns the first reference matching both name and version, or null; name and version must be
   * non-null because equals is called on them.
   */
  private static <R extends Reference> R find(List<R> references, String name, String version) {
    for (R reference : references) {
      if (name.equals(reference.getName()) && version.equals(reference.getVersion())) {
        return reference;
      }
    }
    return null;
  }
}
