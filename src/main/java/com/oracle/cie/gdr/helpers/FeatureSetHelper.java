package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.xmldiff.XmlDiffApplicator;
import com.oracle.cie.common.xmldiff.XmlDiffException;
import com.oracle.cie.common.xmldiff.XmlDiffTree;
import com.oracle.cie.dependency.dao.ConditionalOp;
import com.oracle.cie.dependency.dao.Dependency;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureLibraryInclude;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.ftr.FeatureSetDependency;
import com.oracle.cie.gdr.libraries.LibraryTarget;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.services.PatchTrackerService;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Helper for the feature set definitions (&lt;metadata home&gt;/featuresets/&lt;name_version&gt;.xml):
 * loading and naming them, their dependencies, library includes and patches, and the component
 * and library targets of their components.
 */
public class FeatureSetHelper extends GdrHelper<FeatureSet>
{
  private static final Logger _log = Logger.getLogger(FeatureSetHelper.class.getName());

  public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/ftr";
  public static final String FEATURE_SET = "feature-set-def";
  public static final String FEATURESETS_DIR = "featuresets";

  /**
   * Under the feature sets directory, one directory per patched feature set, named like its file,
   * holding a directory per patch with the ".xdiff" files of the patch and the feature set file
   * as it was before any patch.
   */
  public static final String FEATURESET_PATCHES_DIR = "patches";

  private static FeatureSetHelper _instance = null;

  public static FeatureSetHelper getInstance()
  {
    if(_instance == null)
    {
      _instance = new FeatureSetHelper(null);
    }
    return _instance;
  }

  /**
   * A null loader gives the shared instance, any other a new helper.
   */
  public static FeatureSetHelper getInstance(ClassLoader classLoader)
  {
    if(classLoader == null)
    {
      return getInstance();
    }
    return new FeatureSetHelper(classLoader);
  }

  private FeatureSetHelper(ClassLoader classLoader)
  {
    super(FeatureSet.class, classLoader);
  }

  public String getNamespace()
  {
    return NAMESPACE;
  }

  public String getRootElement()
  {
    return FEATURE_SET;
  }

  public String getPath()
  {
    return FEATURESETS_DIR;
  }

  public String getFeatureSetBaseFileName(String name, String version)
  {
    return getFormattedNameVersion(name, version);
  }

  public String getFeatureSetFileName(FeatureSet featureSet)
  {
    return getFeatureSetFileName(featureSet.getName(), featureSet.getVersion());
  }

  public String getFeatureSetFileName(String name, String version)
  {
    return getFeatureSetBaseFileName(name, version) + ".xml";
  }

  /**
   * @return the ".xml" files found in the feature sets directory of the layers of the metadata
   * directory; empty when it is null or not a directory.
   */
  public List<File> getFeatureSetFiles(File metaDataDir)
  {
    List<File> files = new ArrayList<File>();
    if(metaDataDir != null && metaDataDir.isDirectory())
    {
      for(File file : getFileLocatorService(metaDataDir).getFilesUnderPath(getPath()))
      {
        if(file.isFile() && file.getName().endsWith(".xml"))
        {
          files.add(file);
        }
      }
    }
    return files;
  }

  /**
   * @return the feature set of that name and version found in the layers of the metadata
   * directory.
   * @throws java.io.FileNotFoundException when there is none.
   */
  public FeatureSet getFeatureSet(File metaDataDir, String name, String version) throws IOException, DataHandlerException, GdrException
  {
    return getFeatureSet(getFileLocatorService(metaDataDir).getFile(getPath(), getFeatureSetFileName(name, version)));
  }

  public FeatureSet getFeatureSet(File featureSetFile) throws IOException, DataHandlerException, GdrException
  {
    return getFeatureSet(featureSetFile, true);
  }

