package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.dao.tree.TreeDataHandlerSpiImpl;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.VersionHelper;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.dependency.dao.VersionRange;
import com.oracle.cie.gdr.FeatureLoader;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetGroup;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.dbd.InstallType;
import com.oracle.cie.gdr.dao.dbd.Mapping;
import com.oracle.cie.gdr.dao.dbd.MappingSymbol;
import com.oracle.cie.gdr.dao.dbd.RootMapping;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.external.InstallerConfig;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.OuiConstants;
import com.oracle.cie.nextgen.common.inputs.dao.variables.VariableDao;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;
import com.oracle.cie.nextgen.common.inputs.parser.VariablesParser;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class for all Distribution related<br>
 * operations against the Installer Metadata Repository.
 *
 */
public class DistributionHelper extends GdrHelper<Distribution> {

  private final static Logger _log = Logger.getLogger(DistributionHelper.class.getName());

  public static final String NAMESPACE  = "http://xmlns.oracle.com/cie/gdr/dbd";
  public static final String DISTRIBUTION = "distribution";

  public static final String DISTRIBUTIONS_DIR = "distributions";
  public static final String DEFAULT_INSTALL_TYPE = "Typical";

  private static DistributionHelper _instance = null;

  /**
   * Retrieves a reference to the Singleton instance
   * of DistributionHelper.
   *
   * @return The singleton instance of DistributionHelper
   */
  public static DistributionHelper getInstance(){
    // With no class loader, every caller shares this one lazily created instance.
    if (_instance == null){
      _instance = new DistributionHelper(null);
    }
    return _instance;
  }

  /**
   * Retrieves an instance of DistributionHelper.
   * The DistributionHelper instance will use the class loader
   * provided as its class loader in its operations.
   *
   * @param classLoader The class loader to use in the helper's
   *                    operations
   * @return An instance of the DistributionHelper.
   */
  public static DistributionHelper getInstance(final ClassLoader classLoader){
    // A null loader falls back to the shared instance. Any other loader gets a new helper on every
    // call, and that helper is not cached.
    if (classLoader == null){
      return getInstance();
    }

    return new DistributionHelper(classLoader);
  }

  private DistributionHelper(final ClassLoader classLoader){
    super(Distribution.class, classLoader);
  }

  /**
   * Returns the namespace under which all Distribution related<br>
   * xml elements are defined.
   *
   * @return The distribution related xml element namespace
   */
  public String getNamespace(){
    return NAMESPACE;
  }

  /**
   * Returns the root element that is associated with a distribution.
   *
   * @return The root element that is associated with a distribution.
   */
  public String getRootElement(){
    return DISTRIBUTION;
  }

  /**
   * Returns the directory path that should be used to get distribution<br>
   * related data from the Installer Metadata Repository.
   *
   * @return The directory path that should be used to get distribution<br>
   * related data from the Installer Metadata Repository.
   */
  public String getPath(){
    return DISTRIBUTIONS_DIR;
  }

  /**
   * Retrieves the distribution file name using the information
   * specified by the distribution provided.  The format of the name
   * will be "name_version.xml".
   *
   * @param distribution The distribution object to retrieve the name and
   *                     version from when creating the name of the version name.
   *                     The distribution parameter should not be null.
   * @return The name of the distribution file based on the distribution
   *         provided.
   */
  public String getDistributionFileName(final Distribution distribution){
    return getDistributionFileName(distribution.getName(), distribution.getVersion());
  }

  /**
   * Retrieves the name of a distribution file using the
   * name and version provided in the format of "name_version.xml"
   *
   * @param name The name of the distribution
   * @param version The version number of the distribution
   * @return  The name that should be used for a distribution
   *          file using the provided name and version
   */
  public String getDistributionFileName(final String name, final String version){
    // This is the same name that validateDistribution compares against the actual file name, so
    // the two must stay in step.
    return getFormattedNameVersion(name, version) + ".xml";
  }

  /**
   * Returns the local Distribution object that has the name
   * and version provided.  If the Distribution cannot be
   * found or if the meta-data home provided is invalid, an
   * exception will be thrown.  The MetaDataHome parameter should not be
   * null.  And the name and version parameters should not be null
   * or empty.
   *
   * @param metaDataHome The meta-data home folder that contains the
   *                 distribution.
   * @param name The name of the distribution
   * @param version The version number of the distribution
   * @return  The Distribution with the corresponding name and version
   *          that exists in the meta-data directory provided.
   * @throws IOException  If there are errors creating the handler needed for
   *                      the XML marshaling.
   * @throws com.oracle.cie.common.dao.DataHandlerException
   *                      If there are errors creating the handler needed for
   *                      the XML marshaling.
   * @throws com.oracle.cie.gdr.utils.GdrException
   *                      If the meta-data home is invalid, the name of the distribution
   *                      is null or empty, the version is null or empty, or
   *                      if the distribution file corresponding to the name and
   *                      version provided cannot be found.
   */
  public Distribution getDistribution(final MetaDataHome metaDataHome,
                                      final String name,
                                      final String version)
      throws IOException,
             DataHandlerException,
             GdrException{
    if (metaDataHome == null){
      final GdrException ex =
        new GdrException("The meta-data home provided was null.");
      _log.throwing(DistributionHelper.class.getName(),
                   "getDistribution",
                   ex);
      throw ex;
    }

    return getDistribution(metaDataHome.getGdrMetaDataHome(), name, version);
  }

  /**
   * Returns the local Distribution object that has the name
   * and version provided.  If the Distribution cannot be
   * found or if the metaDataDir provided is invalid,
   * an exception will be thrown.  The metaDataDir parameter should not be
   * null.  And the name and version parameters should not be null
   * or empty.
   *
   * @param metaDataDir The meta-data folder that contains the distribution.
   * @param name The name of the distribution
   * @param version The version number of the distribution
   * @return  The Distribution with the corresponding name and version
   *          that exists in the meta-data directory provided.
   * @throws IOException  If there are errors creating the handler needed for
   *                      the XML marshaling.
   * @throws com.oracle.cie.common.dao.DataHandlerException
   *                      If there are errors creating the handler needed for
   *                      the XML marshaling.
   * @throws com.oracle.cie.gdr.utils.GdrException
   *                      If the meta-data home is invalid, the name of the distribution
   *                      is null or empty, the version is null or empty, or
   *                      if the distribution file corresponding to the name and
   *                      version provided cannot be found.
   */
  public Distribution getDistribution(final File metaDataDir,
                                      final String name,
                                      final String version)
      throws IOException,
             DataHandlerException,
             GdrException{

    // The name and version are checked before the directory, so when several arguments are bad,
    // the name error is reported first.
    if (StringUtil.isNullOrEmpty(name)){
      final GdrException ex =
          new GdrException("The distribution name provided was invalid: " + name);
      _log.throwing(DistributionHelper.class.getName(),
                   "getDistribution",
                   ex);
      throw ex;
    }

    if (StringUtil.isNullOrEmpty(version)){
      final GdrException ex =
          new GdrException("The distribution version provided was invalid: " + version);
      _log.throwing(DistributionHelper.class.getName(),
                   "getDistribution",
                   ex);
      throw ex;
    }

    if (metaDataDir == null){
      final GdrException ex =
          new GdrException("The meta-data directory provided was null.");
      _log.throwing(DistributionHelper.class.getName(),
                   "getDistribution",
                   ex);
      throw ex;
    }

    final String distFileName = getDistributionFileName(name, version);
    final File distributionFile =
      getFileLocatorService(metaDataDir).getFile(getPath(), distFileName);

    // getDistribution(File) validates the file name, so a file found by name and version must also
    // declare that same name and version inside.
    return getDistribution(distributionFile);
  }

