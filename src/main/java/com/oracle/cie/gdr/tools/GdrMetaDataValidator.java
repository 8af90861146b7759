/*
 * Checks a GDR meta-data directory for consistency and reports what it finds. It parses the label
 * map and every feature set, distribution info, component info and distribution file, checks that
 * resource bundles hold the keys each definition names, and cross-checks the references between
 * definitions. validate() runs all checks in one pass and files each problem into a per-category
 * collection on the instance. hasFailure() and hasWarning() then sort those categories into
 * failures and warnings, and printReport() writes them out. Feature sets are parsed first because
 * the dependency, consumability and distribution-reference checks resolve only against the feature
 * sets that parsed; main wires these steps into a command-line tool that exits with status 1 on
 * any failure.
 */
package com.oracle.cie.gdr.tools;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.gdr.DistributionLoaderFactory;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetGroup;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.dbd.InstallType;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.ComponentMapping;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.helpers.ComponentInfoHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.DistributionInfoHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.LabelMapHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One instance holds the results of its validate() call. Call validate() before hasFailure() or
 * getNonConsumableFeatures(), since the consumer behind non-consumable features is only created
 * there.
 */
public class GdrMetaDataValidator
{
  private static final Logger _log = 
  Logger.getLogger(GdrMetaDataValidator.class.getName());    

  /**
   * When true, each caught parse or load exception is printed with its stack trace as well as
   * logged at FINEST.
   */
  private boolean _debug = false;
  private File _gdrMetaDataHome;
  /**
   * Failure maps key the offending file to its exception message. LinkedHashMap keeps entries in
   * the order the helpers listed the files, which is also the order printReport prints them.
   */
  private Map<File, String> _failedDistributions = new LinkedHashMap<File, String>();
  private Map<File, String> _failedDistributionInfos = new LinkedHashMap<File, String>();
  private Map<File, String> _failedFeatures = new LinkedHashMap<File, String>();
  private Map<File, String> _failedComponentInfos = new LinkedHashMap<File, String>();
  /**
   * Maps a distribution file to the feature set references it names that match no parsed feature
   * set by exact name and version.
   */
  private Map<File, Collection<String>> _missingDistributionFeatures = new LinkedHashMap<File, Collection<String>>();
  /**
   * Maps a feature set file to the dependency references that no parsed feature set satisfies.
   */
  private Map<File, Collection<String>> _missingFeatureDependencies = new LinkedHashMap<File, Collection<String>>();
  /**
   * Maps a feature set file to its component references that have no label-map mapping; this
   * counts as a warning, not a failure.
   */
  private Map<File, Collection<String>> _missingComponentMappings = new LinkedHashMap<File, Collection<String>>();
  /**
   * Expected distribution info paths for distributions whose info file could not be found; this is
   * a warning.
   */
  private Collection<File> _missingDistributionInfos = new ArrayList<File>();
  /**
   * Distribution info files that no successfully loaded distribution claimed; this is a warning.
   */
  private Collection<File> _orphanedDistributionInfos = new ArrayList<File>();
  /**
   * Resource locations, as strings built by the helpers, for definitions whose resource bundle
   * file was absent or whose bundle could not be loaded.
   */
  private Collection<String> _missingFeatureResources = new ArrayList<String>();
  private Collection<String> _missingDistributionResources = new ArrayList<String>();
  /**
   * Keyed by the resource bundle file, each value lists the missing keys as fragments such as
   * <feature-set-def display-name-key="title" naming the element and attribute that referred to
   * them.
   */
  private Map<File, Collection<String>> _missingFeatureResourceKeys = new LinkedHashMap<File, Collection<String>>();
  private Map<File, Collection<String>> _missingDistributionResourceKeys = new LinkedHashMap<File, Collection<String>>();
  /**
   * Assigned during validate() from the parsed feature sets and null until then.
   * getNonConsumableFeatures() and hasFailure() therefore throw NullPointerException if called
   * before validate(), or after validate() threw before reaching that step.
   */
  private FeatureSetConsumer _consumer;
  /**
   * Message of the exception raised while reading the label map; null means the label map parsed.
   */
  private String _failedLabelMap;