  /**
   * Reads the feature set, records its location and attaches its resource bundle info, taken from
   * the metadata root that holds the feature sets directory.
   *
   * @param validateFileName when true the file name must be the one of the name and version read.
   */
  public FeatureSet getFeatureSet(File featureSetFile, boolean validateFileName) throws IOException, DataHandlerException, GdrException
  {
    if(featureSetFile == null)
    {
      GdrException ex = new GdrException("The feature set file provided was null.");
      _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSet", ex);
      throw ex;
    }
    FeatureSet featureSet = getRootWrapper(featureSetFile);
    if(validateFileName && !featureSetFile.getName().equals(getFeatureSetFileName(featureSet)))
    {
      GdrException ex = new GdrException("The internal feature set name and version is incorrect.  File name should be: "
                                         + getFeatureSetFileName(featureSet) + " File name is: " + featureSetFile.getName());
      _log.throwing(FeatureSetHelper.class.getName(), "getFeatureSet", ex);
      throw ex;
    }
    featureSet.setFeatureSetLocation(featureSetFile.getAbsoluteFile().toURI().toURL());
    File metaDataRoot = featureSetFile.getAbsoluteFile().getParentFile().getParentFile();
    setResourcesBundleInfo(featureSet, metaDataRoot);
    return featureSet;
  }

  /**
   * @return a new feature set holding the given components in one group.
   */
  public FeatureSet createFeatureSet(String name, String version, Set<Reference> componentReferences)
  {
    FeatureSet featureSet = new FeatureSet(name, version);
    List<ComponentReference> refs = new ArrayList<ComponentReference>();
    for(Reference ref : componentReferences)
    {
      refs.add(new ComponentReference(ref.getName(), ref.getVersion()));
    }
    featureSet.setComponentReferences(refs);
    return featureSet;
  }

  /**
   * @return the feature sets the feature set requires, alone or under an "and"; empty when it has
   * no dependency.
   */
  public Set<DependencyRef> getFeatureDependencies(FeatureSet featureSet)
  {
    Set<DependencyRef> refs = new LinkedHashSet<DependencyRef>();
    Dependency dependency = featureSet.getDependency();
    if(dependency != null)
    {
      if(dependency.isSetRequires())
      {
        refs.add(dependency.getRequires());
      }
      ConditionalOp and = dependency.getAnd();
      if(and != null)
      {
        refs.addAll(and.getRequires());
      }
    }
    return refs;
  }

  /**
   * @return the highest version among the feature sets that match the dependency, null when none
   * does.
   */
  public FeatureSet getFeatureDependency(DependencyRef dependency, Collection<FeatureSet> featureSets)
    throws GdrException, IOException, DataHandlerException
  {
    FeatureSet match = null;
    if(featureSets != null)
    {
      DistributionHelper distributionHelper = DistributionHelper.getInstance(getClassLoader());
      for(FeatureSet featureSet : featureSets)
      {
        if(distributionHelper.isMatchingDependencyReference(featureSet.getName(), featureSet.getVersion(), dependency)
           && (match == null || new Version(featureSet.getVersion()).compareTo(new Version(match.getVersion())) > 0))
        {
          match = featureSet;
        }
      }
    }
    return match;
  }

  /**
   * Writes the given dependencies into the feature set files of the metadata directory, in place
   * of their own; a feature set without a file there is left out.
   */
  public void expandFeatureDependencies(File metaDataDir, Collection<FeatureSetDependency> featureSetDependencies)
    throws IOException, DataHandlerException
  {
    File featuresDir = new File(metaDataDir, getPath());
    for(FeatureSetDependency featureSetDependency : featureSetDependencies)
    {
      File file = new File(featuresDir, getFeatureSetFileName(featureSetDependency.getName(), featureSetDependency.getVersion()));
      if(!file.exists())
      {
        _log.warning("No feature set file " + file + " for the dependencies of " + featureSetDependency);
        continue;
      }
      FeatureSet featureSet = getRootWrapper(file);
      Dependency dependency = featureSetDependency.getDependency(false);
      featureSet.getDataHandler().setComplexValue("dependencies",
                                                  dependency == null ? null : new IDataHandler[] { dependency.getDataHandler().copy() });
      save(featureSet, file);
    }
  }