  /**
   * Retrieves a List of all distribution files found in the meta-data
   * directory provided.  If the meta-data directory provided is null
   * or is not a directory, no files will be returned.
   *
   * @param metaDataDir The local meta-data folder containing the distribution
   *                files.
   * @return  The list of all distribution files found under
   *          the metaDataDir directory provided.  If the metaDataDir is
   *          null, no files will be returned.
   */
  public List<File> getDistributionFiles(final File metaDataDir){
    final List<File> files = new ArrayList<File>();
    if (metaDataDir != null && metaDataDir.isDirectory()){
      files.addAll(getFileLocatorService(metaDataDir).getFilesUnderPath(getPath()));

      final Iterator<File> it = files.iterator();
      while (it.hasNext()){
        final File f = it.next();
        // Only regular files ending in ".xml" are kept, and subdirectories are dropped. The
        // returned list is never null.
        if (f.isFile() && f.getName().endsWith(".xml")){
          continue;
        }

        it.remove();
      }
    }
    return files;
  }

  /**
   * Retrieves the Distribution object represented by the xml file
   * provided.  The distribution, will<br>
   * be validated in the process.
   *
   * @param distributionFile The distribution xml file representing
   *                          of a distribution object.
   * @return  The Distribution object represented by the xml file provided
   * @throws IOException  If there are errors creating the handler needed for
   *                      the XML marshaling.
   * @throws com.oracle.cie.common.dao.DataHandlerException
   *                      If there are errors creating the handler needed for
   *                      the XML marshaling.
   * @throws com.oracle.cie.gdr.utils.GdrException
   *                      If there are errors in distribution dao validation.
   */
  public Distribution getDistribution(final File distributionFile)
      throws IOException,
             DataHandlerException,
             GdrException{
    return getDistribution(distributionFile, true);
  }

  /**
   * Retrieves the Distribution object represented by the xml file
   * provided.  If validateFileName is true, the distribution can be
   * retrieved by name and version, will<br>
   * be validated in the process.
   *
   * @param distributionFile The distribution xml file representing
   *                          of a distribution object.
   * @param validateFileName True if the name of the provided file
   *                         must match the name and version of the
   *                         distribution read when retrieving the
   *                         distribution, false otherwise.
   * @return  The Distribution object represented by the xml file provided
   * @throws IOException  If there are errors creating the handler needed for
   *                      the XML marshaling.
   * @throws com.oracle.cie.common.dao.DataHandlerException
   *                      If there are errors creating the handler needed for
   *                      the XML marshaling.
   * @throws com.oracle.cie.gdr.utils.GdrException
   *                      If there are errors in distribution dao validation.<br>
   *                      If the distributionFile provided is null.<br>
   *                      If validateFileName is true and the name and version<br>
   *                      of the distribution in the file are different from<br>
   *                      the name of the file.
   */
  public Distribution getDistribution(final File distributionFile,
                                      final boolean validateFileName)
      throws IOException,
             DataHandlerException,
             GdrException{

    if (distributionFile != null){
      final Distribution distribution = getRootWrapper(distributionFile);
      // Validation runs before the file location is recorded, so a rejected file never yields a
      // Distribution.
      validateDistribution(distribution, distributionFile, validateFileName);
      distribution.setDistributionFileLocation(distributionFile);
      // we need the root install folder instead of the distribution folder
      File metaDataRoot = distributionFile.getParentFile();
      if (metaDataRoot != null)
        metaDataRoot = metaDataRoot.getParentFile();

      setResourcesBundleInfo(distribution, metaDataRoot);
      return distribution;
    } else {
      final GdrException ex
        = new GdrException("The distribution file provided was null.");
      _log.throwing(DistributionHelper.class.getName(),
                    "getDistribution",
                    ex);
      throw ex;
    }
  }

  /**
   * Returns a list of the Distribution objects represented by the set of all
   * of the distribution xml files found in the meta-data folder provided.  If
   * the metaDataDir provided does not exists or if it file (because it is not
   * a valid meta-data directory), the list returned will be empty.
   * If a distribution xml file cannot be converted into a valid
   * Distribution object, the conversion exception will be
   * thrown.
   *
   * @param metaDataDir The local meta-data directory containing distributions.
   * @return  The set of Distributions that are present within the meta-data
   *          directory provided.  If the meta-data directory does not exist,
   *          or if there are not distribution definitions in the meta-data directory,
   *          the Set returned will be empty.
   * @throws IOException  If there are errors creating the handler needed for
   *                      the XML marshaling.
   * @throws com.oracle.cie.common.dao.DataHandlerException
   *                      If there are errors creating the handler needed for
   *                      the XML marshaling.
   * @throws com.oracle.cie.gdr.utils.GdrException
   *                      If there are errors in distribution dao validation.
   */
  public Set<Distribution> getDistributions(final File metaDataDir)
      throws IOException,
             DataHandlerException,
             GdrException{
    // Here parsing failures are thrown, not logged.
    return getDistributions(metaDataDir, false);
  }

  /**
   * Returns a list of the Distribution objects represented by the set of all
   * of the distribution xml files found in the meta-data folder provided.  If
   * the metaDataDir provided does not exists or if it file (because it is not
   * a valid meta-data directory), the list returned will be empty.  If ignoreParsingFailures
   * is true, and a distribution xml file cannot be converted to a valid Distribution object,
   * the exception will be ignored and an error message will be logged.  If
   * ignoreParsingFailures is false, then an exception will be thrown if any
   * distribution definition xml file found in the library provided cannot be converted
   * into a valid Distribution object.
   *
   * @param metaDataDir The local meta-data directory containing distributions.
   * @param ignoreParsingFailures True if the exception thrown when parsing
   *                              a distribution xml file should be ignored and logged,
   *                              false if the exception should be thrown.
   * @return  The set of Distributions that are present within the meta-data
   *          directory provided.  If the meta-data directory does not exist,
   *          or if there are not distribution definitions in the meta-data directory,
   *          the Set returned will be empty.
   * @throws IOException  If there are errors creating the handler needed for
   *                      the XML marshaling and if ignoreParsingFailures is false.
   * @throws com.oracle.cie.common.dao.DataHandlerException
   *                      If there are errors creating the handler needed for
   *                      the XML marshaling and if ignoreParsingFailures is false.
   * @throws com.oracle.cie.gdr.utils.GdrException
   *                      If there are errors in distribution dao validation and
   *                      if ignoreParsingFailures is false.
   */
  public Set<Distribution> getDistributions(final File metaDataDir,
                                            final boolean ignoreParsingFailures)
      throws IOException,
             DataHandlerException,
             GdrException{
    // The LinkedHashSet keeps the file listing order and keeps one copy of each equal
    // Distribution.
    final Set<Distribution> distributions = new LinkedHashSet<Distribution>();

    if (metaDataDir != null && metaDataDir.isDirectory()){
      for (File f : getDistributionFiles(metaDataDir)){
        try {
          final Distribution distribution = getDistribution(f);
          distributions.add(distribution);
        }catch (IOException | DataHandlerException | GdrException dhe){
          if (!ignoreParsingFailures){
            throw dhe;
          }
          _log.log(Level.WARNING,
                  "Error parsing distribution file " + f, dhe);
        }
      }
    }
    return distributions;
  }

