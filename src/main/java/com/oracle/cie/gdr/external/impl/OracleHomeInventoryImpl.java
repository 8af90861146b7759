/*
 * Answers what is installed in a home. The constructor loads the Home once, and each query reads
 * the registry through getRegistry, which a subclass may override to read a different registry.
 * Installed distributions are loaded again from the metadata home on every call, and the feature
 * set check calls that query, so each check repeats the loading. Patch ids come from a PatchLoader
 * limited to one component, and each unique id is read from the patch's own component definition
 * when it has one.
 */
package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.DistributionLoaderFactory;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.PatchLoader;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.FeatureSet;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.gdr.external.Patch;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The inventory of an installed home. The distributions and components installed are those of the
 * home's registry, each distribution with the feature sets of its metadata in the inventory; a
 * feature set is installed when all its components that are not optional are. The patches of a
 * component are the patch directories under its definition in the inventory.
 */
public class OracleHomeInventoryImpl implements OracleHomeInventory {
  /**
   * Kept as given, for error messages and for subclasses that look up their registry by directory.
   */
  private final File _homeDir;
  private final Home _home;

  /**
   * @throws InventoryException if the directory is not a home with an inventory.
   */
  public OracleHomeInventoryImpl(File homeDir) throws InventoryException {
    _homeDir = homeDir;
    try {
      _home = Home.getHome(homeDir);
    } catch (IOException | DataHandlerException | GdrException e) {
      // _home is assigned only when loading succeeds, so a constructed inventory always has a home
      // and its methods never see a null one.
      throw new InventoryException("Unable to read the inventory of the home " + homeDir, e);
    }
  }

  public File getHomeDir() {
    return _homeDir;
  }

  /**
   * @return the registry that tells what is installed.
   */
  protected Registry getRegistry() {
    return _home.getRegistry();
  }

  @Override
  public Collection<Distribution> getInstalledDistributions() throws InventoryException {
    Collection<Distribution> distributions = new ArrayList<Distribution>();
    // Each registry distribution causes one metadata load, and the first one that fails aborts the
    // whole result rather than being skipped.
    for (DistributionInfo info : getRegistry().getDistributions()) {
      try {
        DistributionTarget target =
          DistributionLoaderFactory.getDistributionLoader(_home.getMetaDataHome(), info.getName(), info.getVersion()).getDistributionTarget();
        distributions.add(new InstalledDistribution(target));
      } catch (IOException | DataHandlerException | GdrException e) {
        throw new InventoryException("Unable to load the installed distribution " + info + " of " + _homeDir, e);
      }
    }
    return distributions;
  }

  @Override
  public boolean isFeatureSetinstalled(String name, String version) throws InventoryException {
    for (Distribution distribution : getInstalledDistributions()) {
      // The cast holds because getInstalledDistributions only ever adds InstalledDistribution
      // objects.
      com.oracle.cie.gdr.dao.ftr.FeatureSet featureSet =
        ((InstalledDistribution) distribution)._target.getFeatureSet(name, version);
      // Dummy feature sets are skipped, so they never count as installed.
      if (featureSet != null && !featureSet.isDummy()) {
        boolean installed = true;
        for (ComponentReference ref : featureSet.getComponentReferences()) {
          // Optional components always pass. A missing required component fails the set only
          // within this distribution, so another distribution holding the same name and version
          // can still return true. A feature set with no component references counts as installed.
          installed &= ref.isOptional() || isComponentInstalled(ref.getName(), ref.getVersion());
        }
        if (installed) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean isComponentInstalled(String name, String version) {
    // Searches the components of all registry distributions for this name and version; a null
    // lookup means not installed.
    return _home.getRegistryHelper().getComponentInfoFromDist(getRegistry().getDistributions(), name, version) != null;
  }

  @Override
  public Collection<Patch> getInstalledPatches(Component component) throws InventoryException {
    Collection<Patch> patches = new ArrayList<Patch>();
    // The loader is given only this component, so only this component's patches are returned.
    List<ComponentReference> refs =
      Collections.singletonList(new ComponentReference(component.getName(), component.getVersion()));
    // This is the patches directory under the component's archive directory in the component
    // metadata home, with one subdirectory per patch id.
    File patchesDir = new File(ComponentHelper.getInstance().getComponentArchiveDir(
      _home.getMetaDataHome().getComponentMetaDataHome(), component.getName(), component.getVersion()),
      ComponentHelper.COMPONENT_PATCHES_DIR);
    for (String patchId : new PatchLoader(_home.getMetaDataHome(), refs).getPatches()) {
      patches.add(new InstalledPatch(patchId, getUniquePatchId(new File(patchesDir, patchId))));
    }
    return patches;
  }

  @Override
  public boolean isPatchInstalled(String patchId) throws InventoryException {
    for (DistributionInfo distribution : getRegistry().getDistributions()) {
      for (ComponentInfo component : distribution.getComponents()) {
        // A ComponentReference built from each registry entry serves as the Component argument.
        // Ids are compared exactly, and the search stops at the first match.
        for (Patch patch : getInstalledPatches(new ComponentReference(component.getName(), component.getVersion()))) {
          if (patch.getPatchId().equals(patchId)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * @return the patch that the file maps of the patch's component definition carry, else the
   * patch id.
   */
  private String getUniquePatchId(File patchDir) throws InventoryException {
    // When the patch directory has no definition file, or none of its file maps is marked as a
    // patch, the directory name is used as the unique id.
    File compDef = new File(patchDir, ComponentHelper.getComponentDefFileName());
    if (compDef.isFile()) {
      try {
        for (FileMap fileMap : ComponentHelper.getInstance().getRootWrapper(compDef).getFileMaps()) {
          // The first file map marked as a patch decides, and the later ones are not read.
          if (fileMap.isPatch()) {
            return fileMap.getPatch();
          }
        }
      } catch (IOException | DataHandlerException e) {
        throw new InventoryException("Unable to read the patch definition " + compDef, e);
      }
    }
    return patchDir.getName();
  }

  private class InstalledDistribution implements Distribution {
    private final DistributionTarget _target;

    InstalledDistribution(DistributionTarget target) {
      _target = target;
    }

    public String getName() {
      return _target.getDistributionName();
    }

    public String getVersion() {
      return _target.getDistributionVersion();
    }

    public Collection<FeatureSet> getFeatureSets() {
      Collection<FeatureSet> featureSets = new ArrayList<FeatureSet>();
      for (com.oracle.cie.gdr.dao.ftr.FeatureSet featureSet : _target.getFeatureSets()) {
        // Each feature set is wrapped for deinstall mode, using this home's metadata home.
        featureSets.add(FeatureSetImpl.newInstance(featureSet, _home.getMetaDataHome(), Mode.DEINSTALL));
      }
      return featureSets;
    }
  }

  private static class InstalledPatch implements Patch {
    private final String _patchId;
    private final String _uniquePatchId;

    InstalledPatch(String patchId, String uniquePatchId) {
      _patchId = patchId;
      _uniquePatchId = uniquePatchId;
    }

    public String getPatchId() {
      return _patchId;
    }

    public String getUniquePatchId() {
      return _uniquePatchId;
    }
  }
}