  public GdrMetaDataValidator(
    File gdrMetaDataHome)
  {
    _gdrMetaDataHome = gdrMetaDataHome;
  }

  public File getGdrMetaDataHome()
  {
    return _gdrMetaDataHome;
  }

  public void setDebug(
    boolean debug)
  {
    _debug = debug;
  }

  /**
   * Each getter returns the field itself rather than a copy, so callers see, and can alter, the
   * live results.
   */
  public Map<File, String> getFailedDistributions()
  {
    return _failedDistributions;
  }

  public Map<File, String> getFailedDistributionInfos()
  {
    return _failedDistributionInfos;
  }

  public Map<File, String> getFailedComponentInfos()
  {
    return _failedComponentInfos;
  }

  public Map<File, String> getFailedFeatures()
  {
    return _failedFeatures;
  }

  // Returns the feature sets the consumer found to be non-consumable.
  public Collection<FeatureSet> getNonConsumableFeatures()
  {
    return _consumer.getNonConsumableFeatures();
  }

  public Map<File, Collection<String>> getMissingDistributionFeatures()
  {
    return _missingDistributionFeatures;
  }

  public Map<File, Collection<String>> getMissingFeatureDependencies()
  {
    return _missingFeatureDependencies;
  }

  public Map<File, Collection<String>> getMissingComponentMappings()
  {
    return _missingComponentMappings;
  }

  public String getFailedLabelMap()
  {
    return _failedLabelMap;
  }

  public Collection<File> getMissingDistributionInfos()
  {
    return _missingDistributionInfos;
  }

  public Collection<File> getOrphanedDistributionInfos()
  {
    return _orphanedDistributionInfos;
  }

  public Collection<String> getMissingFeatureResources()
  {
    return _missingFeatureResources;
  }

  public Collection<String> getMissingDistributionResources()
  {
    return _missingDistributionResources;
  }

  public Map<File, Collection<String>> getMissingFeatureResourceKeys()
  {
    return _missingFeatureResourceKeys;
  }

  public Map<File, Collection<String>> getMissingDistributionResourceKeys()
  {
    return _missingDistributionResourceKeys;
  }

  /**
   * Covers every category except missing component mappings, missing distribution infos and
   * orphaned distribution infos, which hasWarning() covers instead. Non-consumable feature sets
   * reported by the consumer also count as failures.
   */
  public boolean hasFailure()
  {
    return (!_failedDistributions.isEmpty() ||
            !_failedDistributionInfos.isEmpty() ||
            !_failedFeatures.isEmpty() ||
            !_failedComponentInfos.isEmpty() ||
            !_missingDistributionFeatures.isEmpty() ||
            !_missingFeatureDependencies.isEmpty() ||
            !_missingDistributionResources.isEmpty() ||
            !_missingFeatureResources.isEmpty() ||
            !_missingFeatureResourceKeys.isEmpty() ||
            !_missingDistributionResourceKeys.isEmpty() ||
            _failedLabelMap != null ||
            !_consumer.getNonConsumableFeatures().isEmpty());
  }

  /**
   * These three categories never affect the exit status in main; they only cause the report to be
   * printed.
   */
  public boolean hasWarning()
  {
    return (!_missingDistributionInfos.isEmpty() ||
            !_missingComponentMappings.isEmpty() ||
            !_orphanedDistributionInfos.isEmpty());
  }