  /**
   * Saves the distribution provided to the directory provided.  If
   * the directory cannot be created or found, the distribution cannot
   * be converted to a file representation, or either parameter is null,
   * an exception will be thrown.  If any resource bundle files exist
   * with the distribution provided, they will be copied to the directory
   * provided.
   *
   * @param distribution The Distribution object to be saved into the directory provided.
   * @param directory The directory where the distribution file should be saved
   * @throws IOException  If there are problems copying the resource bundle
   *                      files.
   * @throws com.oracle.cie.common.dao.DataHandlerException
   *                      If there are errors creating the data handler needed to
   *                      convert the distribution into a file representation.
   * @throws com.oracle.cie.gdr.utils.GdrException
   *                      If either parameters are null, if the directory provided
   *                      does not exist and cannot be created, or if the directory
   *                      is not actually a directory.
   */
  public void saveDistribution(final Distribution distribution, final File directory)
      throws DataHandlerException, GdrException, IOException{
    if (distribution == null){
      final GdrException ex = new GdrException("The distribution specified was null.");
      _log.throwing(DistributionHelper.class.getName(),
                   "saveDistribution",
                   ex);
      throw ex;
    }

    if (directory == null){
      final GdrException ex = new GdrException("The directory specified was null.");
      _log.throwing(DistributionHelper.class.getName(),
                   "saveDistribution",
                   ex);
      throw ex;
    }

    // Missing parents are created as well. An existing path skips mkdirs entirely.
    if (!directory.exists() && !directory.mkdirs()){
      final GdrException ex =
        new GdrException("The directory specified did not exist and could not be created: " + directory);
      _log.throwing(DistributionHelper.class.getName(),
                   "saveDistribution",
                   ex);
      throw ex;
    }

    // This catches a path that already exists as a regular file.
    if (!directory.isDirectory()){
      final GdrException ex =
        new GdrException("The directory specified was not a directory: " + directory);
      _log.throwing(DistributionHelper.class.getName(),
                   "saveDistribution",
                   ex);
      throw ex;
    }

    // The xml is written before the bundle is copied, so a failing copy leaves the distribution
    // file already saved.
    save(distribution, new File(directory, getDistributionFileName(distribution)));

    final ResourceBundleInfo rbi = distribution.getResourceBundleInfo();
    if (rbi != null){
      final File resourceLocation = rbi.getResourceLocation();
      // Only an existing regular file is copied. A missing bundle or a directory is skipped
      // without error.
      if (resourceLocation != null && resourceLocation.exists() && resourceLocation.isFile()){
        final File destLocation = new File(directory, getResourceLocation(distribution.getName(),
                                                                    distribution.getVersion()));


        FileCopy.copy(resourceLocation, destLocation);
      }
    }
  }

  /**
   * Deletes the distribution file corresponding to the distribution object provided.  If
   * the distribution file exists but cannot be deleted, it will be noted and the file will
   * be set to delete on exit.  If the distribution file cannot be deleted, then a warning
   * will be logged.  Any associated resource bundle files will also<br>
   * be deleted, if they exist.
   *
   * @param distribution The Distribution object that is to be deleted.
   * @param metaDataRoot The Installer Metadata Repository root directory.
   *                     It is the parent directory to
   *                     the meta-data folder containing the distributions.
   */
  public void removeDistribution(final Distribution distribution,
                                 final File metaDataRoot){

    // A null root makes this a no-op. The distribution must be non-null, because its name and
    // version build the file names.
    if (metaDataRoot != null){
      // The directory layout <root>/distributions must agree with getPath and with the grandparent
      // lookup in getDistribution(File, boolean).
      final File distributionsDir = new File(metaDataRoot, DISTRIBUTIONS_DIR);
      final File distributionFile = new File(distributionsDir,
                                       getDistributionFileName(distribution));
      if (distributionFile.exists()){
        // If the file cannot be deleted now, it is scheduled for deletion at JVM exit. For the
        // distribution file this is also logged; for the resource file below it is not.
        if (!distributionFile.delete()){
          _log.warning("Unable to delete distribution file " + distributionFile);
          distributionFile.deleteOnExit();
        }
      }

      final File resourceJarLocation = new File(distributionsDir,
                                             getResourceLocation(distribution.getName(),
                                                                 distribution.getVersion()));
      if (resourceJarLocation.exists()){
        if (!resourceJarLocation.delete()){
          resourceJarLocation.deleteOnExit();
        }
      }
      // if the resources directories are empty, they are deleted
      File f = new File(distributionsDir, "resources" + File.separator +
          "modules");
      if (f.exists() && FileUtils.isDirectoryEmpty(f))
        f.delete();
      f = new File(distributionsDir, "resources");
      if (f.exists() && FileUtils.isDirectoryEmpty(f))
        f.delete();
      distributionsDir.delete();
    }
  }

  /**
   * Returns all of the feature set references found in all feature
   * set groups associated with the Distribution
   * provided.  If the Distribution provided is null, no
   * references will be returned.
   *
   * @param distribution The Distribution object to retrieve the features
   *                     found in the feature set groups.
   * @return  The set of all feature set references found in the Distribution
   *          provided.  If the distribution is null, no references will be returned.
   */
  public Set<FeatureSetReference> getFeatureSetReferences(final Distribution distribution){
    return getFeatureSetReferences(distribution, false);
  }

  /**
   * The groups are flattened depth-first, with each group followed by all of its nested groups.
   * For example, A containing B, which contains C, followed by D, gives [A, B, C, D]. A group
   * reachable twice appears twice, and a null or empty input gives an empty list.
   */
  public List<FeatureSetGroup> getFeatureSetGroups(final Collection<FeatureSetGroup> featureGroups) {
    final List<FeatureSetGroup> gFeatureSetGroups = new ArrayList<FeatureSetGroup>();
    if(featureGroups != null && !featureGroups.isEmpty()) {
      for (final FeatureSetGroup featureSetGroup : featureGroups) {
        gFeatureSetGroups.add(featureSetGroup);
        gFeatureSetGroups.addAll(getFeatureSetGroups(featureSetGroup.getFeatureSetGroups()));
      }
    }
    return gFeatureSetGroups;
  }

  /**
   * Returns all of the feature set references found in all feature
   * set groups associated with the Distribution
   * provided.  If the Distribution provided is null, no
   * references will be returned.  If filterExternal is
   * false, then all feature set references, local and external, will
   * be returned.  Otherwise, only local feature set references
   * will be returned.
   *
   * @param distribution The Distribution object to retrieve the features
   *                     found in the feature set groups.
   * @param filterExternal True if only local feature set references should be
   *                       returned, false if all feature set references (local
   *                       and external) should be returned.
   * @return  The set of feature set references found in the Distribution
   *          provided based on the value of the filterExternal parameter.  If the distribution
   *          is null, no references will be returned.
   */
  public Set<FeatureSetReference> getFeatureSetReferences(final Distribution distribution,
                                                          final boolean filterExternal){
    // The LinkedHashSet keeps the order of the flattened groups and drops references that are
    // equal, including ones repeated across groups.
    final Set<FeatureSetReference> featureRefs = new LinkedHashSet<FeatureSetReference>();

    if (distribution != null){
      final List<FeatureSetGroup> groups = getFeatureSetGroups(distribution.getFeatureSetGroups());
      if (groups != null && !groups.isEmpty()){
        for (final FeatureSetGroup group : groups){
          final List<FeatureSetReference> refs = group.getFeatures();
          if (refs != null && !refs.isEmpty()){
            if (filterExternal){
              for (final FeatureSetReference ref : refs){
                if (!ref.isExternal()){
                  featureRefs.add(ref);
                }
              }
            } else {
              featureRefs.addAll(refs);
            }
          }
        }
      }
    }

    return featureRefs;
  }