  /**
   * Checks that every named include of a feature library names a library of the same type in one
   * of the feature set's components.
   *
   * @throws GdrException for the first include that names none.
   */
  public void validateFeatureInclude(Set<FeatureSet> featureSets, Set<Component> components) throws GdrException
  {
    for(FeatureSet featureSet : featureSets)
    {
      List<ComponentReference> refs = featureSet.getComponentReferences();
      for(FeatureLibrary featureLibrary : featureSet.getLibraries())
      {
        for(FeatureLibraryInclude include : featureLibrary.getIncludes())
        {
          String name = include.getName();
          if(!StringUtil.isNullOrEmpty(name, true) && !hasLibrary(components, refs, featureLibrary.getType(), name))
          {
            GdrException ex = new GdrException("The library " + featureLibrary.getName() + " of feature set " + featureSet
                                               + " includes the library " + name + " which none of its components defines.");
            _log.throwing(FeatureSetHelper.class.getName(), "validateFeatureInclude", ex);
            throw ex;
          }
        }
      }
    }
  }

  private boolean hasLibrary(Set<Component> components, List<ComponentReference> refs, String type, String name)
  {
    for(Component component : components)
    {
      if(isReferenced(component, refs))
      {
        for(Library library : component.getLibraries())
        {
          if(name.equals(library.getName()) && (type == null || type.equals(library.getType())))
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static boolean isReferenced(Component component, List<ComponentReference> refs)
  {
    for(ComponentReference ref : refs)
    {
      if(component.getName().equals(ref.getName()) && component.getVersion().equals(ref.getVersion()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the feature sets ordered by the last disk their components need, the input order kept
   * within a disk.
   */
  public Set<FeatureSet> getSortedByDiskOrder(Set<FeatureSet> featureSets, Map<FeatureSet, Collection<Component>> componentsMap)
  {
    if(featureSets == null || featureSets.isEmpty())
    {
      return featureSets;
    }
    Map<Integer, List<FeatureSet>> byDisk = new TreeMap<Integer, List<FeatureSet>>();
    for(FeatureSet featureSet : featureSets)
    {
      int disk = 1;
      Collection<Component> components = componentsMap.get(featureSet);
      if(components != null)
      {
        for(Component component : components)
        {
          disk = Math.max(disk, component.getDisk());
        }
      }
      List<FeatureSet> list = byDisk.get(disk);
      if(list == null)
      {
        list = new ArrayList<FeatureSet>();
        byDisk.put(disk, list);
      }
      list.add(featureSet);
    }
    Set<FeatureSet> ordered = new LinkedHashSet<FeatureSet>();
    for(List<FeatureSet> list : byDisk.values())
    {
      ordered.addAll(list);
    }
    return ordered;
  }

  /**
   * Rebuilds each feature set of the home whose patches changed state: the feature set as it was
   * before any patch with the ".xdiff" files of the patches not removed applied to it, in place of
   * the feature set file.
   *
   * @return the rebuilt feature sets by the id of each patch that was applied or removed since.
   */
  public Map<String, Set<FeatureSet>> processFeatureSetPatches(Home home) throws GdrException, IOException, DataHandlerException
  {
    if(home == null)
    {
      GdrException ex = new GdrException("The home specified was null.");
      _log.throwing(FeatureSetHelper.class.getName(), "processFeatureSetPatches", ex);
      throw ex;
    }
    Map<String, Set<FeatureSet>> affected = new LinkedHashMap<String, Set<FeatureSet>>();
    File featuresDir = new File(home.getMetaDataHome().getGdrMetaDataHome(), getPath());
    File[] patchDirs = new File(featuresDir, FEATURESET_PATCHES_DIR).listFiles(new FileFilter()
    {
      public boolean accept(File file)
      {
        return file.isDirectory();
      }
    });
    if(patchDirs == null)
    {
      return affected;
    }
    for(File patchDir : patchDirs)
    {
      PatchTrackerService tracker = PatchTrackerService.getPatchApplicationTrackerService(patchDir);
      if(!tracker.statusChanged())
      {
        continue;
      }
      Map<String, PatchTrackerService.PatchStatus> statuses = new LinkedHashMap<String, PatchTrackerService.PatchStatus>(tracker.getPatchStatuses());
      File featureSetFile = new File(featuresDir, patchDir.getName() + ".xml");
      File originalFile = new File(patchDir, featureSetFile.getName());
      if(!originalFile.exists())
      {
        FileCopy.copy(featureSetFile, originalFile);
      }
      FeatureSet featureSet = getRootWrapper(originalFile);
      tracker.resetStatuses();

      List<XmlDiffTree> diffTrees = new ArrayList<XmlDiffTree>();
      for(String patchId : tracker.getPatchIds())
      {
        File[] diffFiles = tracker.isPatchRemoved(patchId) ? null : tracker.getPatchIdDir(patchId).listFiles(new FileFilter()
        {
          public boolean accept(File file)
          {
            return file.isFile() && file.getName().endsWith(".xdiff");
          }
        });
        if(diffFiles != null)
        {
          for(File diffFile : diffFiles)
          {
            diffTrees.add(XmlDiffTree.load(diffFile, getClassLoader()));
          }
        }
      }
      if(!diffTrees.isEmpty())
      {
        try
        {
          XmlDiffApplicator.applyDiff(featureSet.getDataHandler(), diffTrees.size() == 1 ? diffTrees.get(0) :
                                      XmlDiffTree.merge(diffTrees.toArray(new XmlDiffTree[diffTrees.size()])));
        }
        catch(XmlDiffException e)
        {
          throw new GdrException("Failed to apply xml diff to feature set definition " + originalFile, e);
        }
      }
      save(featureSet, featureSetFile);

      for(Map.Entry<String, PatchTrackerService.PatchStatus> entry : statuses.entrySet())
      {
        if(!entry.getValue().isApplied())
        {
          Set<FeatureSet> featureSets = affected.get(entry.getKey());
          if(featureSets == null)
          {
            featureSets = new LinkedHashSet<FeatureSet>();
            affected.put(entry.getKey(), featureSets);
          }
          featureSets.add(featureSet);
        }
      }
      tracker.patchesApplied();
    }
    return affected;
  }

  /**
   * @return for each feature set, the libraries of its components and its own feature libraries,
   * placed by the directory map.
   */
  public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets(Set<FeatureSet> featureSets, Home home,
                                                                Map<FeatureSet, Collection<Component>> componentsMap,
                                                                ServiceHolder serviceHolder, DirectoryMap directoryMap)
  {
    Map<FeatureSet, LibraryTargetHolder> libraryTargets = new LinkedHashMap<FeatureSet, LibraryTargetHolder>();
    for(FeatureSet featureSet : featureSets)
    {
      LibraryTargetHolder holder = new LibraryTargetHolder(featureSet, directoryMap);
      Collection<Component> components = componentsMap.get(featureSet);
      if(components != null)
      {
        for(Component component : components)
        {
          for(Library library : component.getLibraries())
          {
            holder.addLibraryTarget(new LibraryTarget(component, library));
          }
        }
      }
      for(FeatureLibrary featureLibrary : featureSet.getLibraries())
      {
        holder.addFeatureLibrary(featureLibrary);
      }
      libraryTargets.put(featureSet, holder);
    }
    return libraryTargets;
  }

  /**
   * Creates and sets the targets of the component: one for each location that the directory map
   * gives the symbol of each file map meant for the platforms and locales of the services.
   *
   * @return the targets created.
   * @throws GdrException when the directory map has no location for the symbol of such a file map.
   */
  public Collection<ComponentTarget> getComponentTargets(Mode mode, Component component, DirectoryMap directoryMap,
                                                         ServiceHolder serviceHolder, DeInstallInfo deInstallInfo)
    throws GdrException
  {
    ServiceHolder componentServices = new ServiceHolder(serviceHolder, component.getNamespace());
    Collection<ComponentTarget> targets = new ArrayList<ComponentTarget>();
    for(FileMap fileMap : component.getFileMaps())
    {
      if(!componentServices.getPlatformService().isSupported(fileMap.getPlatforms())
         || !componentServices.getLocaleService().isSupported(fileMap.getLocales()))
      {
        continue;
      }
      Collection<Mapping> mappings = DistributionHelper.getInstance(getClassLoader()).getRootDirsMappingsForSymbol(directoryMap, fileMap.getSymbol());
      if(mappings.isEmpty())
      {
        GdrException ex = new GdrException("The symbol " + fileMap.getSymbol() + " of component " + component + " is not in the directory map.");
        _log.throwing(FeatureSetHelper.class.getName(), "getComponentTargets", ex);
        throw ex;
      }
      for(Mapping mapping : mappings)
      {
        targets.add(new ComponentTarget(component, fileMap, mapping.getDirectory(), mapping.getMode(), componentServices, mode, deInstallInfo));
      }
    }
    component.setComponentTargets(targets);
    return targets;
  }
}