  /**
   * Runs all checks once and records the results in the instance collections. It never clears them
   * first, so a second call on the same instance adds to or overwrites the first call's results.
   * Each per-file problem is caught and recorded, so the run continues over the remaining files.
   */
  public void validate() throws GdrException
  {
    // A null or non-directory home aborts the run before any collection is touched.
    if (_gdrMetaDataHome == null)
    {
      GdrException ex =
        new GdrException("The GDR meta-data home was not specified.");
      _log.throwing(GdrMetaDataValidator.class.getName(),
        "getDistribution",
        ex);      
      throw ex;      
    }    

    if (!_gdrMetaDataHome.isDirectory())
    {
      GdrException ex =
        new GdrException("The GDR meta-data home did not exist or was not a directory.");
      _log.throwing(GdrMetaDataValidator.class.getName(),
        "getDistribution",
        ex);      
      throw ex;      
    }    

    // Validate label map.
    LabelMap labelMap = null;
    try
    {          
      // If this throws, labelMap stays null and the component-mapping check below is skipped for
      // every feature set. A broken label map therefore yields one failure rather than a mapping
      // warning per component.
      labelMap = LabelMapHelper.getInstance().getLabelMap(_gdrMetaDataHome);    
    }
    catch (Exception e)
    {
      _log.log(Level.FINEST,
        "Failed to parse label map.",
        e);
      
      if (_debug)
      {
        e.printStackTrace();
      }
      
      _failedLabelMap = e.getMessage();
    } 

    // Validate feature sets.
    List<File> files = 
      FeatureSetHelper.getInstance().getFeatureSetFiles(_gdrMetaDataHome);
    // Holds only the feature sets that parsed, in file order. The later dependency, consumability
    // and distribution-reference checks resolve against this map alone, so a reference to a
    // feature set whose file failed to parse is also reported as missing.
    Map<File, FeatureSet> featureSets = new LinkedHashMap<File, FeatureSet>();
    for (File file : files)
    {
      FeatureSet featureSet;
      try
      {          
        featureSet = 
          FeatureSetHelper.getInstance().getFeatureSet(file);    
      }
      catch (Exception e)
      {
        _log.log(Level.FINEST,
          "Failed to parse feature set " + file,
          e);
        
        if (_debug)
        {
          e.printStackTrace();
        }

        _failedFeatures.put(file,
           e.getMessage());
        // Skipping here keeps the unparsed file out of featureSets and out of every later check.
        continue;
      }

      featureSets.put(file, featureSet);
      String featureName = featureSet.getName();
      String featureVersion = featureSet.getVersion();

      // Validate resource keys.
      File resourceLocation = 
        FeatureSetHelper.getInstance().getResourceBundleFile(featureSet, 
          _gdrMetaDataHome);
      // The bundle is checked only when its file exists and the feature set carries bundle info.
      // Otherwise the expected resource location is recorded as missing, since no key can be
      // looked up.
      if (resourceLocation != null && resourceLocation.exists() &&
          featureSet.getResourceBundleInfo() != null)
      {
        ResourceBundle resourceBundle = 
          featureSet.getResourceBundleInfo().getResourceBundle();
        if (resourceBundle != null)
        {
          Enumeration<String> keys = resourceBundle.getKeys();
          // Keys are copied into a list because an Enumeration can be walked only once, and each
          // key below is looked up with contains.
          List<String> resourceKeys = new ArrayList<String>();
          while (keys.hasMoreElements())
          {
            resourceKeys.add(keys.nextElement());            
          }          

          Collection<String> missingKeys = new ArrayList<String>();

          // Verify keys existed for feature-set-def.
          String displayNameKey = featureSet.getDisplayNameKey();
          // A key is reported only when it is set and absent; keys that StringUtil.isNullOrEmpty
          // treats as empty are not required to exist.
          if (!StringUtil.isNullOrEmpty(displayNameKey, true) && !resourceKeys.contains(displayNameKey))
          {
            missingKeys.add("<feature-set-def " +
                            "display-name-key=\"" + displayNameKey + "\"");              
          }        
          String descriptionKey = featureSet.getDescriptionKey();
          if (!StringUtil.isNullOrEmpty(descriptionKey, true) && !resourceKeys.contains(descriptionKey))
          {
            missingKeys.add("<feature-set-def " +
                            "description-key=\"" + descriptionKey + "\"");              
          }

          // Only feature sets with at least one missing key get an entry, keyed by the bundle file
          // rather than by the feature set file.
          if (!missingKeys.isEmpty())
            _missingFeatureResourceKeys.put(resourceLocation,
              missingKeys);              
        }
        else
        {
          // A bundle file that exists but yields no ResourceBundle is reported the same way as an
          // absent one.
          _missingFeatureResources.add(FeatureSetHelper.getInstance().getResourceLocation(featureName, featureVersion));              
        }
      }
      else
      {
        _missingFeatureResources.add(FeatureSetHelper.getInstance().getResourceLocation(featureName, featureVersion));              
      }      

      // Validate label map for feature set component references.
      if (labelMap != null)
      {
        // A component reference counts as unmapped when the label map helper returns null or no
        // mappings for it. Feature sets with no component references are not checked.
        List<ComponentReference> compRefs = featureSet.getComponentReferences();
        if (compRefs != null && !compRefs.isEmpty())
        {
          Collection<String> missing = (new ArrayList<String>());
          for (ComponentReference compRef : compRefs)
          {        
            Collection<ComponentMapping> mappings = 
              LabelMapHelper.getInstance().getMappingsForComponent(labelMap, compRef);
            if (mappings == null || mappings.isEmpty())
            {
              missing.add(compRef.toString());
            }
          }

          if (!missing.isEmpty())
            _missingComponentMappings.put(file, missing);            
        }
      }
    }

    // The consumer receives the parsed feature sets as a LinkedHashSet, so duplicates by equals
    // collapse while file order is kept. Its non-consumable result is read later through
    // getNonConsumableFeatures() and feeds hasFailure().
    _consumer = 
      new FeatureSetConsumer(_gdrMetaDataHome,
                new LinkedHashSet<FeatureSet>(featureSets.values()));

    // Validate feature dependencies i.e. every feature dependency 
    // referenced in feature must exist.
    if (!featureSets.isEmpty())
    {  
      // A dependency of a parsed feature set is satisfied if any parsed feature set, the declaring
      // one included, matches it under DistributionHelper.isMatchingDependencyReference; the scan
      // stops at the first match. Unresolved references are recorded as strings under the
      // declaring file.
      for (File file : featureSets.keySet())
      {
        FeatureSet feature = featureSets.get(file);
        Collection<String> missing = (new ArrayList<String>());
        Set<DependencyRef> featureDependencies = FeatureSetHelper.getInstance().getFeatureDependencies(feature);
        for (DependencyRef dependencyRef : featureDependencies)
        {
          boolean found = false;                  
          for (FeatureSet featureSet : featureSets.values())
          {         
            if (DistributionHelper.getInstance().isMatchingDependencyReference(
                  featureSet.getName(), featureSet.getVersion(), dependencyRef))
            {
              found = true; 
              break;
            }
          }

          if (!found)
            missing.add(dependencyRef.toString());
        }

        if (!missing.isEmpty())
          _missingFeatureDependencies.put(file, missing);
      }
    }

    // Validate distribution info files.
    List<File> distInfoFiles = 
      DistributionInfoHelper.getInstance().getDistributionInfoFiles(_gdrMetaDataHome);
    // Distribution info files are parsed only to catch errors, and the parsed result is discarded.
    // The list itself is kept because the distribution loop below removes each file it claims, and
    // whatever remains is orphaned.
    for (File file : distInfoFiles)
    {
      try
      {          
        DistributionInfoHelper.getInstance().getDistributionInfo(file);  
      }
      catch (Exception e)
      {
        _log.log(Level.FINEST,
          "Failed to parse distribution info " + file,
          e);

        if (_debug)
        {
          e.printStackTrace();
        }
        
        _failedDistributionInfos.put(file,
           e.getMessage());
      }
    }
    
    // Validate component info files.
    List<File> compInfoFiles = 
      ComponentInfoHelper.getInstance().getComponentInfoFiles(_gdrMetaDataHome);
    // Component info files are likewise parsed only to record failures; nothing else in this class
    // reads them.
    for (File file : compInfoFiles)
    {
      try
      {          
        ComponentInfoHelper.getInstance().getComponentInfo(file);    
      }
      catch (Exception e)
      {
        _log.log(Level.FINEST,
          "Failed to parse component info " + file,
          e);

        if (_debug)
        {
          e.printStackTrace();
        }
        
        _failedComponentInfos.put(file,
           e.getMessage());
      }
    }
    
    // Validate distributions.
    files = DistributionHelper.getInstance().getDistributionFiles(_gdrMetaDataHome);
    // One MetaDataHome built from the meta-data home is shared by every distribution load in the
    // loop.
    MetaDataHome metaDataHome = 
      new MetaDataHome(_gdrMetaDataHome, _gdrMetaDataHome, false);
    for (File file : files)
    {
      Distribution distribution;
      
      try
      {          
        distribution = DistributionHelper.getInstance().getDistribution(file);
        // A distribution must both parse and get a loader from DistributionLoaderFactory. Either
        // exception puts it in the failed map and skips its remaining checks, including the
        // info-file match, so its info file then shows up as orphaned too.
        DistributionLoaderFactory.getDistributionLoader(metaDataHome, distribution);
      }
      catch (Exception e)
      {
        _log.log(Level.FINEST,
          "Failed to parse or load distribution " + file,
          e);

        if (_debug)
        {
          e.printStackTrace();
        }
        
        _failedDistributions.put(file,
           e.getMessage());
        continue;
      }

      String distributionName = distribution.getName();
      String distributionVersion = distribution.getVersion();

      // Validate resource keys.
      File resourceLocation = 
        DistributionHelper.getInstance().getResourceBundleFile(distribution, 
          _gdrMetaDataHome);
      // Uses the same existence test as for feature sets: a missing file, missing bundle info or a
      // bundle that does not load all record the expected resource location.
      if (resourceLocation != null && resourceLocation.exists() &&
          distribution.getResourceBundleInfo() != null)
      {
        ResourceBundle resourceBundle = 
          distribution.getResourceBundleInfo().getResourceBundle();

        if (resourceBundle != null)
        {
          Enumeration<String> keys = resourceBundle.getKeys();
          List<String> resourceKeys = new ArrayList<String>();
          while (keys.hasMoreElements())
          {
            resourceKeys.add(keys.nextElement());            
          }          

          // Collects missing keys from the distribution itself, its feature set groups and its
          // install types into one list for this bundle.
          Collection<String> missingKeys = new ArrayList<String>();

          // Verify keys existed for distribution.
          String externalNameKey = distribution.getExternalNameKey();
          if (!StringUtil.isNullOrEmpty(externalNameKey, true) && !resourceKeys.contains(externalNameKey))
          {
            missingKeys.add("<distribution " +
                            "external-name-key=\"" + externalNameKey + "\"");              
          }
          String externalShortNameKey = distribution.getExternalShortNameKey();
          if (!StringUtil.isNullOrEmpty(externalShortNameKey, true) && !resourceKeys.contains(externalShortNameKey))
          {
            missingKeys.add("<distribution " +
                            "external-shortname-key=\"" + externalShortNameKey + "\"");              
          }
          String descriptionKey = distribution.getDescriptionKey();
          if (!StringUtil.isNullOrEmpty(descriptionKey, true) && !resourceKeys.contains(descriptionKey))
          {
            missingKeys.add("<distribution " +
                            "description-key=\"" + descriptionKey + "\"");              
          }

          // Groups come from the helper applied to the distribution's group definitions; a null or
          // empty result skips the group checks.
          List<FeatureSetGroup> featureSetGroups = 
            DistributionHelper.getInstance().getFeatureSetGroups(
              distribution.getFeatureSetGroups());
          if (featureSetGroups != null && !featureSetGroups.isEmpty())
          {
            // Verify keys existed for feature set groups.
            for (FeatureSetGroup featureSetGroup : featureSetGroups)
            {
              String displayNameKey = featureSetGroup.getDisplayNameKey();
              if (!StringUtil.isNullOrEmpty(displayNameKey, true) && !resourceKeys.contains(displayNameKey))
              {
                missingKeys.add("<feature-set-group " +
                                "display-name-key=\"" + displayNameKey + "\"");              
              }        
              // descriptionKey is reused from the distribution check above. It is reassigned
              // before each test, so no earlier value is carried into a comparison.
              descriptionKey = featureSetGroup.getDescriptionKey();
              if (!StringUtil.isNullOrEmpty(descriptionKey, true) && !resourceKeys.contains(descriptionKey))
              {
                missingKeys.add("<feature-set-group " +
                                "description-key=\"" + descriptionKey + "\"");              
              }
            }
          }

          List<InstallType> installTypes = distribution.getInstallType();
          if (installTypes != null && !installTypes.isEmpty())
          {
            // Verify keys existed for install types.
            for (InstallType installType : installTypes)
            {
              String installTypeExternalNameKey = installType.getExternalNameKey();
              if (!StringUtil.isNullOrEmpty(installTypeExternalNameKey, true) && !resourceKeys.contains(installTypeExternalNameKey))
              {
                missingKeys.add("<install-type " +
                                "external-name-key=\"" + installTypeExternalNameKey + "\"");              
              }        
              descriptionKey = installType.getDescriptionKey();
              if (!StringUtil.isNullOrEmpty(descriptionKey, true) && !resourceKeys.contains(descriptionKey))
              {
                missingKeys.add("<install-type " +
                                "description-key=\"" + descriptionKey + "\"");              
              }
            }
          }

          // Only distributions with at least one missing key get an entry.
          if (!missingKeys.isEmpty())
            _missingDistributionResourceKeys.put(resourceLocation,
              missingKeys);              
        }
        else
        {
            _missingDistributionResources.add(DistributionHelper.getInstance().getResourceLocation(distributionName, distributionVersion));              
        }
      }
      else
      {
        _missingDistributionResources.add(DistributionHelper.getInstance().getResourceLocation(distributionName, 
                                          distributionVersion));              
      }
      
      // Validate corresponding distribution info files.
      try
      {          
        // The helper throws FileNotFoundException when no info file exists for this name and
        // version; otherwise the returned file is removed from distInfoFiles. File.equals compares
        // pathnames, so the removal only matches when the returned file has the same path form the
        // listing produced.
        File distInfoFile =
          DistributionInfoHelper.getInstance().getDistributionInfoFile(_gdrMetaDataHome,
                                                       distributionName,
                                                       distributionVersion);
        distInfoFiles.remove(distInfoFile);
      }
      catch (FileNotFoundException e)
      {
        // The recorded path joins the helper's path with the expected file name, giving the
        // location where the info file was looked for. This is a warning, not a failure.
        _missingDistributionInfos.add(new File(DistributionInfoHelper.getInstance().getPath(),
                                      DistributionInfoHelper.getInstance().getDistributionInfoFileName(distributionName,
                                                             distributionVersion)));        
      }
      
      // Validate feature set references i.e. every feature set referenced 
      // in distribution must exist.
      Set<FeatureSetReference> featureRefs = 
        DistributionHelper.getInstance().getFeatureSetReferences(distribution);
      // Unlike feature dependencies, distribution references match only on exact name and version
      // equality. For example, a reference to name core, version 1.0 is reported missing unless
      // some parsed feature set has exactly that name and version.
      if (featureRefs != null && !featureRefs.isEmpty())
      {
        Collection<String> missing = (new ArrayList<String>());
        for (FeatureSetReference featureRef : featureRefs)
        {
          String name = featureRef.getName();
          String version = featureRef.getVersion();
          
          boolean found = false;
          // The scan does not stop at the first match, but found only ever turns from false to
          // true, so the result is the same.
          for (FeatureSet featureSet : featureSets.values())
          {          
            if ((name.equals(featureSet.getName())) &&
                (version.equals(featureSet.getVersion())))
            {
              found = true;
            }
          }

          if (!found)
            missing.add(featureRef.toString());
        }

        if (!missing.isEmpty())
          _missingDistributionFeatures.put(file,
            missing);
      }
    }
    
    // At this point, all remaining distribution info's 
    // do not have a corresponding distribution definition.
    if (!distInfoFiles.isEmpty())
      _orphanedDistributionInfos.addAll(distInfoFiles);
  }
  