  /**
   * Returns all external feature set references found in all feature
   * set groups of the Distribution
   * provided.  If the Distribution provided is null, no
   * references will be returned.
   *
   * @param distribution The Distribution object to retrieve the external references
   *                     found in the feature set groups.
   * @return  The set of external feature set references found in the Distribution
   *          provided.  If the distribution is null, no references will be returned.
   */
  public Set<FeatureSetReference> getExternalFeatureSetReferences(final Distribution distribution) {
    // This includes external references from nested groups as well. HashSet gives no order.
    final Set<FeatureSetReference> externalFeatureSetRefs = new HashSet<FeatureSetReference>();

    if (distribution != null) {
      final Collection<FeatureSetGroup> featureSetGroups = getFeatureSetGroups(distribution.getFeatureSetGroups());
      for (final FeatureSetGroup group : featureSetGroups){
        final List<FeatureSetReference> refs = group.getFeatures();
        for (final FeatureSetReference ref : refs){
          if (ref.isExternal()){
            externalFeatureSetRefs.add(ref);
          }
        }
      }
    }

    return externalFeatureSetRefs;
  }

  /**
   * Returns the list of FeatureSetReference objects generated
   * using the FeatureSet objects provided.
   * The FeatureSetReference objects will have the same name
   * and version as the FeatureSet objects provided.  All FeatureSet
   * objects in the Collection will be added to the returned list
   * in the order in which they are found in the collection.
   *
   * @param features  The FeatureSet objects used to create the
   *                  list of FeatureSetReference objects.  The features
   *                  parameter should not be null.
   * @return  The list of FeatureSetReference objects generated from
   *          the FeatureSet objects provided.
   */
  public List<FeatureSetReference> getFeatureSetReferences(final Collection<FeatureSet> features){
    final List<FeatureSetReference> featureRefs = new ArrayList<FeatureSetReference>();

    if (features != null && !features.isEmpty()){
      for (final FeatureSet feature : features){
        // The new references carry this helper's class loader. A null or empty collection gives an
        // empty list.
        final FeatureSetReference fsr = new FeatureSetReference(getClassLoader());
        fsr.setName(feature.getName());
        fsr.setVersion(feature.getVersion());
        featureRefs.add(fsr);
      }
    }
    return featureRefs;
  }

  /**
   * Returns true if the DependencyRef provided does is a matching<br>
   * dependency for the product component or feature set represented<br>
   * by the install object provided.  The dependency can match based<br>
   * on its name and version range or its name and version.
   *
   * @param ref The Install object representing a product component or<br>
   *            feature set using the Installer.
   * @param dependency  The DependencyRef object representing a<br>
   *                    dependency requirement that is being used<br>
   *                    to resolve a product component or feature<br>
   *                    set dependency.
   * @return True if the DependencyRef matches the Install, false otherwise.
   */
  public boolean isMatchingDependencyReference(final Reference ref,
                                        final DependencyRef dependency){
    // A null reference never matches.
    return ref != null && isMatchingDependencyReference(ref.getName(),
                                                        ref.getVersion(),
                                                        dependency);
  }
  
  public boolean isMatchingDependencyReference(final String name,
          final String version, final DependencyRef dependency) {
      // The names must be exactly equal. After that, either an exact version equality or
      // membership in one of the version ranges is enough for a match. An empty dependency
      // version, or empty ranges, simply leaves that test out.
      if (name != null && version != null && dependency != null
              && dependency.getName().equals(name)) {
          final String depVersion = dependency.getVersion();
          final List<VersionRange> ranges = dependency.getVersionRanges();
          final Version refVersion = new Version(version);

          if ((!StringUtil.isNullOrEmpty(depVersion, true) &&
                  refVersion.equals(new Version(depVersion))) ||
                  (ranges != null && !ranges.isEmpty() &&
                  VersionHelper.isVersionWithinRanges(refVersion, ranges))) {
              return true;
          }
      }
      return false;
  }
  
  /**
   * Returns the set of all FeatureSet objects found using the<br>
   * Distribution provided.  The distribution should have<br>
   * references to the feature sets in the gdr.
   *
   * @param distribution The Distribution object
   * @param localGdr The Meta-Data Repository root directory containing the FeatureSet XML
   *                 files.
   * @return  The set of all FeatureSet objects found using the Distribution
   *          provided.
   * @throws IOException  If an I/O Exception occurs creating the XML marshaling data handlers.
   * @throws com.oracle.cie.common.dao.DataHandlerException
   *                      If an I/O Exception occurs creating the XML marshaling data handlers.
   * @throws com.oracle.cie.gdr.utils.GdrException
   *                      If there is an error loading FeatureSet objects from the Meta-Data
   *                      Repository or if there are errors converting the XML files into
   *                      valid FeatureSet objects.
   */
  public Set<FeatureSet> getFeatureSets(final Distribution distribution,
                                        final File localGdr)
      throws IOException,
             DataHandlerException,
             GdrException{

    Set<FeatureSet> featureSets = new LinkedHashSet<FeatureSet>();

    if (distribution != null){
      // The references are deduplicated across all nested groups before loading, and their order
      // is not kept.
      final Set<FeatureSetReference> featureRefs = new HashSet<FeatureSetReference>();
      final List<FeatureSetGroup> groups = getFeatureSetGroups(distribution.getFeatureSetGroups());
      for (final FeatureSetGroup group : groups){
        featureRefs.addAll(group.getFeatures());
      }

      featureSets =
        new FeatureLoader(localGdr, featureRefs).getFeatureSets();
    } else {
      // A null distribution is not an error; it yields an empty set.
      _log.warning("Distribution was null, no feature sets returned.");
    }

    return featureSets;
  }

  /**
   * Retrieves a list of all root install locations found for the<br>
   * Distribution or DirectoryMap provided using the symbol provided.<br>
   * If the symbol does not exist, an empty list will be returned.<br>
   * The DirectoryMap provided must not be null.<br>
   *
   * @param dirMap The DirectoryMap to use to resolve the symbol.
   *               The dirMap parameter should not be null.
   * @param symbol The symbol to use to resolve the root install location.
   *               The symbol parameter should not be null or empty.
   * @return A list of all root install locations found for the specified Distribution
   *         using the symbol provided.  If the symbol is not found, an empty list will be
   *         returned.
   * @throws com.oracle.cie.gdr.utils.GdrException
   *         If the dirMap or symbol provided is null.
   */
  public Collection<String> getRootDirsForSymbol(final DirectoryMap dirMap,
                                              final String symbol)
    throws GdrException{

    final Collection<Mapping> mappings = getRootDirsMappingsForSymbol(dirMap, symbol);
    // The directories are deduplicated and their order is lost. The root match shows up as "".
    final Collection<String> dirs = new HashSet<String>();
    if (mappings != null && !mappings.isEmpty()){
      for (final Mapping mapping : mappings){
        dirs.add(mapping.getDirectory());
      }
    }

    return dirs;
  }

