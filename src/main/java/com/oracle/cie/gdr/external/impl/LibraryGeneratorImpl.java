package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.dependency.FeatureSelectionTargetFactory;
import com.oracle.cie.gdr.external.LibraryGenerator;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.LibraryRegenerationHelper;
import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.libraries.LibraryException;
import com.oracle.cie.gdr.libraries.LibraryInstallerWrapper;
import com.oracle.cie.gdr.libraries.LibraryProcessor;
import com.oracle.cie.gdr.libraries.LibraryProcessorManager;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LibraryGeneratorImpl implements LibraryGenerator {
  private static final Logger _log = Logger.getLogger(LibraryGeneratorImpl.class.getName());
  private String _logPath;
  private FileHandler _handler;
  private File _oracleHome;

  public LibraryGeneratorImpl(File oracleHome) {
    _oracleHome = oracleHome;
    // The hour uses a 12-hour clock, so the trailing AM/PM marker is what keeps morning and
    // evening runs at the same clock time from sharing a file name.
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss-a");
    File logParent =
        new File(oracleHome.getAbsolutePath() + File.separator + "cfgtoollogs" + File.separator +
                 "oui");
    // If this fails, the FileHandler in configureLog fails as well, and the run continues without
    // a log file.
    if (!logParent.exists()) {
      logParent.mkdirs();
    }
    // The path is fixed once per instance, so every configureLog call on this instance reopens the
    // same file instead of starting a new one.
    _logPath =
        logParent + File.separator + "libraryRegeneration" + df.format(new Date()) + ".log";
    // This sets the level on the shared static logger, when no level is set yet, so it applies to
    // every instance and to main.
    if (_log.getLevel() == null) {
      _log.setLevel(Level.FINEST);
    }
  }

  public void configureLog() {
    try {
      _handler = new FileHandler(_logPath, true);
      SimpleFormatter formatterTxt = new SimpleFormatter();
      _handler.setFormatter(formatterTxt);
      _log.addHandler(_handler);
    } catch (Exception e) {
      _log.fine("Unable to configure the log");
    }
  }

  public void closeLog() {
    if (_handler != null) {
      // The handler is detached before it is closed, so the shared logger never publishes to a
      // closed handler.
      _log.removeHandler(_handler);
      _handler.close();
    }
  }

  @Override
  public String getLogFile() {
    return _logPath;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Set<File> queryLibraries(Map<File, Set<String>> modifiedFiles) throws LibraryException {
    try {
      // The true flag and the null home, patch and type are the only differences from
      // regenerateLibrary. The same pipeline runs, and the answer is read back from the helper
      // singleton afterwards.
      LibraryRegenerationHelper.setUp(modifiedFiles, true, null, null, null);
      // First get the feature sets and components that were affected
      processInventoryPatches();
      // Now regenerate the libraries
      regenerateLibrary();
      return LibraryRegenerationHelper.getInstance().getLibrariesToRegenerate();
    } catch (Exception e) {
      throw new LibraryException(e);
    }
  }

  @Override
  public boolean regenerateLibrary(Map<File, Set<String>> modifiedFiles,
                                   String patchID) throws LibraryException {
    return regenerateLibrary(modifiedFiles, patchID, null);
  }

  @Override
  public boolean regenerateLibrary(Map<File, Set<String>> modifiedFiles, String patchID,
                                   String targetLibraryType) throws LibraryException {
    // The log is opened before the try block so the finally block can always close it, even when
    // the empty-map branch does no work.
    configureLog();

    try {
      // A null map fails here inside the try, so it is rethrown as a LibraryException like any
      // other failure.
      if (!modifiedFiles.isEmpty()) {
        LibraryRegenerationHelper.setUp(modifiedFiles, false, _oracleHome, patchID,
                                        targetLibraryType);
        // First get the feature sets and components that were affected
        processInventoryPatches();
        // Now regenerate the libraries
        regenerateLibrary();
        _log.info("Successfully regenerated libraries.");
      } else {
        _log.info("Modified files is empty, there are no libraries to be regenerated.");
      }
    } catch (Exception e) {
      _log.fine("Library regeneration failed.");
      // Rollback needs a patch ID, so a null, empty or blank patchID leaves the libraries as they
      // are after a failure.
      if (!StringUtil.isNullOrEmpty(patchID, true)) {
        LibraryRegenerationHelper.getInstance().rollBackLibraries(_oracleHome, patchID);
      }
      LibraryException libraryException = new LibraryException(e);
      _log.throwing(getClass().getName(), "regenerateLibrary", libraryException);
      throw libraryException;
    }finally{
      closeLog();
    }
    // This method either returns true or throws; it never returns false.
    return true;
  }

  public void processInventoryPatches() throws IOException, DataHandlerException, GdrException {
    Home home = new Home(_oracleHome);
    // Feature set patches are applied before component patches, and both results are recorded in
    // the helper before the libraries are regenerated.
    Map<String, Set<FeatureSet>> affectedFeatures =
      FeatureSetHelper.getInstance(home.getClassLoader()).processFeatureSetPatches(home);
    LibraryRegenerationHelper.getInstance().addModifiedFeatureSets(affectedFeatures);
    Map<String, Set<Component>> affectedComponents =
      ComponentHelper.getInstance(home.getClassLoader()).processComponentPatches(home);
    LibraryRegenerationHelper.getInstance().addModifiedComponents(affectedComponents);
    // The home is refreshed only when some patch was applied, so later reads see the patched
    // metadata.
    if (!affectedFeatures.isEmpty() || !affectedComponents.isEmpty()) {
      home.refresh();
    }
  }

  private void regenerateLibrary() throws LibraryException {
    try {
      Home oraHome = Home.getHome(_oracleHome);
      // Create the service holder for the components
      // retrieve applications, data, etc here...
      // TODO - consolidate this in a minimal service holder
      ServiceHolder serviceHolder = new ServiceHolder();

      // Now process the feature sets that require the library file to be regenerated
      // All feature sets must be done in dependency order across the Home
      // however the processing must be done by the distribution so that
      // each collection of features is mapped to a distribution and thus
      // associate with the distribution specific directory mapping and label map
      Map<DistributionTarget, Map<FeatureSet, LibraryTargetHolder>> distributionLibraryTargets =
        new LinkedHashMap<DistributionTarget, Map<FeatureSet, LibraryTargetHolder>>();

      // track the global feature sets and the components for the overall installer-wrapper
      Map<FeatureSet, LibraryTargetHolder> globalLibraryTargets =
        new LinkedHashMap<FeatureSet, LibraryTargetHolder>();
      // The installer wrapper below hands out these merged collections, so processing one
      // distribution can see targets and components from every distribution.
      Set<Component> globalComponents = new HashSet<Component>();
      // Now assemble all of the data required for the library targets
      // based on each distribution that supports this home
      Collection<DistributionTarget> distributions = oraHome.getInstalledDistributions();
      // get the full installed feature sets since they possibly have dependencies
      // helper method which also handles one-off installs collects them all together from
      // all distributions at that level.
      Set<FeatureSet> allFeaturesets = oraHome.getInstalledFeatures();
      FeatureSetHelper featureHelper =
        FeatureSetHelper.getInstance(oraHome.getClassLoader());

      // Distributions are visited in the order the home returns them. The LinkedHashMap keeps that
      // same order for the processing loop below.
      for (DistributionTarget dist : distributions) {
        // get the installed feature sets
        Set<FeatureSet> installedFeaturesets = dist.getInstalledFeatureSets();
        // if some of them have soft-dependencies add to the set the missing ones
        Set<FeatureSet> dependencyFeaturesets = new HashSet<FeatureSet>();
        for (FeatureSet featureset : installedFeaturesets) {
          getFeatureSetDependencies(featureset, allFeaturesets, installedFeaturesets,
                                    dependencyFeaturesets, featureHelper);
        }
        // add these to process for the correct libraries for dependencies
        installedFeaturesets.addAll(dependencyFeaturesets);

        // load components
        ComponentLoader componentLoader =
          new ComponentLoader(oraHome.getMetaDataHome(), serviceHolder, Mode.DEINSTALL,
                              dist.getFeatureSets(), dist.getDirectoryMap(), null,
                              (LabelMap)null);

        // load library targets
        Map<FeatureSet, LibraryTargetHolder> libraryTargets =
          featureHelper.getLibraryTargets(installedFeaturesets, oraHome,
                                          componentLoader.getComponentsMap(), serviceHolder,
                                          dist.getDirectoryMap());
        distributionLibraryTargets.put(dist, libraryTargets);
        // add them all to the global map
        globalLibraryTargets.putAll(libraryTargets);
        // track the components for the global installer wrapper
        globalComponents.addAll(componentLoader.getComponents());
      }
      // create an installer wrapper that can be used for processing all of the
      // feature sets
      LibraryInstallerWrapper installerWrapper =
        new LibraryInstallerWrapper() {

          @Override
          public Installer getInstaller() {
            return null;
          }

          @Override
          public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets() throws GdrException,
                                                                                 DataHandlerException,
                                                                                 DependencyException,
                                                                                 IOException {
            return globalLibraryTargets;
          }

          @Override
          public Set<Component> getComponents() {
            return globalComponents;
          }

          @Override
          public File getHomeDir() {
            return oraHome.getHome();
          }
        };

      for (Map.Entry<DistributionTarget, Map<FeatureSet, LibraryTargetHolder>> entry : distributionLibraryTargets.entrySet()) {
        Map<FeatureSet, LibraryTargetHolder> libraryTargets = entry.getValue();
        if (libraryTargets != null && !libraryTargets.isEmpty()) {

          // process the libraries
          // pick up the correctly ordered sets for the distribution
          FeatureSelectionTarget selectionTarget =
            FeatureSelectionTargetFactory.getFeatureSelectionTarget(entry.getKey().getFeatureSets(),
                                                                    null);
          // The selection target orders feature sets by dependency, so a library is processed only
          // after the feature sets it depends on.
          for (FeatureSet feature : selectionTarget.getOrderedItems()) {
            if (feature.getStatus().isInstalled()) {
              LibraryTargetHolder holder = libraryTargets.get(feature);
              if (holder == null) {
                // A missing holder aborts the whole run; the catch below wraps it, and the temp
                // inventory is not deleted.
                throw new LibraryException("Library target holder for feature set did not exist " +
                                           feature);
              }
              LibraryProcessor.process(holder, oraHome, installerWrapper, Mode.DEINSTALL);
            }
          }
          // now work through the work orders required and batch the work to
          // do optimal reductions of size of work to do on the library files
          LibraryProcessorManager.processLibraries();
        }
      }

      // remove the temp inventory
      Delete.delete(new File(_oracleHome, "tempInventory"));

    } catch (Exception e) {
      throw new LibraryException(e);
    }
  }

  private void getFeatureSetDependencies(FeatureSet featureset,
                                         Set<FeatureSet> allFeaturesets,
                                         Set<FeatureSet> installedFeaturesets,
                                         Set<FeatureSet> dependencyFeaturesets,
                                         FeatureSetHelper featureHelper) throws GdrException,
                                                                                IOException,
                                                                                DataHandlerException {

    // take one feature set and recursive add its dependency
    for (DependencyRef depRef : featureHelper.getFeatureDependencies(featureset)) {
      // An unresolved reference gives null and is skipped rather than failing.
      FeatureSet dependency = featureHelper.getFeatureDependency(depRef, allFeaturesets);
      // add the dependency given the following qualifications
      // - the dependency exists
      // - the dependency is not already installed
      // - the dependency is not currently already recorded
      if (dependency != null && !installedFeaturesets.contains(dependency) &&
          !dependencyFeaturesets.contains(dependency)) {
        dependencyFeaturesets.add(dependency);
        getFeatureSetDependencies(dependency, allFeaturesets, installedFeaturesets,
                                  dependencyFeaturesets, featureHelper);
      }
    }
  }

  @Override
  public boolean rollbackLibraries(String patchID) throws LibraryException {
    configureLog();
    try {
      LibraryRegenerationHelper.getInstance().rollBackLibraries(_oracleHome, patchID);
      /*
      This way the classloader is using the rollbacked jars
      and not the new ones
      */
      regenerateLibrary();
    } catch (LibraryException e) {
      _log.throwing(getClass().getName(), "rollbackLibraries", e);
      throw e;
    }finally{
      closeLog();
    }
    return true;
  }

  public static void main(String... args) throws LibraryException {
    String oracleHome = "";
    String patchID = "";
    Map<File, Set<String>> libraryFiles = new LinkedHashMap<File, Set<String>>();
    boolean query = false;
    // When -libraryType is not given, an empty string is passed on, not null.
    String libraryType = "";
    _log.info("Invoked libraries regeneration.");
    Inputs inputs = InputHandler.getInputs();
    try {
      ArrayList<String> cmdWithOpMode = new ArrayList<String>(Arrays.asList(args));
      // The operation mode is appended after the user arguments so the parser always treats this
      // as a library regeneration run.
      cmdWithOpMode.add("-regenerateLibraries");
      boolean success =
        inputs.parseCommandLineArgs(cmdWithOpMode.toArray(new String[cmdWithOpMode.size()]),
                                    false);
      if (success) {
        if (inputs.isHelpRequested()) {
          _log.info("Basic regeneration example:");
          _log.info("LibraryGeneratorImpl -oracleHome <OracleHome> -patchID <patchString> ".concat("-modifiedFiles <comma separated list of paths that were modified>"));
          _log.info("Query example:");
          _log.info("LibraryGeneratorImpl -oracleHome <OracleHome> ".concat("-modifiedFiles <comma separated list of paths that were modified> -query"));
          return;
        } else {
          if (!inputs.getOptions().getValidOptions().get("oracleHome").isValueSet()) {
            throw new LibraryException("-oracleHome parameter must be set.");
          }
          oracleHome =
              inputs.getOptions().getValidOptions().get("oracleHome").getValue().toString();
       
          if (inputs.getOptions().getValidOptions().get("patchID").isValueSet()) {
            patchID =
                inputs.getOptions().getValidOptions().get("patchID").getValue().toString();
          }
       
          query = inputs.getOptions().getValidOptions().get("query").isValueSet();
       
          if (inputs.getOptions().getValidOptions().get("libraryType").isValueSet()) {
            libraryType =
                inputs.getOptions().getValidOptions().get("libraryType").getValue().toString();
          }
       
          if (inputs.getOptions().getValidOptions().get("modifiedFiles").isValueSet()) {
            String modifiedFiles =
              inputs.getOptions().getValidOptions().get("modifiedFiles").getValue().toString();
            // A list such as "a.jar,b.jar" gives two keys, each with an empty set. Entries are not
            // trimmed, an empty entry between commas becomes File(""), and repeated paths collapse
            // into one key.
            for (String file : modifiedFiles.split(",")) {
              libraryFiles.put(new File(file), new LinkedHashSet<String>());
            }
          }
       
          if (inputs.getOptions().getValidOptions().get("logLevel").isValueSet()) {
            Level level =
              Level.parse(inputs.getOptions().getValidOptions().get("logLevel").getValue().toString());
            _log.setLevel(level);
          }
        }

        LibraryGenerator generator = new LibraryGeneratorImpl(new File(oracleHome));
        _log.info("Processing libraries at " + FileUtils.formatPath(oracleHome));
        if (libraryFiles.size() > 0) {
          String msg = "Files to be proccessed: " + "\n\r";
          for (File file : libraryFiles.keySet()) {
            msg += file + "\n\r";
          }
          _log.info(msg);
        }
        if (query) {
          Set<File> result = generator.queryLibraries(libraryFiles);
          if (result.size() > 0) {
            _log.info("Libraries that need regeneration: ");
            for (File library : result) {
              _log.info(library.getName());
            }
          } else {
            _log.info("There aren't any libraries that need regeneration.");
          }
        } else {
          generator.regenerateLibrary(libraryFiles, patchID, libraryType);
        }
        _log.info("Completed library regeneration at " + FileUtils.formatPath(oracleHome));
      } else {
        // A parse failure is only logged; main returns normally without regenerating anything.
        _log.info("Failed to parse library regeneration arguments: " + inputs.getErrorMessages());
      }
    } catch (InputHandlerException e) {
      e.printStackTrace();
    }
  }
}