  /**
   * Command-line entry that takes the meta-data home, optionally preceded by -debug. It prints the
   * report only when something was found and exits with 1 on any failure or when validate()
   * throws; warnings alone let main return without calling System.exit.
   */
  public static void main(
    String[] args)
  {
    // Accepts one or two arguments, but a lone -debug is rejected because it names no home.
    if ((args.length != 1 && args.length != 2) ||
        (args.length == 1 && args[0].equals("-debug")))
    {
      System.out.println("Usage: GdrMetaDataValidator <gdr-home>");
      System.exit(1);      
    }

    // Logging is configured from the system properties GdrMetaDataValidator.log and
    // GdrMetaDataValidator.logLevel, which default to disable and INFO and are passed to
    // LogFactory as they stand.
    String log = System.getProperty("GdrMetaDataValidator.log", "disable"); 
    String logLevel = System.getProperty("GdrMetaDataValidator.logLevel","INFO");
    
    File gdrMetaDataHome;
    boolean debug = false;
    
    // With -debug first, the home comes from the second argument and stack traces are printed
    // during validation.
    if (args[0].equals("-debug"))
    {
      gdrMetaDataHome = new File(args[1]);
      debug = true;
    }
    else
    {
      gdrMetaDataHome = new File(args[0]);
    }
    
    LogFactory.getFactory().setupLogging(log, logLevel, new String[0]);

    try
    {      
      GdrMetaDataValidator validator = 
        new GdrMetaDataValidator(gdrMetaDataHome);
      validator.setDebug(debug);
      validator.validate();

      // A run with no failures and no warnings prints nothing.
      if (validator.hasFailure() || validator.hasWarning())
        printReport(validator);
      
      if (validator.hasFailure())
      {
        System.exit(1);      
      }
    }
    catch (GdrException e)
    {
      // Any GdrException from validate(), such as one for an unusable home, ends the run with
      // status 1 after its stack trace is printed.
      e.printStackTrace();
      System.exit(1);      
    }
  }
  