  /**
   * Retrieves a list of all root install location mappings found for the<br>
   * Distribution or DirectoryMap provided using the symbol provided.<br>
   * If the symbol does not exist, an empty list will be returned.<br>
   * The DirectoryMap provided must not be null.<br>
   *
   * @param dirMap The DirectoryMap to use to resolve the symbol.
   *               The dirMap parameter should not be null.
   * @param symbol The symbol to use to resolve the root install location mappings.<br>
   *               The symbol parameter should not be null or empty.
   * @return A list of all root install location mappingss found for the specified<br>
   *         Distribution using the symbol provided.  If the symbol is not found,<br>
   *         an empty list will be returned.
   * @throws com.oracle.cie.gdr.utils.GdrException
   *         If the dirMap or symbol provided is null.
   */
  public Collection<Mapping> getRootDirsMappingsForSymbol(final DirectoryMap dirMap,
                                              final String symbol)
    throws GdrException{

    if (dirMap == null){
      final GdrException ex = new GdrException("DirectoryMap provided was null.");
      _log.throwing(DistributionHelper.class.getName(),
                   "getRootDirsMappingsForSymbol",
                   ex);
      throw ex;
    }

    if (StringUtil.isNullOrEmpty(symbol, true)){
      final GdrException ex = new GdrException("The symbol provided was null or empty.");
      _log.throwing(DistributionHelper.class.getName(),
                   "getRootDirsMappingsForSymbol",
                   ex);
      throw ex;
    }

    // Literal and regex matches are collected separately. A literal match always wins, and regex
    // matches are returned only when no literal symbol matched. For example, with literal "BIN" on
    // directory bin and regex ".*" on the root, the query "BIN" returns only bin, while the query
    // "LIB" returns the root.
    final Collection<Mapping> matches = new ArrayList<Mapping>();
    final Collection<Mapping> regexMatches = new ArrayList<Mapping>();
    RootMapping rootMapping = dirMap.getRootMapping();
    if (rootMapping != null && !StringUtil.isNullOrEmpty(symbol)){
      final List<MappingSymbol> symbols = rootMapping.getMappingSymbols();
      for (final MappingSymbol sym : symbols){
        if (sym.matches(symbol)){

          // The root mapping is reported as a Mapping with an empty directory name. Callers
          // therefore see the root as "" among the results, as getRootDirsForSymbol does.
          final Mapping mapping = new Mapping("");
          if (sym.isRegex()){
            if (!regexMatches.contains(mapping)){
              regexMatches.add(mapping);
            }
          } else {
            if (!matches.contains(mapping)){
              matches.add(mapping);
            }
          }
        }
      }
    }

    // The root symbols are checked before the directory mappings, so within each result list a
    // root match comes first.
    final List<Mapping> mappings = dirMap.getMappings();
    if (mappings != null && !mappings.isEmpty()){
      for (final Mapping mapping : mappings){
        final List<MappingSymbol> symbols = mapping.getMappingSymbols();
        for (final MappingSymbol sym : symbols){
          if (sym.matches(symbol)){
            if (sym.isRegex()){
              if (!regexMatches.contains(mapping)){
                regexMatches.add(mapping);
              }
            } else {
              if (!matches.contains(mapping)){
                matches.add(mapping);
              }
            }
          }
        }
      }
    }

    // The result is never null; when nothing matches it is the empty regex list.
    return !matches.isEmpty() ? matches : regexMatches;
  }

  /**
   * Creates a Map RootMapping objects using the Map produced when
   * parsing Ship Home Distribution meta-data. The map will<br> consist of root<br>
   * directory entries mapped to a Set of symbols that each relate<br> to that directory.  These
   * entries will be transformed and used<br> to create the<br>
   * Mapping objects that will be added to the new<br> DirectoryMap
   * object.
   *
   * @param dirMap The Map object to be used to create a<br>DirectoryMap object. The dirMap parameter should not be null<br>and is the Map format used
   *               in the Ship Home Distribution XML <br>evaluation when creating the Distribution
   *               DAO object.  The dirMap<br>could also be the map produced based on the Active<br>
   *               or Pre-Req Distribution when creating a Distribution<br>
   *               Meta-Data library for a Ship Home.  The DirectoryMap will<br>
   *               consist of the Mapping objects created from the dirMap provided.
   * @return The new DirectoryMap object that contains the<br>Mapping
   *         objects transformed from the dirMap provided.
   */
  public DirectoryMap createDirectoryMap(final Map<String, Set<String>> dirMap)
    { return createDirectoryMap(dirMap, null); }

  /**
   * Creates a Map RootMapping objects using the Map produced when
   * parsing Ship Home Distribution meta-data. The map will<br> consist of root<br>
   * directory entries mapped to a Set of symbols that each relate<br> to that directory.  These
   * entries will be transformed and used<br> to create the<br>
   * Mapping objects that will be added to the new<br> DirectoryMap
   * object.
   *
   * @param dirMap The Map object to be used to create a<br>DirectoryMap object. The dirMap parameter should not be null<br>and is the Map format used
   *               in the Ship Home Distribution XML <br>evaluation when creating the Distribution
   *               DAO object.  The dirMap<br>could also be the map produced based on the Active<br>
   *               or Pre-Req Distribution when creating a Distribution<br>
   *               Meta-Data library for a Ship Home.  The DirectoryMap will<br>
   *               consist of the Mapping objects created from the dirMap provided.
   * @param modes Map containing the directory-mode pairs. It can be null
   * @return The new DirectoryMap object that contains the<br>Mapping
   *         objects transformed from the dirMap provided.
   */
  public DirectoryMap createDirectoryMap(final Map<String, Set<String>> dirMap, Map<String, String> modes){
    // The LinkedHashSet keeps the iteration order of the input map in the resulting DirectoryMap.
    final Set<RootMapping> directoryMappings = new LinkedHashSet<RootMapping>();

    if (dirMap != null && !dirMap.isEmpty()){
      for (final String dir : dirMap.keySet()){
        final Set<String> symbols = dirMap.get(dir);
        // The key "ORACLE_HOME" marks the root directory and becomes the RootMapping; every other
        // key becomes a Mapping for that directory name.
        if ("ORACLE_HOME".equals(dir)){
          RootMapping rootMapping = new RootMapping();
          rootMapping.setSymbols(symbols.toArray(new String[symbols.size()]));
          // Without a modes map, or without an entry for this directory, the mode stays null.
          rootMapping.setMode((modes != null) ? modes.get(dir) : null);
          directoryMappings.add(rootMapping);
        } else {
          final Mapping mapping = new Mapping();
          mapping.setDirectory(dir);
          mapping.setSymbols(symbols.toArray(new String[symbols.size()]));
          mapping.setMode((modes != null) ? modes.get(dir) : null);
          directoryMappings.add(mapping);
        }
      }
    }

    return createDirectoryMap(directoryMappings);
  }

  public DirectoryMap createDirectoryMap(Set<RootMapping> directoryMappings) {
    final DirectoryMap directoryMap = new DirectoryMap();
    if (directoryMappings != null && !directoryMappings.isEmpty()){
      List<Mapping> mappings = new ArrayList<Mapping>();
      for (final RootMapping mapping : directoryMappings){
        // Mapping is handled as a kind of RootMapping. Every non-Mapping entry is treated as the
        // root, so if several are given, the last one wins.
        if (mapping instanceof Mapping){
          mappings.add((Mapping)mapping);
        } else {
          directoryMap.setRootMapping(mapping);
        }
      }          
      // When there are no directory mappings, the mappings list is left unset rather than set to
      // an empty list.
      if (!mappings.isEmpty())
        directoryMap.setMappings(mappings);
    }
    return directoryMap;
  }

  public DirectoryMap createRegexDirectoryMap(String directory, final String mode) {
    final DirectoryMap directoryMap = new DirectoryMap();

    // A null or blank directory yields an empty DirectoryMap.
    if (!StringUtil.isNullOrEmpty(directory, true)){
        
      // create a mapping symbol for the regex expression
      RootMapping rootMapping;
      if ("ORACLE_HOME".equals(directory)){
        rootMapping = new RootMapping();
        directoryMap.setRootMapping(rootMapping);
      }
      else {
        Mapping mapping = directoryMap.addMapping();
        mapping.setDirectory(directory);
        rootMapping = mapping;
      }
      
      // The single regex symbol ".*" matches any symbol. getRootDirsMappingsForSymbol, however,
      // returns regex matches only when no literal symbol matched.
      MappingSymbol mappingSymbol = rootMapping.getMappingSymbol(".*", true);
      
      // add it as a symbol for the mapping
      List<MappingSymbol> mappingSymbols = new ArrayList<MappingSymbol>();
      mappingSymbols.add(mappingSymbol);
      rootMapping.setSymbols(mappingSymbols);
      
      // A blank mode leaves whatever mode the mapping already has.
      if(!StringUtil.isNullOrEmpty(mode, true)) {
        rootMapping.setMode(mode);
      }
    }
    
    return directoryMap;
  }

  /**
   * Creates a single DirectoryMap object that will contain the
   * Mapping objects provided by both the Collection of Distribution
   * objects and the DirectoryMap objects provided.  If both
   * are null or empty, then the returned DirectoryMap
   * object will be empty.  If any RootMapping objects are found
   * in the mappings provided, the first one found, with the symbols<br>
   * of all others merged into it, will be added to the returned DirectoryMap.<br>
   *
   * @param distributions The list of Distribution objects that contain
   *                      mappings being used to create the single DirectoryMap object.
   *                      This parameter should not be null.
   * @param directoryMaps The list of DirectoryMap objects that contain
   *                      the mappings being used to create the single DirectoryMap object.
   *                      This parameter should not be null.
   * @return  The DirectoryMap object containing all of the mappings
   *          of the Collection of Distributions and the Collection<br>
   *          of DirectoryMap objects provided.  The DirectoryMap<br>
   *          returned will not be null.
   */
  public DirectoryMap mergeDirectoryMaps(final Collection<Distribution> distributions,
                                    final DirectoryMap... directoryMaps){
    final List<DirectoryMap> allDirectoryMaps = new ArrayList<DirectoryMap>();

    if (distributions != null && !distributions.isEmpty()){
      for (final Distribution distribution : distributions){
        // The maps from the distributions are listed before the extra maps. Order matters here,
        // because the first RootMapping and the first Mapping per directory are the objects that
        // are kept and mutated.
        if (distribution.getDirectoryMap() != null){
          allDirectoryMaps.add(distribution.getDirectoryMap());
        }
      }
    }

    if (directoryMaps != null && directoryMaps.length > 0){
      for (final DirectoryMap directoryMap : directoryMaps){
        // Null extra maps are skipped.
        if (directoryMap != null){
          allDirectoryMaps.add(directoryMap);
        }
      }
    }

    return mergeDirectoryMaps(allDirectoryMaps);
  }

  /**
   * Creates a single DirectoryMap object using the Mapping<br>
   * objects found in each of the DirectoryMap objects found<br>
   * in the list provided.  Mappings for the same directory have<br>
   * their symbols merged.  The first RootMapping found, if any,<br>
   * with the symbols of all other RootMapping objects merged into it,<br>
   * will be set on the returned DirectoryMap object.  If the<br>
   * directoryMaps parameter is null, then an<br>
   * empty DirectoryMap object will be returned.
   *
   * @param directoryMaps The DirectoryMap objects containing all of
   *                      the Mapping objects and the RootMapping objects
   *                      that will be set on the returned DirectoryMap objects.
   * @return  The DirectoryMap created using the<br>
   *          Mapping objects found in the list of<br>
   *          the DirectoryMap objects provided and<br>
   *          the merged RootMapping found in the<br>
   *          list of DirectoryMap objects provided,if any.
   *          This is guaranteed to never be null.
   */
  public DirectoryMap mergeDirectoryMaps(
    final List<DirectoryMap> directoryMaps){

    // An empty or null input still yields a new, non-null DirectoryMap built with this helper's
    // class loader.
    final DirectoryMap directoryMap =
      new DirectoryMap(getClassLoader());
    if (directoryMaps != null && !directoryMaps.isEmpty()){
      RootMapping rootMapping = null;
      final Map<String, Mapping> directoryMappings =
        new LinkedHashMap<String, Mapping>();

      for (final DirectoryMap dm : directoryMaps){
        final List<Mapping> mappings = dm.getMappings();
        for (final Mapping mapping : mappings){
          // Mappings are keyed by their directory string. The first Mapping object seen for a
          // directory is kept as is, not copied, so symbols merged from later maps are written
          // into that object, which still belongs to the DirectoryMap it came from.
          final Mapping existing =
            directoryMappings.get(mapping.getDirectory());

          if (existing != null){
            //Add only non Duplicate symbols.
            List<MappingSymbol> symbolList = existing.getMappingSymbols();
            // The symbols are merged through a HashSet, so duplicates collapse under MappingSymbol
            // equality but their order is lost. For example, [A, B] merged with [B, C] gives A, B
            // and C in no fixed order.
            Set<MappingSymbol> symbols = new HashSet<MappingSymbol>();
            if (symbolList != null){
              symbols.addAll(symbolList);
            }
            symbolList = mapping.getMappingSymbols();
            symbols.addAll(symbolList);
            existing.setSymbols(new ArrayList<MappingSymbol>(symbols));
          } else {
            directoryMappings.put(mapping.getDirectory(), mapping);
          }
        }

        final RootMapping rm = dm.getRootMapping();
        if (rm != null){
          if (rootMapping == null){
            // The first RootMapping found is itself reused and mutated, the same way as the first
            // Mapping for each directory. Later root mappings only contribute their symbols.
            rootMapping = rm;
          } else {
            //Add only non Duplicate symbols.
            List<MappingSymbol> symbolList = rootMapping.getMappingSymbols();
            // This is the same unordered, duplicate-free merge as for directory mappings, applied
            // to the root symbols.
            Set<MappingSymbol> symbols = new HashSet<MappingSymbol>();
            if (symbolList != null){
              symbols.addAll(symbolList);
            }
            symbolList = rm.getMappingSymbols();
            symbols.addAll(symbolList);
            rootMapping.setSymbols(new ArrayList<MappingSymbol>(symbols));
          }
        }
      }

      if (!directoryMappings.isEmpty()){
        directoryMap.setMappings(new ArrayList<Mapping>(directoryMappings.values()));
      }
      if (rootMapping != null)
        directoryMap.setRootMapping(rootMapping);
    }

    return directoryMap;
  }