  /**
   * Writes the report to standard output.
   */
  public static void printReport(GdrMetaDataValidator validator)
  {
    printReport(validator, null);
  }
  
  public static void printReport(GdrMetaDataValidator validator,
                                 PrintStream ps)
  {
    // A null stream falls back to System.out, which is how the one-argument overload works.
    if (ps == null)
      ps = System.out;
    
    // The failure header prints only when hasFailure() is true, but each section below prints
    // whenever its own collection is non-empty. The warning sections come after all failure
    // sections, under their own header.
    if (validator.hasFailure())
    {
      ps.println("Validation FAILED for " +
                        validator.getGdrMetaDataHome() + ":\n");
    }

    String labelMapFailed = validator.getFailedLabelMap();
    if (labelMapFailed != null)
    {
      ps.println("Failed to parse label-map.xml:\n" +
                        labelMapFailed + "\n");
    }
    
    Map<File, String> failedFeatures = validator.getFailedFeatures();
    if (!failedFeatures.isEmpty())
    {
      for (File f : failedFeatures.keySet())
      {
        ps.println("Failed to parse feature set " + f + ":\n" +
                          failedFeatures.get(f) + "\n");         
      }
    }
    
    // Each non-consumable feature set is printed in its toString() form, one block per feature
    // set.
    Collection<FeatureSet> nonConsumableFeatures = 
      validator.getNonConsumableFeatures();
    if (!nonConsumableFeatures.isEmpty())  
    {
      for (FeatureSet feature : nonConsumableFeatures)
      {
        ps.println("Non consumable feature set:\n" + feature + "\n");
      }
    }
    
    Map<File, Collection<String>> missingFeatureDependencies = 
      validator.getMissingFeatureDependencies();
    if (!missingFeatureDependencies.isEmpty())  
    {
      for (File f : missingFeatureDependencies.keySet())
      {
        ps.println("Unable to locate feature dependency defined in " +
                          "feature set " + f + ":\n" +
                          missingFeatureDependencies.get(f) + "\n");
      }
    }

    Map<File, String> failedDistributions = 
      validator.getFailedDistributions();
    if (!failedDistributions.isEmpty())    
    {
      for (File f : failedDistributions.keySet())
      {
        ps.println("Failed to parse or load distribution " + f + ":\n" +
                          failedDistributions.get(f) + "\n");
      }
    }
    
    Map<File, Collection<String>> missingFeatures = 
      validator.getMissingDistributionFeatures();
    if (!missingFeatures.isEmpty())
    {
      for (File f : missingFeatures.keySet())
      {
        ps.println("Feature set(s) did not exist for feature set " +
                          "referenced in distribution " + f + ":\n" +
                          missingFeatures.get(f) + "\n");
      }
    }
    
    Map<File, String> failedDistributionInfos = 
      validator.getFailedDistributionInfos();
    if (!failedDistributionInfos.isEmpty())    
    {
      for (File f : failedDistributionInfos.keySet())
      {
        ps.println("Failed to parse distribution info " +
                          f + ":\n" +
                          failedDistributionInfos.get(f) + "\n");
      }
    }
    
    Map<File, String> failedComponentInfos = 
      validator.getFailedComponentInfos();
    if (!failedComponentInfos.isEmpty())    
    {
      for (File f : failedComponentInfos.keySet())
      {
        ps.println("Failed to parse component info " +
                          f + ":\n" +
                          failedComponentInfos.get(f) + "\n");
      }
    }
    
    // Resource locations are the plain strings recorded by validate(), printed as they stand.
    Collection<String> missingDistributionResources = 
      validator.getMissingDistributionResources();
    if (!missingDistributionResources.isEmpty())
    {
      for (String s : missingDistributionResources)
      {
        ps.println("The following distribution resources jar did not " +
                          "exist or was empty " + s + "\n");
      }
    }
    
    Collection<String> missingFeatureResources = 
      validator.getMissingFeatureResources();
    if (!missingFeatureResources.isEmpty())
    {
      for (String s : missingFeatureResources)
      {
        ps.println("The following feature set resources jar did not " +
                          "exist or was empty " + s + "\n");
      }
    }
    
    Map<File, Collection<String>> missingFeatureResourceKeys = 
      validator.getMissingFeatureResourceKeys();
    if (!missingFeatureResourceKeys.isEmpty())
    {
      for (File f : missingFeatureResourceKeys.keySet())
      {
        ps.println("Unable to locate feature set resource keys " +
                          "in resource jar " + f + ":\n" +
                          missingFeatureResourceKeys.get(f) + "\n");
      }
    }
    
    Map<File, Collection<String>> missingDistributionResourceKeys = 
      validator.getMissingDistributionResourceKeys();
    if (!missingDistributionResourceKeys.isEmpty())
    {
      for (File f : missingDistributionResourceKeys.keySet())
      {
        ps.println("Unable to locate distribution resource keys " +
                          "in resource jar " + f + ":\n" +
                          missingDistributionResourceKeys.get(f) + "\n");
      }
    }
    
    // Warning sections come last, after every failure section.
    if (validator.hasWarning())
    {
      ps.println("Validation WARNINGS for " +
                        validator.getGdrMetaDataHome() + ":\n");
    }
    
    Map<File, Collection<String>> missingComponentMappings = 
      validator.getMissingComponentMappings();
    if (!missingComponentMappings.isEmpty())
    {
      for (File f : missingComponentMappings.keySet())
      {                
        ps.println("Label mapping(s) missing for components in " +
                          "feature set " + f + ":\n" +
                          missingComponentMappings.get(f) + "\n");
      }
    }        

    Collection<File> missingDistributionInfos = 
      validator.getMissingDistributionInfos();
    if (!missingDistributionInfos.isEmpty())
    {
      // Each path is the expected location recorded when the info-file lookup threw
      // FileNotFoundException.
      for (File s : missingDistributionInfos)
      {
        ps.println("Unable to locate distribution info file " + s + "\n");
      }
    }

    Collection<File> orphanedDistributionInfos = 
      validator.getOrphanedDistributionInfos();
    if (!orphanedDistributionInfos.isEmpty())
    {
      for (File f : orphanedDistributionInfos)
      {
        ps.println("The following distribution info file did not have " +
                          "a corresponding distribution " + f + "\n");
      }
    }
  }
}