  /**
   * Creates a Set of FeatureSetReference objects
   * using the FeatureSet objects provided.  The
   * FeatureSetReference objects will have the<br>
   * same name and version attreibutes as the FeautreSet<br>
   * objects.  If the Set is empty<br>
   * an empty Set will be returned.
   *
   * @param features  The features used to create<br>
   *                  the FeatureSetReference objects.<br>
   *                  The features parameter should not be null.<br>
   * @return  The set of FeatureSetReferences<br>
   *          using the FeatureSet objects provided.
   */
  public Set<FeatureSetReference> createFeatureSetReferences(final Set<FeatureSet> features){
    // Unlike getFeatureSetReferences(Collection), these references are built with the
    // name-and-version constructor, and no class loader is passed.
    final Set<FeatureSetReference> featureRefs = new HashSet<FeatureSetReference>();
    for (final FeatureSet feature : features){
      featureRefs.add(new FeatureSetReference(feature.getName(),
                                              feature.getVersion()));
    }

    return featureRefs;
  }

  /**
   * Creates the default InstallType for a distribution.
   * The name will be set to DEFAULT_INSTALL_TYPE with the
   * internal default value set to true.
   *
   * @return An InstallType using the DEFAULT_INSTALL_TYPE
   *           string as the name and the internal default value
   *           set to true.
   */
  public InstallType createDefaultInstallType(){
    final InstallType installType = createInstallType(DEFAULT_INSTALL_TYPE);
    // Only one default install type passes validateDistribution, so this should not be added
    // alongside another default.
    installType.setDefault(true);
    return installType;
  }

  /**
   * Creates a new InstallType using the name/title value
   * provided.  This must not be null or empty.
   *
   * @param name  The name and title to represent the
   *              InstallType in the list.  This must not
   *              be null or empty.
   * @return  A new InstallType using the name
   *          and title value provided.
   */
  public InstallType createInstallType(final String name){
    return new InstallType(name);
  }

  /**
   * Find and return the Distribution Reference within a ship home.  This method
   * assumes that the distribution xml file is located in the distributions
   * directory of the gdr meta-data home.  This method expects only one
   * distribution to be found.  If the distribution xml cannot be read, the
   * name and version are taken from the file name in the format of name_version.xml.
   *
   * @param metaDataHome The unzipped location of the ship home.
   * @return The Reference representing the distribution traced
   *         back to the xml file provided in metaDataHome.
   * @throws com.oracle.cie.gdr.utils.GdrException  If the metaDataHome is null, if the distributions directory cannot
   *                                                 be found, if the it contains more than one .xml file, or if it
   *                                                 does not contain any .xml files.<br> <p>The name will be the characters
   *                                                 leading up to the last occurrence of '_'. The first character can not be
   *                                                 that '_'.
   */
  public Reference locateDistribution(final MetaDataHome metaDataHome)
    throws GdrException{

    if (metaDataHome == null){
      final GdrException ex = new GdrException("The meta-data home was null.");
      _log.throwing(DistributionHelper.class.getName(),
                   "getShipHomeDistributionInfo",
                   ex);
      throw ex;
    }

    // The directory path here is built the same way as in getDistribution(File, String, String),
    // from the gdr meta-data home and getPath.
    final File distributionDir = new File(metaDataHome.getGdrMetaDataHome(), getPath());
    // The extension test here is case-insensitive, so ".XML" counts. getDistributionFiles, by
    // contrast, matches ".xml" exactly.
    final File[] files = distributionDir.listFiles(new FileFilter(){
      @Override
      public boolean accept(File pathname) {
        return (pathname != null && pathname.isFile() &&
            pathname.getName().toLowerCase().endsWith(".xml"));
      }
    });

    // listFiles returns null when the directory is missing or is not a directory, so a missing
    // distributions directory is reported the same way as an empty one.
    if (files == null || files.length == 0){
      final GdrException ex =
        new GdrException("Unable to find distribution xml file in distributions directory " +
          metaDataHome.getGdrMetaDataHome());
      _log.throwing(DistributionHelper.class.getName(),
                   "locateDistribution",
                   ex);
      throw ex;
    }

    // A ship home must hold exactly one distribution xml file; more than one is an error rather
    // than a choice.
    if (files.length > 1){
      final GdrException ex = new GdrException("Encountered multiple xml files in distributions directory " +
        Arrays.asList(files));
      _log.throwing(DistributionHelper.class.getName(),
                   "locateDistribution",
                   ex);
      throw ex;
    }

    Reference reference = null;
    try {
      // The file is read directly with a tree data handler instead of getDistribution, so no
      // validation or file-name check happens here. Any exception, including a runtime one, is
      // only logged, and the name falls back to being parsed from the file name.
      final IDataHandler dataHandler = new TreeDataHandlerSpiImpl()
              .create(NAMESPACE, DISTRIBUTION, files[0]);
      final Distribution distribution = new Distribution(dataHandler);
      reference = InstallerConfig.createReference(distribution.getName(), distribution.getVersion());
    } catch (Exception e) {
      _log.log(Level.WARNING, "Error getting distribution name and version from " + files[0], e);
    }

    // The fallback strips the extension at the last '.' and splits at the last '_'. For example,
    // "my_prod_1.0.xml" gives name "my_prod" and version "1.0". A name that would start at the
    // underscore (index 0), or a file name with no underscore, is rejected.
    if (reference == null) {
      String filename = files[0].getName();
      int index = filename.lastIndexOf(".");
      if (index > -1) {
          filename = filename.substring(0, index);
      }
      index = filename.lastIndexOf("_");
      if (index < 1 || index + 1 >= filename.length()) {
        final GdrException ex =
        new GdrException("Distribution definition xml file name format incorrect " +
          files[0]);
        _log.throwing(DistributionHelper.class.getName(),
                      "locateDistribution",
                      ex);
        throw ex;
      }
      final String name = filename.substring(0, index);
      final String version = filename.substring(index+1);
      reference = InstallerConfig.createReference(name, version);
    }
    return reference;
  }

  /**
   * Validates the Distribution
   * created from the distributionFile provided.
   * It will validate the distribution based on the name
   * and version of the distribution.  It will be checked to see
   * if file name matches the name and version of the<br>
   * distribution.  It will also be verified that<br>
   * there are not multiple default or custom install types<br>
   * and that the directory mappings are valid.
   *
   * @param distribution The Distribution object to be validated.  The distribution
   *                     parameter should not be null.
   * @param distributionFile The xml file that represents the
   *                         provided Distribution.  The distributionFile parameter
   *                         should not be null.
   * @param validateFileName True if the provided distribution file name should be validated<br>
   *                          against the name and version of the distribution, false otherwise.
   * @throws com.oracle.cie.gdr.utils.GdrException  If the file provided is null, if the distribution is null, or
   *                                                 if the distribution parsed from the file provided is invalid.<br>
   *                                                 If validateFileName is true and the name of the distrubiton file<br>
   *                                                 provided does not match the name and version of the distribution<br>
   *                                                 provided.
   */
  private void validateDistribution(final Distribution distribution,
                                    final File distributionFile,
                                    final boolean validateFileName)
                                    throws GdrException{
    if ((distributionFile == null) || (distribution == null)){
      final GdrException ex = new GdrException("Distribution object and file source should not have null values");
      _log.throwing(DistributionHelper.class.getName(),
                   "validateDistribution",
                   ex);
      throw ex;
    }

    // The file name must equal exactly what getDistributionFileName builds from the parsed name
    // and version. Changing that format makes every existing file fail here unless
    // validateFileName is false.
    if (validateFileName && !distributionFile.getName().equals(getDistributionFileName(distribution))){
      final GdrException ex =
        new GdrException("The internal distribution name and version is incorrect.  " +
                         "File name should be: " + getDistributionFileName(distribution) +
                         " File name is: " + distributionFile.getName());
      _log.throwing(DistributionHelper.class.getName(),
                   "validateDistribution",
                   ex);
      throw ex;
    }

    if (distribution.getDirectoryMap() != null) {
      // Each mapped directory must be a single path segment. It must not be blank, must not start
      // or end with a space, must not contain '/' or '\\', and must not consist only of dots. For
      // example, "bin" passes, while "a/b", ".." and " bin" are rejected.
      for (final Mapping mapping : distribution.getDirectoryMap().getMappings()){
        String directory = mapping.getDirectory();
        // directory should not contain these invalid characters
        if(StringUtil.isNullOrEmpty(directory, true) || directory.startsWith(" ") || directory.endsWith(" ") || directory.contains("/") || 
            directory.contains("\\") || directory.trim().matches("\\.+")) {
          final GdrException ex =
            new GdrException("The directory mapping for \"" + directory + "\" contains an invalid directory name or path.");
          _log.throwing(DistributionHelper.class.getName(),
                       "validateDistribution",
                       ex);
          throw ex;
        }
      }
    }
    
    final List<InstallType> installTypes = distribution.getInstallType();

    if (installTypes != null && !installTypes.isEmpty()){
      boolean foundDefault = false;
      boolean foundCustom = false;
      // At most one default and at most one custom install type are allowed. One install type may
      // be both, and having no default at all is accepted.
      for (final InstallType installType : installTypes){
        if (installType.isDefault()){
          if (foundDefault){
            final GdrException ex =
              new GdrException("Distributions are not permitted to contain multiple " +
                               "\"default\" install types : " + distribution);
            _log.throwing(DistributionHelper.class.getName(),
                         "validateDistribution",
                         ex);
            throw ex;
          }

          foundDefault = true;
        }

        if (installType.isCustom()){
          if (foundCustom){
            final GdrException ex =
              new GdrException("Distributions are not permitted to contain multiple " +
                               "\"custom\" install types : " + distribution);
            _log.throwing(DistributionHelper.class.getName(),
                         "validateDistribution",
                         ex);
            throw ex;
          }

          foundCustom = true;
        }
      }
    }
  }

  /**
   * Variables are compared with List.contains, that is, by VariableDao equality. A repeat, whether
   * in another component or in the same one, throws before anything is written. The method returns
   * null when no component defines a variable.
   */
  public File saveProductVariables(final File dir, final Set<Component> components, final String name, final String version) throws DataHandlerException,
                                                                                                        InputHandlerException,
                                                                                                        IOException {
    final Map<Component, Set<String>> compAndHelpIds = new HashMap<Component, Set<String>>();
    final List<VariableDao> productVars = new ArrayList<VariableDao>();

    File outputFile = null;

    for (final Component comp : components) {
        final Set<String> helpIds = new HashSet<String>();
        for (final VariableDao var : comp.getProductVariables()) {
            if (!productVars.contains(var)) {
                productVars.add(var);
                // Help ids are recorded only for the variables that were accepted, and they later
                // select which bundle keys are copied for that component.
                helpIds.add(var.getHelpId());
            } else {
                throw new DataHandlerException("The variable "
                                               + var.getName() + " defined in " + comp.getName() + " is already defined in other component");
            }
        }
        compAndHelpIds.put(comp, helpIds);
    }

    if (!productVars.isEmpty()) {
        // The file is written to <dir>/variables/<formatted name and version>.xml, and the
        // resource files use the same base name.
        outputFile = new File(dir, "variables" + File.separator + getFormattedNameVersion(name, version) + ".xml");
        VariablesParser.getInstance().writeProductVariablesFile(productVars, outputFile, name, version, getFormattedNameVersion(name, version));

        saveProductVariablesResourceBundle(compAndHelpIds, dir, getFormattedNameVersion(name, version));
    }
    return outputFile;
  }

  private void saveProductVariablesResourceBundle(final Map<Component, Set<String>> compAndResources, final File dir,
                                                  final String baseName) throws IOException {

      final Map<String, Map<String, String>> distResource = new HashMap<String, Map<String, String>>();
      Map<String, String> prop;
      for (final Component c : compAndResources.keySet()) {
          final ResourceBundleInfo rbi = c.getResourceBundleInfo();
          if (rbi != null) {
              final String resoruceDir = ComponentHelper.getInstance(this.getClassLoader()).getResourceLocation(rbi.getName(), rbi.getVersion());
              final File resDir = new File(rbi.getResourceLocation(), resoruceDir);
              if (resDir.exists() && resDir.isDirectory()) {
                  final FileFilter filter = ComponentHelper.getInstance(this.getClassLoader()).getGlobalExcludeFileFilter();

                  final File[] allFiles = resDir.listFiles(filter);
                  PropertyResourceBundle bundle;

                  for (final File f : allFiles) {
                      final String fileName = f.getName();
                      // This matches "component.properties" and locale variants such as
                      // "component_fr.properties" or "component_zh_CN.properties". Removing
                      // "component" and ".properties" leaves the locale suffix, for example "_fr".
                      if (fileName.matches("component[_a-zA-Z]*.properties")) {
                          String locale = fileName.replace("component", "").replace(".properties", "");
                          // base bundle without a locale suffix
                          if (locale.isEmpty()) {
                              // "Default" stands for the base bundle while locales are collected
                              // and is turned back into an empty suffix when the files are
                              // written.
                              locale = "Default";
                          }
                          // Bundles for the same locale from different components accumulate in
                          // one map. If two components supply the same key, the component iterated
                          // later overwrites it, and HashMap iteration order is not fixed.
                          if (distResource.containsKey(locale)) {
                              prop = distResource.get(locale);
                          } else {
                              prop = new HashMap<String, String>();
                          }
                          // The input stream is closed in the finally block even if the bundle
                          // fails to parse.
                          final FileInputStream input = new FileInputStream(f);
                          try {
                              bundle = new PropertyResourceBundle(input);
                          } finally {
                              input.close();
                          }

                          // Only the help ids of this component's own variables are copied; other
                          // keys in the bundle are ignored.
                          for (final String key : compAndResources.get(c)) {
                              if (bundle.containsKey(key)) {
                                  prop.put(key, bundle.getString(key));
                              }
                          }
                          distResource.put(locale, prop);
                      }
                  }
              }
          }
      }
      // Each stream is closed inside the loop. The finally block covers the stream left open when
      // store or open fails midway.
      OutputStream output = null;
      try {
          for (final String loc : distResource.keySet()) {
              final Properties properties = new Properties();
              // For base name "x", this writes x.properties for the base bundle and, for example,
              // x_fr.properties for French, under the variables resources directory.
              final String locale = loc.equals("Default") ? "" : loc;
              final File outputFile = new File(dir, OuiConstants.VARIABLES_RESOURCES_DIR + File.separator + baseName + locale + ".properties");
              if (outputFile.getParentFile() != null) {
                  // The result of mkdirs is not checked. If the directory is still missing,
                  // opening the output stream below fails.
                  outputFile.getParentFile().mkdirs();
              }
              output = new FileOutputStream(outputFile);
              // set the properties value
              properties.putAll(distResource.get(loc));
              // save properties to the variables resources directory
              properties.store(output, "This file is automatically generated");
              output.close();
          }

      } finally {
          if (output != null) {
              output.close();
          }
      }

  }
}
