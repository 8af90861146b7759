/*
 * Generates Maven POM files and their companion location files for the components and feature sets
 * being installed, and passes every written file to the installer's de-install info. process is
 * called once per feature set: it registers modules for custom component POM definitions, default
 * per-file and per-library component modules, feature-library modules and a feature aggregate
 * module in static maps, and writes only the files whose contents are already known.
 * processPendingPOMs must then run once: it writes the deferred POMs whose dependencies come from
 * jar manifests or from other features, looking them up by path across every registered module,
 * and finally clears the maps. Generated artifact names that would repeat an earlier group, name
 * and version get a numeric suffix through the shared moduleCollisionList. Existing files are kept
 * unless overwriting was requested, and any such clash makes processPendingPOMs fail once all
 * files have been tried.
 */
package com.oracle.cie.gdr.maven;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.dependency.mgmt.Dependency;
import com.oracle.cie.dependency.mgmt.DependencyFileHandler;
import com.oracle.cie.dependency.mgmt.DependencyFileType;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.dependency.mgmt.GroupNameVersion;
import com.oracle.cie.dependency.mgmt.LegalInformation;
import com.oracle.cie.dependency.mgmt.Module;
import com.oracle.cie.dependency.mgmt.impl.DependencyImpl;
import com.oracle.cie.dependency.mgmt.impl.LegalInformationImpl;
import com.oracle.cie.dependency.mgmt.impl.ModuleImpl;
import com.oracle.cie.dependency.mgmt.xml.mvn.Model;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.LocationFile;
import com.oracle.cie.gdr.dao.cpd.PomReference;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.pom.PomArtifact;
import com.oracle.cie.gdr.dao.pom.PomComponentDefinition;
import com.oracle.cie.gdr.dao.pom.PomFeaturesetDefinition;
import com.oracle.cie.gdr.dao.pom.PomFile;
import com.oracle.cie.gdr.dao.pom.PomGroup;
import com.oracle.cie.gdr.dao.pom.PomGroupRef;
import com.oracle.cie.gdr.dao.pom.PomLibraryRef;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.libraries.DefaultLibraryInstallerWrapper;
import com.oracle.cie.gdr.libraries.JarLibraryHandler;
import com.oracle.cie.gdr.libraries.LibraryEntryLocation;
import com.oracle.cie.gdr.libraries.LibraryHandler;
import com.oracle.cie.gdr.libraries.LibraryKey;
import com.oracle.cie.gdr.libraries.LibraryTarget;
import com.oracle.cie.gdr.libraries.LibraryTargetHolder;
import com.oracle.cie.gdr.libraries.LibraryType;
import com.oracle.cie.gdr.libraries.LibraryVersion;
import com.oracle.cie.gdr.libraries.LibraryVisibility;
import com.oracle.cie.gdr.services.ComponentGroupIdService;
import com.oracle.cie.gdr.utils.FileUtils;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.version.VersionHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class PomProcessor {

  private static final Logger _log = Logger.getLogger(PomProcessor.class.getName());
  /**
   * Name of the bundled legal-information resource; loadLegalInfoFile also uses it as the name of
   * the temporary copy it writes in the working directory before parsing.
   */
  public static final String POM_LEGAL_INFO_FILE_NAME = "pom-legal-information.xml";
  /**
   * Directory under each product home where POM and location files go, joined with the platform
   * separator; getFilePath(String, GroupNameVersion, String) adds group, artifact and version
   * directories below it.
   */
  public static final String POM_DIRECTORY = "plugins" + File.separator + "maven";
  public static final String POM_PREFIX = "com.oracle.";
  /**
   * POM_PREFIX without its trailing dot. It is the fallback group for feature aggregate POMs, and
   * getPomArtifact expects exactly this group when it matches a reference against a generated
   * feature aggregate.
   */
  public static final String FEATURE_GROUP = POM_PREFIX.substring(0, POM_PREFIX.length() - 1);
  public static final String FEATURE_LIBRARY_GROUP = FEATURE_GROUP;
  /**
   * Same value as FEATURE_GROUP. It is the fallback group for component aggregate and library POMs
   * when no override group and no component group id are set, and the group getPomArtifact expects
   * for a generated component aggregate.
   */
  public static final String COMPONENT_GROUP = POM_PREFIX.substring(0, POM_PREFIX.length() - 1);
  public static final String COMP_LIBRARY_GROUP = COMPONENT_GROUP;
  public static final String OVERWRITE_PROPERTY = "POM_OVERWRITE";

  /**
   * Per component, a map from product-home-relative file path to the module that covers that path.
   * processCustomComponentPom creates the entry, and processDefaultComponentPom adds the default
   * file and library modules to it. The pending steps and resolveClasspathDependency use it to
   * turn manifest and Class-Path entries into dependencies. An existing entry also tells process
   * that the component was already handled.
   */
  private static final Map<Component, Map<String, Module>> compModules = 
    new HashMap<Component, Map<String, Module>>();
  /**
   * Per-file default artifact modules per component, keyed by path. processDefaultComponentPom
   * fills it, and generateComponentArtifactPoms writes their POM and location files once every
   * component is registered, so Class-Path entries can point at modules of any component.
   */
  private static final Map<Component, Map<String, Module>> defaultComponentModules = 
    new HashMap<Component, Map<String, Module>>();
  /**
   * Per feature set, a map from slash-separated library path to module, covering custom and
   * default feature-library modules. processCustomLibraryPoms always creates the entry, and
   * process treats its presence as a sign that the feature set was already handled.
   */
  private static final Map<FeatureSet, Map<String, Module>> featureModules = 
    new HashMap<FeatureSet, Map<String, Module>>();
  /**
   * Library keys whose POMs are written only by processPendingPOMs, because their dependencies
   * come from a merged jar manifest or from the final file layout. Since it is keyed by
   * LibraryKey, a later put for the same key replaces the earlier holder.
   */
  private static final Map<LibraryKey, LibraryTargetHolder> pendingPoms = 
    new HashMap<LibraryKey, LibraryTargetHolder>();
  /**
   * Feature aggregate module per feature set. processDefaultFeaturePom builds them without writing
   * them, and processPendingFeatureAggregatePoms adds links to dependent feature aggregates before
   * writing the file.
   */
  private static final Map<FeatureSet, Module> featureAggregatePoms = 
    new HashMap<FeatureSet, Module>();
  /**
   * Aggregate module built for each component by processDefaultComponentPom, cleared by
   * resetStatus.
   */
  private static final Map<Component, Module> componentAggregatePoms = 
    new HashMap<Component, Module>();
  /**
   * Product home of each default per-file artifact, keyed by the same path as
   * defaultComponentModules, so generateComponentArtifactPoms can rebuild the POM directory for
   * that file.
   */
  private static final Map<String, String> artifactProductHomes = 
    new HashMap<String, String>();
  /**
   * Product home chosen for each feature aggregate, used later to place its POM file under that
   * home's POM directory.
   */
  private static final Map<FeatureSet, String> featureProductHomes = 
    new HashMap<FeatureSet, String>();
  /**
   * Group id retrieved per feature set by generateFeatureGroupId. It is only stored when
   * non-empty, and processDefaultFeatureLibraryPom uses it as the group for feature library POMs.
   */
  public static final Map<FeatureSet, String> featureGroupIds = 
    new HashMap<FeatureSet, String>();
  /**
   * Modules produced by ref-id based component definitions, keyed by definition and merged across
   * all components of the install. processCustomFeaturePom expands pom-group-refs to ref-id
   * definitions through this map.
   */
  private static final Map<PomComponentDefinition, List<Module>> fileRefModules = 
    new HashMap<PomComponentDefinition, List<Module>>();
  // Used to avoid Module coordinate collisions
  public static final List<Module> moduleCollisionList = new ArrayList<Module>();

  /**
   * POM reader and writer, created on first use by initFileHandler. It must be set before any POM
   * is read or written; resetStatus leaves it in place.
   */
  private static DependencyFileHandler fileHandler = null;
  /**
   * Legal model parsed once from the bundled resource by legalizeModule and reused for every
   * module; it is never reset.
   */
  private static Model _legalModelInfo = null;
  private static final int BUFFER_SIZE = 1024;
  /**
   * Set when a POM or location file could not be written because it already existed.
   * processPendingPOMs throws at the end if it is set, and resetStatus clears it.
   */
  private static boolean errorsFound = false;
  /**
   * When true, existing POM and location files are overwritten instead of being reported. process
   * sets it and only resetStatus clears it, so it stays on for the rest of the install.
   */
  private static boolean _overwritePoms = false;

  /**
   * Lazily creates the POM file handler; both public entry points call it before any step that
   * reads or writes a POM.
   */
  private static void initFileHandler() throws DependencyManagementException {
    if (fileHandler == null) {
      fileHandler =
          DependencyManagementFactory.getInstance().getDependencyFileHandler(DependencyFileType.pom);
    }
  }
  
/*** 
 * COMPONENT POM PROCESSING METHODS    
 **/

  
  /**
   * Process component POM file definitions 
   * and return the modules generated for each
   * ref-id based definition
   * 
   * @param comp 
   * @param home
   * @param dirMap 
   * @param mode
   * @param holder
   * @param installer
   * @return
   * @throws GdrException
   * @throws IOException
   * @throws DependencyManagementException
   * @throws PomException
   */
  private static Map<PomComponentDefinition, List<Module>> processCustomComponentPom(Component comp, 
                                                                                    Home home, 
                                                                                    DirectoryMap dirMap,
                                                                                    Mode mode,
                                                                                    LibraryTargetHolder holder,
                                                                                    Installer installer)
    throws GdrException,
           IOException,
           DependencyManagementException {
    // Local map that shadows the static fileRefModules. It gets one entry per ref-id definition
    // that produced at least one module, and process merges it into the static map that
    // processCustomFeaturePom reads.
    Map<PomComponentDefinition, List<Module>> fileRefModules = 
      new HashMap<PomComponentDefinition, List<Module>>();
    // Maps a product-home-relative path to the module that claims it. It becomes this component's
    // compModules entry, which the default steps read so that they skip paths already covered by a
    // custom definition.
    Map<String, Module> customModules = new HashMap<String, Module>();
    
    // Modules are still built for a component already installed in the home, so other POMs can
    // depend on them, but no POM or location file is written for it.
    boolean generateFiles = !installer.getHome().getInstalledComponents().contains(
        new ComponentReference(comp.getName(), comp.getVersion()));
    
    for (PomGroup pomGroup : comp.getPomGroups()) {
      Collection<File> compPomFiles = new ArrayList<File>();
      // Each pom group resolves its own symbol. getProductHome throws PomException when the symbol
      // has no root directory, which ends the whole process call.
      String productHome = getProductHome(pomGroup.getSymbol(), dirMap);
      String pomsDir =
          home.getHome().getAbsolutePath() + File.separator + productHome + File.separator +
              POM_DIRECTORY;

      for (PomComponentDefinition compPom : pomGroup.getPoms()) {
        List<Module> fileRefList = new ArrayList<Module>();

          // process direct file/dir paths from POM definition
        if (compPom.getLocations() != null && !compPom.getLocations().isEmpty()) {
          validateArtifact(compPom);
          List<String> modulePaths = 
            getCompPomLocations(compPom, comp.getComponentTargets(), mode);
          // getCompPomLocations returns null when any single location could not be matched, so the
          // whole definition is skipped rather than registered with part of its files.
          if (modulePaths != null && !modulePaths.isEmpty()) {
            compPomFiles.addAll(processCompPomLocations(modulePaths, compPom, pomsDir,
                                                        customModules, generateFiles));
          }
        } 
        // process pom-ref library-ref definition
        else if (compPom.getLibraryRef() != null && holder != null) {
          validateArtifact(compPom);                                    
          List<String> modulePaths = 
            getLibraryLocation(compPom.getLibraryRef(), holder, comp, mode);
          if (modulePaths != null && !modulePaths.isEmpty()) {
            compPomFiles.addAll(processCompPomLocations(modulePaths, compPom, pomsDir,
                                                        customModules, generateFiles));
          }
        } 
        // process pom-ref ref-id file target definition
        else if (!StringUtil.isNullOrEmpty(compPom.getRefId())) {
          // Ref-id definitions are not validated as a whole; getRepoFileLocations checks the
          // group, artifact and version carried by each matching file target instead.
          Map<String, FileTarget> modulePaths = getRepoFileLocations(compPom, comp.getComponentTargets());
          if (modulePaths != null && !modulePaths.isEmpty()) {
            compPomFiles.addAll(processRepoFileLocations(modulePaths, pomsDir, compPom, fileRefList,
                                                         customModules, generateFiles));
          }
        }
        
       // Only the ref-id branch fills fileRefList, so definitions with locations or a library
       // reference never get an entry in the returned map.
       if (!fileRefList.isEmpty()) {
         fileRefModules.put(compPom, fileRefList);
       } 
      }
      // The files written for a pom group are handed to the installer once, after all of the
      // group's definitions are handled.
      if (!compPomFiles.isEmpty()) {
        installer.addExtraFilesToDeInstallInfo(comp.getName(), comp.getVersion(), 
                                               compPomFiles, false); 
      }
    }
    // The entry is stored even when empty. processDefaultComponentArtifacts and
    // processDefaultComponentLibraryPom read it without a null check, and process uses its
    // presence to skip the component on later calls.
    compModules.put(comp, customModules);
    return fileRefModules;
  }

  /**
   * Builds one module from a definition's declared coordinates for all of its resolved paths,
   * writes its POM and location file when allowed, and returns the files written.
   */
  private static Collection<File> processCompPomLocations(List<String> modulePaths, 
                                                          PomComponentDefinition compPom,
                                                          String pomsDir, 
                                                          Map<String, Module> customModules,
                                                          boolean generateFiles) throws IOException,
                                                                              DependencyManagementException {
    Collection<File> compPomFiles = new ArrayList<File>();
    // A single module stands for every path. With several locations, each path carries a
    // classifier prefix, and the location file lists all of them, one per line in the given order.
    Module subModule =
      new ModuleImpl(compPom.getGroup(), compPom.getArtifact(), compPom.getVersion(),
                     compPom.getType());
    
    // The explicit dependency-version is stored as a module property so that
    // processDefaultComponentPom can use it in the aggregate POM instead of a range derived from
    // the module version.
    if(!StringUtil.isNullOrEmpty(compPom.getDependencyVersion())) {
      Properties props = new Properties();
      props.put("dependency-version", compPom.getDependencyVersion());
      subModule.setProperties(props);
    }
    
    if (generateFiles) {
      File pomFile = getFilePath(pomsDir, subModule, "pom");
      generatePomFile(subModule, pomFile);
      compPomFiles.add(pomFile);
      File locationFile = getFilePath(pomsDir, subModule, "location");
      generateLocationFile(locationFile, modulePaths);
      compPomFiles.add(locationFile);
    }
    
    // Declared coordinates go into the collision list as they are and are never renamed, so names
    // generated later move away from them.
    moduleCollisionList.add(subModule); 
    
    // Only definitions marked for the aggregate POM are keyed by path. getFilePath removes a
    // classifier prefix, so sources: ph/lib/a.jar is keyed as ph/lib/a.jar.
    if (compPom.getIncludeInAggregatePom()) {
      for (String modulePath : modulePaths) {
        customModules.put(getFilePath(modulePath), subModule);
      }
    }
    return compPomFiles;
  }

  /**
   * Builds one module per file target matched by a ref-id, each with its own coordinates and its
   * own one-line location file, and returns the files written.
   */
  private static Collection<File> processRepoFileLocations(Map<String, FileTarget> modulePaths,
                                                           String pomsDir, 
                                                           PomComponentDefinition compPom,
                                                           List<Module> fileRefList,
                                                           Map<String, Module> customModules,
                                                           boolean generateFiles) throws IOException,
                                                                                       DependencyManagementException {
    Collection<File> compPomFiles = new ArrayList<File>();
    for (Map.Entry<String, FileTarget> modulePath : modulePaths.entrySet()) {
      FileTarget fileTarget = modulePath.getValue();
      // A file target without a type yields a jar module.
      String type = StringUtil.isNullOrEmpty(fileTarget.getType()) ? "jar" : fileTarget.getType();
      Module subModule =
        new ModuleImpl(fileTarget.getGroup(), fileTarget.getArtifact(), fileTarget.getVersion(), 
                       type);
      // Every module goes into fileRefList whatever the aggregate flag says, because
      // pom-group-refs in feature POMs expand a ref-id definition through this list.
      fileRefList.add(subModule);

      if (generateFiles) {
        File pomFile = getFilePath(pomsDir, subModule, "pom");
        generatePomFile(subModule, pomFile);
        compPomFiles.add(pomFile);
        File locationFile = getFilePath(pomsDir, subModule, "location");
        generateLocationFile(locationFile, FileUtils.formatPath(modulePath.getKey()));
        compPomFiles.add(locationFile);
      }
      
      moduleCollisionList.add(subModule);
      
      if (compPom.getIncludeInAggregatePom()) {
        customModules.put(FileUtils.formatPath(modulePath.getKey()), subModule);
      }
    }
    return compPomFiles; 
  }

  /**
   * Process component POM generation 
   * for non-definition cases
   * 
   * @param comp
   * @param home
   * @param dirMap
   * @param mode
   * @param installer
   * @param holder
   * @return
   * @throws GdrException
   * @throws IOException
   * @throws DependencyManagementException
   * @throws InstantiationException 
   * @throws IllegalAccessException 
   * @throws InvocationTargetException 
   * @throws NoSuchMethodException 
   * @throws ClassNotFoundException 
   */
  private static Map<Component, Module> processDefaultComponentPom(Component comp, 
                                                     Home home,
                                                     DirectoryMap dirMap,
                                                     Mode mode, 
                                                     Installer installer, 
                                                     LibraryTargetHolder holder)
    throws DependencyManagementException,
           GdrException,
           IOException, ClassNotFoundException, NoSuchMethodException, 
           InvocationTargetException, IllegalAccessException, 
           InstantiationException {
    // fileModules holds per-file or static POM modules and libraryModules the default library
    // modules. Both feed the aggregate's dependencies and are then merged into the component's
    // compModules entry.
    Map<String, Module> fileModules = new HashMap<String, Module>();
    Map<String, Module> libraryModules = new HashMap<String, Module>();
    Map<Component, Module> moduleMap = new HashMap<Component, Module>();
    // Taken from the component's first file map symbol; this is where the component aggregate POM
    // is placed.
    String compProductHome = getComponentProductHome(comp, dirMap);

    boolean generateFiles = !installer.getHome().getInstalledComponents().contains(
        new ComponentReference(comp.getName(), comp.getVersion()));
    

    // The value true builds per-file and library modules, and static-poms-only reads existing POMs
    // instead. Any other value builds nothing and returns an empty map.
    if (comp.getPomGen().equals("true") || comp.getPomGen().equals("static-poms-only")) {
            
      if (comp.getPomGen().equals("true")) {
        fileModules.putAll(processDefaultComponentArtifacts(comp, dirMap, installer));
        // The per-file modules are also queued here. Their files are written only in
        // processPendingPOMs, once every component's modules are known for Class-Path lookups.
        defaultComponentModules.put(comp, fileModules);
        libraryModules.putAll(processDefaultComponentLibraryPom(comp, home, dirMap, mode,
                                                                installer, holder, generateFiles));
        
      } else if (comp.getPomGen().equals("static-poms-only")) {
        fileModules.putAll(processStaticComponentArtifacts(comp, home, dirMap));
      }

      // The dependency order is library modules, then custom modules, then per-file modules. Only
      // custom modules are checked for duplicates, which relies on DependencyImpl equality.
      List<Dependency> dependencies = new ArrayList<Dependency>();
      
      for (Module module : libraryModules.values()) {
        dependencies.add(new DependencyImpl(module.getGroup(), module.getName(), 
                                            generateDependencyVersion(module.getVersionString()), 
                                            module.getType()));
      }
      
     Map<String, Module> customModules = compModules.get(comp);
        
      if (customModules != null && !customModules.isEmpty()) {
        for (Module module : customModules.values()) {
          
          Properties props = module.getProperties();
          // A custom module whose dependency-version property is, for example, [1.0,2.0) keeps
          // that range. Without the property, generateDependencyVersion derives a range from the
          // module version.
          String version = 
              props != null && !StringUtil.isNullOrEmpty(props.getProperty("dependency-version")) ? 
                  props.getProperty("dependency-version") : generateDependencyVersion(module.getVersionString());
 
          Dependency dependency = new DependencyImpl(module.getGroup(), module.getName(), 
                                                     version,
                                                     module.getType());
          if (!dependencies.contains(dependency)) {
            dependencies.add(dependency);
          }
        }
      } 
      
      for (Module module : fileModules.values()) {
        dependencies.add(new DependencyImpl(module.getGroup(), module.getName(), 
                                            generateDependencyVersion(module.getVersionString()), 
                                            module.getType()));
      }

      // Without any dependency, no aggregate is built and the component has no entry in the
      // returned map, so feature aggregates do not link to it.
      if (!dependencies.isEmpty()) {
        // Group precedence: the override group, then the component's own group id, then
        // COMPONENT_GROUP.
        String groupId = 
          comp.getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(comp.getDefaultPomOverride().getGroup())
          ? comp.getDefaultPomOverride().getGroup()
          : StringUtil.isNullOrEmpty(comp.getGroupId())
            ? COMPONENT_GROUP
            : comp.getGroupId();
        // The override version wins. Otherwise generateVersion pads the component version, for
        // example 12.2.1 becomes 12.2.1-0-0.
        String version = 
          comp.getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(comp.getDefaultPomOverride().getVersion()) 
          ? comp.getDefaultPomOverride().getVersion()
          : generateVersion(comp.getVersion());
        String artifact = comp.getName();
        boolean artifactOverride = false;
        if (comp.getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(comp.getDefaultPomOverride().getArtifact())) {
          artifact = comp.getDefaultPomOverride().getArtifact();
          artifactOverride = true;
        }
        
        String pomsDir =
            home.getHome().getAbsolutePath() + File.separator + compProductHome + File.separator +
                POM_DIRECTORY;
        Module module = new ModuleImpl(groupId, artifact, version, "pom");
        
        // An override artifact name is used exactly as given. A name taken from the component is
        // renamed by recalculateModule if group, name and version are already in use, for example
        // core becomes core.1.
        if (!artifactOverride) {
          recalculateModule(module);
        }
        
        // Registering after any rename lets later modules compare against the final coordinates.
        moduleCollisionList.add(module);
        
        module.setDependencies(dependencies);
        componentAggregatePoms.put(comp, module);
        
        // The aggregate POM has no location file, because it stands for no single file.
        if (generateFiles) {
          File pomFile = getFilePath(pomsDir, module, "pom");
          Collection<File> compPomFiles = new ArrayList<File>();
          generatePomFile(module, pomFile, comp);
          compPomFiles.add(pomFile);
          installer.addExtraFilesToDeInstallInfo(comp.getName(), comp.getVersion(), 
                                                 compPomFiles, false);
        }

        moduleMap.put(comp, module);
        
        // Merging the default modules into the compModules entry makes them findable by path for
        // manifest and Class-Path resolution. This only happens when an aggregate was built.
        compModules.get(comp).putAll(fileModules);
        compModules.get(comp).putAll(libraryModules);
      }
      
      else {
        _log.info("Skipping aggregate POM generation for component " + comp.getName() +
                  " since its POM doesn't contain any dependencies.");
      }
    }
    return moduleMap;    
}

  private static Map<String, Module> processDefaultComponentArtifacts(Component comp,
                                                     DirectoryMap dirMap, Installer installer) throws DependencyManagementException,
                                                                                       GdrException,
                                                                                       IOException {
    // The custom entry must already exist, so processCustomComponentPom has to run first for this
    // component.
    Map<String, Module> customModules = compModules.get(comp);
    // Suppressed paths are built as product home, separator and formatted file, the same shape as
    // the formatted destinations compared below.
    Collection<String> suppressedArtifacts = generateSuppressList(comp.getSuppressPoms(), dirMap);
    Map<String, Module> fileModules = new HashMap<String, Module>();
                                                                
    for (ComponentTarget compTarget : comp.getComponentTargets()) {
      // Only targets whose file map enables POM generation contribute artifacts.
      if (compTarget.getComponentFileMap().hasPomGen()) {
        String productHome = getProductHome(compTarget.getSymbol(), dirMap);
        for (FileTarget file : compTarget.getFileTargets()) {
          String dest = FileUtils.formatPath(file.getDest());
          // A destination qualifies when it is a file ending in .jar, .ejb, .rar or .par, does not
          // sit below a plugins/maven directory, is not claimed by a custom definition and is not
          // suppressed.
          if (file.isFile() && isMavenType(dest) && !isMavenPlugin(dest) &&
            !customModules.keySet().contains(dest) && !suppressedArtifacts.contains(dest)) {
            // generateArtifactModule applies collision renaming before the module is registered
            // here.
            Module fileModule = generateArtifactModule(comp, file);
            fileModules.put(dest, fileModule);
            moduleCollisionList.add(fileModule);
            // The product home is recorded per path because the POM file is written later, when
            // the component target is no longer at hand.
            artifactProductHomes.put(dest, productHome);
          }
        }
      }
     }
    return fileModules;
  }

  private static Map<String, Module> processStaticComponentArtifacts(Component comp,
                                                   Home home,
                                                   DirectoryMap dirMap) throws GdrException,
                                                                                 DependencyManagementException,
                                                                                 IOException {
   Map<String, Module> fileModules = new HashMap<String, Module>();
   
    // Each static POM is located as home/productHome/file. A symbol with no product home, or a
    // missing file, is logged and skipped.
    for (PomReference pomRef : comp.getStaticPoms()) {
      String productHome = getProductHome(pomRef.getSymbol(), dirMap);

      if (!StringUtil.isNullOrEmpty(productHome)) {
        File staticPomFile = new File(home.getHome(), productHome + File.separator + pomRef.getFile());
        if (staticPomFile.exists()) {
          // fileHandler must already be set by initFileHandler. The existing POM is read back as a
          // module, with its own coordinates and dependencies.
          Module module = fileHandler.readDependenciesFile(staticPomFile);
          // The key is the path found in the POM's sibling location file, or the POM's own path
          // when there is none, so other POMs can depend on it by path.
          fileModules.put(getStaticPomFilePath(staticPomFile), module);
          moduleCollisionList.add(module);
        } else {
          _log.warning("Static POM file doesn't exist: " + staticPomFile.getAbsolutePath());
        }
      } else {
        _log.warning("Symbol " + pomRef.getSymbol() + " not found for static POM " + pomRef.getFile());
      }
    }
    
    return fileModules;
  }
  
  private static Map<String, Module> processDefaultComponentLibraryPom(Component comp, 
                                                                Home home, 
                                                                DirectoryMap dirMap, 
                                                                Mode mode, 
                                                                Installer installer,
                                                                LibraryTargetHolder holder, 
                                                                boolean generateFiles) throws DependencyManagementException,
                                                                                              GdrException,
                                                                                              IOException, ClassNotFoundException, 
                                                                                              NoSuchMethodException, InvocationTargetException, 
                                                                                              IllegalAccessException, 
                                                                                              InstantiationException {
    // compModules must already hold this component's entry, so processCustomComponentPom must have
    // run for it.
    Map<String, Module> customModules = compModules.get(comp);
    Map<String, Module> libraryModules = new HashMap<String, Module>();

    /* generate poms for default library handling */
    if (comp.getPomGen().equals("true")) {
      final Collection<File> compPomFiles = new ArrayList<File>();
      
      for (LibraryKey key : holder.getLibraryKeys()) {
        // Keys with library type none, with visibility none or with POM generation off are
        // skipped.
        if (!LibraryType.none.equals(key.getType()) && !key.getVisibility().equals(LibraryVisibility.none) && key.getPomGen()) {
          for (LibraryTarget target : holder.getLibraryTargets(key)) {
            // Targets owned by other components are left for those components' own calls.
            if (target.getComponent().equals(comp)) {
              boolean pendingPom = false;
              // The handler for the key's type must be a JarLibraryHandler, or the cast throws
              // ClassCastException. It gets the home and installer before it is asked for paths.
              JarLibraryHandler libHandler = (JarLibraryHandler)key.getType().getHandler();
              libHandler.setHome(home);
              libHandler.setInstallerWrapper(new DefaultLibraryInstallerWrapper(installer));
              
              /* paths need to be converted to product home-based, not gdr home-based */
              String modulePath = FileUtils.formatPath(libHandler.getAbsoluteComponentJarPaths(key, target).get(0));
              // Only the first absolute jar path of the target is used for the library.
              modulePath = FileUtils.formatPath(modulePath, "/");
              String regex = FileUtils.formatPath(home.toString(), "/");
              String productHome = target.getProductHome(mode);
              // Rebuilds the path relative to the product home. For example, if home.toString() is
              // /h, the jar is /h/lib/x.jar and the product home is ph, libPath becomes
              // ph/lib/x.jar after formatting.
              String libPath = FileUtils.formatPath(productHome + modulePath.replaceFirst(Pattern.quote(regex), ""));              

              // A path already covered by a custom definition gets no default library module.
              if (!customModules.containsKey(libPath)) {
                List<Dependency> dependencies = new ArrayList<Dependency>();
                // A manifest library becomes a pom-type aggregate whose dependencies are the
                // modules of its entries, looked up first among this component's per-file modules
                // and then among its custom modules.
                if (LibraryType.manifest.equals(key.getType())){
                    for (LibraryEntryLocation entry : target.getEntryLocations(mode)){
                      String filePath = FileUtils.formatPath(entry.getFullPath());
                      Map<String, Module> fileModules = defaultComponentModules.get(comp);
                      if (fileModules != null && fileModules.containsKey(filePath)) {
                        Module fileModule = fileModules.get(filePath);
                        Dependency dep = 
                          new DependencyImpl(fileModule.getGroup(), fileModule.getName(), 
                                             generateDependencyVersion(fileModule.getVersionString()), 
                                             fileModule.getType());
                        dependencies.add(dep);
                      } else if (customModules.containsKey(filePath)){
                        Module module = customModules.get(filePath);
                        Dependency dep = 
                          new DependencyImpl(module.getGroup(), module.getName(), 
                                             generateDependencyVersion(module.getVersionString()), 
                                             module.getType());
                        if (!dependencies.contains(dep)) {
                          dependencies.add(dep);
                        }
                      }
                    }
                  } 
                  else if (LibraryType.mergedJar.equals(key.getType()) && target.getLibrary().getClasspathJars() != null) {
                    pendingPom = true;
                  }

                // Group precedence: the library's override group, then the component group id,
                // then COMP_LIBRARY_GROUP.
                String groupId = 
                  target.getLibrary().getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(target.getLibrary().getDefaultPomOverride().getGroup())
                  ? target.getLibrary().getDefaultPomOverride().getGroup()
                  : StringUtil.isNullOrEmpty(comp.getGroupId())
                    ? COMP_LIBRARY_GROUP
                    : comp.getGroupId();
                // The artifact name defaults to component name, dot and library name, for example
                // core.api for component core and library api.
                String artifact = comp.getName() + "." + key.getName();
                boolean artifactOverride = false;
                if (target.getLibrary().getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(target.getLibrary().getDefaultPomOverride().getArtifact())) {
                  artifact = target.getLibrary().getDefaultPomOverride().getArtifact();
                  artifactOverride = true;
                }
                String version = 
                  target.getLibrary().getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(target.getLibrary().getDefaultPomOverride().getVersion())
                  ? target.getLibrary().getDefaultPomOverride().getVersion()
                  : generateVersion(target.getVersion().toString());
                // Manifest libraries produce pom-type modules and every other library type
                // produces jar-type modules.
                String type = LibraryType.manifest.equals(key.getType()) ? "pom" : "jar";
                String pomsDir =
                    home.getHome().getAbsolutePath() + File.separator + productHome + File.separator +
                        POM_DIRECTORY;
                Module module = new ModuleImpl(groupId, artifact, version, type);

                if (!artifactOverride) {
                  recalculateModule(module);
                }
                
                moduleCollisionList.add(module);
                
                // A module that is not pending is written now. Non-manifest libraries also get a
                // location file pointing at the library's path.
                if (!pendingPom) {
                  if (!dependencies.isEmpty()) {
                    module.setDependencies(dependencies);
                  }
                  if (generateFiles) {
                    File pomFile = getFilePath(pomsDir, module, "pom");

                    generatePomFile(module, pomFile, comp, key);
                    compPomFiles.add(pomFile);
                    
                    if (!LibraryType.manifest.equals(key.getType())) {
                      File locationFile = getFilePath(pomsDir, module, "location");
                      generateLocationFile(locationFile, libPath);
                      compPomFiles.add(locationFile);
                    }
                  }
                } else if (generateFiles) {
                    // Pending POMs are queued only when files are to be generated.
                    // processPendingPOMs then writes them without checking again.
                    pendingPoms.put(key, holder);
                }
                
                // Registered even when pending, so the aggregate POM and later lookups see it.
                // processPendingComponentPom recovers the possibly renamed name from compModules
                // under this same path.
                libraryModules.put(libPath, module);
              }
            }
          }
        }
      }
      if (!compPomFiles.isEmpty()) {
        installer.addExtraFilesToDeInstallInfo(comp.getName(), comp.getVersion(), 
                                               compPomFiles, false); 
      }
    }
    return libraryModules;
 }
 
  /***
   * Processes location files defined in the component
   * 
   * @param comp
   * @param home
   * @param dirMap
   * @param installer
   * @throws GdrException
   * @throws IOException
   */
  private static void processLocationFiles(Component comp, Home home, DirectoryMap dirMap,
                                               Installer installer) throws GdrException,
                                                                           IOException {
      // Writes each location file a component declares, but only when its content names a file
      // that one of the component's targets with the same symbol installs.
      Collection<File> locationFiles = new ArrayList<File>();

      boolean generateFiles = !installer.getHome().getInstalledComponents().contains(
              new ComponentReference(comp.getName(), comp.getVersion()));
      
      for (LocationFile locFile : comp.getLocationFiles()) {
        String productHome = getProductHome(locFile.getSymbol(), dirMap);
        // Content is the product home, a separator and the formatted content, the same shape as a
        // formatted target destination, so the two can be compared directly.
        String content = productHome + File.separator + FileUtils.formatPath(locFile.getContent());
        File file = null;
        
        for (ComponentTarget compTarget : comp.getComponentTargets()) {
          if (compTarget.getSymbol().equals(locFile.getSymbol())) {        
            for (FileTarget fileTarget : compTarget.getFileTargets()) {
              if (FileUtils.formatPath(fileTarget.getDest()).equals(content)) {
                // The location file itself lives at the declared path under the same product home.
                file = new File(home.getHome(), productHome + File.separator + locFile.getPath());
                break;
              }
            }
            // The first matching target with the same symbol wins. A declaration with no match
            // writes nothing and is silently skipped.
            if (file != null && generateFiles) {
             generateLocationFile(file, content);
             locationFiles.add(file);
             break;
            }
          }
        }
        if (!locationFiles.isEmpty()) {
          installer.addExtraFilesToDeInstallInfo(comp.getName(), comp.getVersion(),
                                                 locationFiles, false);
        }
    }
}

  
  /***
   * FEATURESET POM PROCESSING METHODS      
   **/
  
  
  /**
   * Process feature library POM definitions 
   * 
   * @param feature 
   * @param holder
   * @param home
   * @param installer
   * @param mode
   * @param dirMap 
   * @throws GdrException
   * @throws IOException
   * @throws DependencyManagementException
   */
  private static void processCustomLibraryPoms(FeatureSet feature,
                                               LibraryTargetHolder holder, Home home,
                                               Installer installer,
                                               Mode mode, DirectoryMap dirMap) throws GdrException,
                                                                                      IOException,
                                                                                      DependencyManagementException {
    // Collects feature-library modules keyed by slash-separated path; the map becomes this
    // feature's featureModules entry.
    Collection<File> pomFiles = new ArrayList<File>();
    Map<String, Module> featureLibraryModules = new HashMap<String, Module>();
    
    // A feature set already installed in the home gets its modules built but no files written.
    boolean generateFiles = !installer.getHome().getInstalledFeatures().contains(feature);
    
    // process featureset-managed poms
    for (PomFeaturesetDefinition pom : feature.getPoms()) {
      if (pom.getLibraryRef() != null) {
        validateArtifact(pom);                
        String modulePath = "";
        // Scans every feature library key. If several match the referenced name and version, the
        // last one wins. The path is the library's product home plus its first featureset jar
        // location.
        for (LibraryKey key : holder.getFeatureLibraryKeys()) {
          if (key.getName().equals(pom.getLibraryRef().getName()) && key.getVersion().equals(pom.getLibraryRef().getVersion())) {
            FeatureLibrary flib = holder.getFeatureLibrary(key);
            modulePath = FileUtils.formatPath(holder.getProductHome(flib, mode) + 
                                              File.separator + holder.getFeaturesetJarLocations(key).get(0));
          }
        }
        
        // A library reference with no matching key is skipped without a warning.
        if (!StringUtil.isNullOrEmpty(modulePath)) {
            
          String productHome = getProductHome(pom.getSymbol(), dirMap);
          String pomsDir =
            home.getHome().getAbsolutePath() + File.separator + productHome + File.separator +
            POM_DIRECTORY;
          // Feature library POMs always use the jar type and the declared coordinates, without
          // collision renaming.
          Module subModule =
            new ModuleImpl(pom.getGroup(), pom.getArtifact(), pom.getVersion(), "jar");

          if (generateFiles) {
            File pomFile = getFilePath(pomsDir, subModule, "pom");
            generatePomFile(subModule, pomFile);
            pomFiles.add(pomFile);
            
            File locationFile = getFilePath(pomsDir, subModule, "location");
            generateLocationFile(locationFile, modulePath);
            pomFiles.add(locationFile);
          }
          
          moduleCollisionList.add(subModule);
          
          // Keys use forward slashes, matching the libPath that processDefaultFeatureLibraryPom
          // computes and checks for custom coverage.
          featureLibraryModules.put(FileUtils.formatPath(modulePath, "/"), subModule);
        }
      }
    }
    if (!pomFiles.isEmpty()) {
      installer.addExtraFilesToDeInstallInfo(feature.getName(), feature.getVersion(),
                                             pomFiles, true);
    }
    // The entry is stored even when empty. processDefaultFeatureLibraryPom and
    // processDefaultFeaturePom read it without a null check, and process treats its presence as
    // already processed.
    featureModules.put(feature, featureLibraryModules);
  }

  /**
   * Process FeatureSet POM definitions
   * 
   * @param feature
   * @param components
   * @param dirMap 
   * @param home
   * @param installer
   * @param fileRefModules
   * @throws GdrException
   * @throws IOException
   * @throws DependencyManagementException
   */
  private static void processCustomFeaturePom(FeatureSet feature,
                                     Set<Component> components, 
                                     DirectoryMap dirMap,
                                     Home home,
                                     Installer installer, 
                                     Map<PomComponentDefinition, List<Module>> fileRefModules) throws GdrException,
                                                                                                      IOException,
                                                                                                      DependencyManagementException {
    // Builds one pom-type aggregate per feature POM definition without a library reference, with
    // dependencies from its pom-refs and pom-group-refs.
    ComponentHelper compHelper = ComponentHelper.getInstance();
    Collection<File> pomFiles = new ArrayList<File>();

    boolean generateFiles = !installer.getHome().getInstalledFeatures().contains(feature);

    for (PomFeaturesetDefinition pom : feature.getPoms()) {
      // Definitions with a library reference were handled by processCustomLibraryPoms.
      if (pom.getLibraryRef() == null) {
        validateArtifact(pom);
        List<Dependency> dependencies = new ArrayList<Dependency>();
        String productHome = getProductHome(pom.getSymbol(), dirMap);
        String pomsDir =
            home.getHome().getAbsolutePath() + File.separator + productHome + File.separator +
                POM_DIRECTORY;
        for (PomArtifact pomRef : pom.getPomRefs()) {
          FeatureSetHelper helper = FeatureSetHelper.getInstance();
          // A fresh visited set per reference lets getPomArtifact search dependent feature sets
          // without revisiting any of them.
          Set<FeatureSet> cycleCheck = new HashSet<FeatureSet>();
          validateArtifact(pomRef);
          PomArtifact dependencyPom =
            getPomArtifact(pomRef, components, feature, installer, compHelper, helper, cycleCheck);
          if (dependencyPom != null) {
            // The matched definition's own dependency-version wins over the reference's.
            // getDependencyVersion throws PomException when neither is set.
            String dependencyVersion = getDependencyVersion(dependencyPom, pomRef.getDependencyVersion());
            Dependency dependency =
              new DependencyImpl(pomRef.getGroup(), pomRef.getArtifact(), dependencyVersion,
                                 dependencyPom.getType());
            dependencies.add(dependency);
          } else {
            // An unresolved reference is only logged, and the POM is written without that
            // dependency.
            _log.warning("Unable to locate pom-ref in feature " + feature + " :" + pomRef);
          }
        }
        for (PomGroupRef pomGroupRef : pom.getPomGroupRefs()) {
          // The first pom group with the same name and version among this feature's components is
          // used.
          PomGroup pomGroup = getPomGroup(pomGroupRef, components);
          if (pomGroup != null) {

            for (PomComponentDefinition compPom : pomGroup.getPoms()) {
              String dependencyVersion =
                getDependencyVersion(compPom, pomGroupRef.getDependencyVersion());
              
              // A ref-id definition adds one dependency per module it produced, all with the
              // group's dependency version and jar type. Other definitions add a single jar
              // dependency with their declared coordinates.
              if (!StringUtil.isNullOrEmpty(compPom.getRefId())) {
                // Ref-id definitions expand to the modules that processCustomComponentPom recorded
                // for them in this install.
                List<Module> moduleList = fileRefModules.get(compPom);
                if (moduleList != null) {
                  for (Module module : moduleList) {
                    Dependency dependency =
                      new DependencyImpl(module.getGroup(), module.getName(), dependencyVersion, "jar");
                    dependencies.add(dependency);
                  }
                }
              } else {
                Dependency dependency =
                  new DependencyImpl(compPom.getGroup(), compPom.getArtifact(), dependencyVersion, "jar");
                dependencies.add(dependency);
              }
            }
          } else {
            _log.warning("Unable to locate pom-group-ref in feature " + feature + " :" + pomGroupRef);
          }
        }
        
        // Declared feature POM coordinates are registered for collision checks but never renamed.
        Module module = new ModuleImpl(pom.getGroup(), pom.getArtifact(), pom.getVersion(), "pom");
        module.setDependencies(dependencies);
        moduleCollisionList.add(module);

        if (generateFiles) {
          File pomFile = getFilePath(pomsDir, module, "pom");
          generatePomFile(module, pomFile); 
          pomFiles.add(pomFile);
        }
      }
    }
    
    if (!pomFiles.isEmpty()) {
      installer.addExtraFilesToDeInstallInfo(feature.getName(), feature.getVersion(),
                                              pomFiles, true);
    }
  }

  /**
   * Builds the reference list and featureset-managed pom hierarchy    
   *     
   * @param components
   * @param holder
   * @param mode
   * @param dirMap
   * @param installer
   * @param compModules
   * @throws GdrException
   * @throws IOException
   * @throws DataHandlerException
   * @throws DependencyManagementException
   * @throws ClassNotFoundException 
   * @throws InstantiationException 
   * @throws IllegalAccessException 
   * @throws InvocationTargetException 
   * @throws NoSuchMethodException 
   */
  private static void processDefaultFeaturePom(Set<Component> components, LibraryTargetHolder holder,
                                        Mode mode,
                                        DirectoryMap dirMap,
                                        Installer installer, 
                                        Map<Component, Module> compModules) throws DependencyManagementException,
                                                                                   GdrException, IOException,
                                                                                   DataHandlerException, ClassNotFoundException, 
                                                                                   NoSuchMethodException, InvocationTargetException, 
                                                                                   IllegalAccessException, 
                                                                                   InstantiationException {
      
    // Builds the default aggregate module for a feature set, linking its library modules and the
    // aggregates of its POM-enabled components. The file itself is written later.
    FeatureSet feature = holder.getFeature();
    List<Module> componentModules = new ArrayList<Module>();

    /* generate default feature-pom for featureset-managed poms */
    if (feature.hasPomGen()) {
        

      // This must run before the library step, because it fills featureGroupIds, which
      // processDefaultFeatureLibraryPom uses as the library group.
      String groupId = generateFeatureGroupId(feature, components, installer);

      processDefaultFeatureLibraryPom(installer, holder, mode);
      List<Dependency> dependencies = new ArrayList<Dependency>();
      // The first non-empty source wins: a component's symbol, the first feature library's product
      // home, then dependent feature sets recursively.
      String productHome = getFeatureSetProductHome(feature, holder, mode, dirMap, installer);

      // Without a product home, nothing is recorded for the feature and no aggregate is built.
      if (!StringUtil.isNullOrEmpty(productHome)) { 
          // link all featureset-managed poms with current feature pom
        featureProductHomes.put(feature, productHome);
          
        // Links every feature module, covering the custom and default feature libraries registered
        // so far.
        for (Module module : featureModules.get(feature).values()) {
          Dependency dep;
          dep = new DependencyImpl(module.getGroup(), module.getName(), 
                                   generateDependencyVersion(module.getVersionString()), 
                                   module.getType());
          dependencies.add(dep);
        }
        
        // link all required component poms with current feature pom
        for (ComponentReference compRef : feature.getComponentReferences()) {
          if (compRef.hasPomGen()) {
            Component comp = ComponentHelper.getInstance().getComponent(components, compRef);
            if (comp != null) {  
              // compModules here is the parameter holding the aggregate modules built during this
              // process call, not the static path map. Components handled by an earlier call are
              // not in it and so are not linked.
              Module compModule = compModules.get(comp);
              if (compModule != null) {
                Dependency dep;
                dep = new DependencyImpl(compModule.getGroup(), compModule.getName(), 
                                         generateDependencyVersion(compModule.getVersionString()), 
                                         compModule.getType());
                dependencies.add(dep);
                componentModules.add(compModule);
              }
            }
          }
        }
        // An aggregate is only built when something links to it. Otherwise the feature gets no
        // entry in featureAggregatePoms and no POM.
        if (!dependencies.isEmpty()) {
          String version = feature.getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(feature.getDefaultPomOverride().getVersion())
                  ? feature.getDefaultPomOverride().getVersion()
                  : generateVersion(feature.getVersion());
          String artifact = feature.getName();
          boolean artifactOverride = false;
          if (feature.getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(feature.getDefaultPomOverride().getArtifact())) {
            artifact = feature.getDefaultPomOverride().getArtifact();
            artifactOverride = true;
          }
        
        // generate feature aggregate pom data
          Module module = new ModuleImpl(groupId, artifact, version, "pom");
          
          // A generated artifact name is renamed on collision, while an override name is kept as
          // given.
          if (!artifactOverride) {
            recalculateModule(module);
          }

          moduleCollisionList.add(module);
          
          module.setDependencies(dependencies);
          // The file is written by processPendingFeatureAggregatePoms, after links to dependent
          // feature aggregates are added.
          featureAggregatePoms.put(feature, module);
        }

        else {
          _log.info("Skipping aggregate POM generation for featureset " + feature.getName() +
                    " since its POM doesn't contain any dependencies.");

        }
      }
    }
}
  
  /**
   * Prepares default library pom modules for 
   * featureset associated libraries; their files
   * are written once the pending POMs are processed
   * 
   * @param installer
   * @param holder
   * @param mode
   * @throws DependencyManagementException 
   * @throws IOException 
   * @throws PomException 
   * @throws ClassNotFoundException 
   * @throws InstantiationException 
   * @throws IllegalAccessException 
   * @throws InvocationTargetException 
   * @throws NoSuchMethodException 
   */
  private static void processDefaultFeatureLibraryPom(Installer installer, 
                                               LibraryTargetHolder holder, Mode mode) throws DependencyManagementException,
                                                                                             IOException, GdrException, ClassNotFoundException, 
                                                                                             NoSuchMethodException, InvocationTargetException, 
                                                                                             IllegalAccessException, InstantiationException {
    
    // Registers default modules for the feature's libraries and queues them for writing. Nothing
    // is written here, because the jar contents are not final yet.
    Home home = installer.getHome();
    FeatureSet feature = holder.getFeature();
    Map<String, Module> featureLibraryModules = new HashMap<String, Module>();
    
    boolean generateFiles = !installer.getHome().getInstalledFeatures().contains(feature);
    
  for (LibraryKey key : holder.getFeatureLibraryKeys()) {
      // Feature library keys are filtered on type and POM generation only; their visibility is not
      // checked here.
      if (!LibraryType.none.equals(key.getType()) && key.getPomGen()){
      FeatureLibrary library = holder.getFeatureLibrary(key);                
      String productHome = holder.getProductHome(library, mode);
      
    // A library with no product home is skipped.
    if (!StringUtil.isNullOrEmpty(productHome)) {
        
        // The handler must be a JarLibraryHandler, or the cast throws ClassCastException.
        JarLibraryHandler libHandler = (JarLibraryHandler)key.getType().getHandler();
        libHandler.setHome(home);
        libHandler.setInstallerWrapper(new DefaultLibraryInstallerWrapper(installer));
      
        /* paths need to be converted to product home-based, not gdr home-based */
        String modulePath = FileUtils.formatPath(libHandler.getAbsoluteFeaturesetJarPaths(key, holder).get(0));
        modulePath = FileUtils.formatPath(modulePath, "/");
        String regex = FileUtils.formatPath(home.toString(), "/");
        // This libPath is not passed through formatPath, so it keeps forward slashes, matching the
        // keys processCustomLibraryPoms stores.
        String libPath = productHome + modulePath.replaceFirst(Pattern.quote(regex), "");

        // A path already covered by a custom feature library definition gets no default module.
        if (!featureModules.get(feature).containsKey(libPath)) {

          // Group precedence: the library's override group, then the group cached by
          // generateFeatureGroupId, then FEATURE_LIBRARY_GROUP. The feature's own override group
          // is not used here.
          String groupId = 
            library.getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(library.getDefaultPomOverride().getGroup())
            ? library.getDefaultPomOverride().getGroup() 
            : featureGroupIds.containsKey(feature)
              ? featureGroupIds.get(feature)
              : FEATURE_LIBRARY_GROUP;
          // The default artifact is the feature name, a dot and the library name, for example
          // web.api.
          String artifact = feature.getName() + "." + key.getName();
          boolean artifactOverride = false;
          if (library.getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(library.getDefaultPomOverride().getArtifact())) {
            artifact = library.getDefaultPomOverride().getArtifact();
            artifactOverride = true;
          }
          String version = 
            library.getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(library.getDefaultPomOverride().getVersion()) 
            ? library.getDefaultPomOverride().getVersion()
            : generateVersion(key.getVersion());
          // Manifest libraries become pom-type aggregates and the rest become jar modules.
          String type = LibraryType.manifest.equals(key.getType()) ? "pom" : "jar";   
          
          
          Module module = new ModuleImpl(groupId, artifact, version, type);
          
          if (!artifactOverride) {
            recalculateModule(module);
          }
          
          moduleCollisionList.add(module);
          
          
          /* The pendingPoms map contains all library keys that will need to have their poms regenerated
           * once the files are finalized */
          if (generateFiles)
            pendingPoms.put(key, holder);
          

        /* featureModules contains all library paths and their corresponding Module object */
        featureLibraryModules.put(libPath, module);
        }
      }
    }
   }
 // Merged into the entry processCustomLibraryPoms created. The maps are keyed by path, so a later
 // key with the same path replaces the earlier module.
 featureModules.get(feature).putAll(featureLibraryModules);
}
  
  /**
   * Main method to process pom generation and location file
   * generation for a given featureset and its components
   * 
   * @param feature
   * @param home
   * @param installer
   * @param mode
   * @param dirMap
   * @param holder
   * @param overwritePoms
   * @throws GdrException
   */
  public static void process(FeatureSet feature, 
                             Home home,
                             Installer installer,
                             Mode mode, 
                             DirectoryMap dirMap, 
                             LibraryTargetHolder holder, 
                             boolean overwritePoms) throws GdrException {

    // Once set, overwriting stays on for the rest of the install until resetStatus clears it.
    if (overwritePoms) {
      _log.info("POM_OVERWRITE set to true. POM and location files will be overwritten.");

      _overwritePoms = true;
    }

    // The feature is skipped when a higher version with the same name is selected, or when this
    // install already processed it.
    if (!isDuplicateFeatureSet(feature, installer) && !featureModules.containsKey(feature)) {
      // An already installed feature set is not processed at all.
      if (!isFeatureInstalled(feature, home)) {
        Map<Component, Module> defaultCompModules = new HashMap<Component, Module>();
        // Holds the aggregate modules built in this call, handed to processDefaultFeaturePom so it
        // can link them.
        Set<Component> components = installer.getComponents(feature);

        try {
          initFileHandler();

          /* first process poms linked to components */
          for (Component comp : components) {
            // A component shared by several feature sets is handled once per install. The custom
            // step must run before the default step because the default step reads the entry the
            // custom step creates.
            if (!compModules.containsKey(comp)) {
              fileRefModules.
                  putAll(processCustomComponentPom(comp, home, dirMap, mode, holder, installer));
              defaultCompModules.putAll(
                  processDefaultComponentPom(comp, home, dirMap, mode, installer, holder));           
              processLocationFiles(comp, home, dirMap, installer);
            }
          }

          /* process any featureset-managed pom and location files */
          processCustomLibraryPoms(feature, holder, home, installer, mode, dirMap);

          /* process any featureset-managed pom files */
          processCustomFeaturePom(feature, components, dirMap, home, installer, fileRefModules);

          /* process aggregate pom files */
          processDefaultFeaturePom(components, holder, mode, dirMap, installer, defaultCompModules);


        } catch (DependencyManagementException e) {
          // Every checked failure is wrapped in PomException and logged. The static maps keep what
          // was registered so far; only processPendingPOMs clears them.
          PomException ex = new PomException(e);
          _log.throwing(PomProcessor.class.getName(), "process", ex);
          throw ex;
        } catch (IOException e) {
          PomException ex = new PomException(e);
          _log.throwing(PomProcessor.class.getName(), "process", ex);
          throw ex;
        } catch (DataHandlerException e) {
          PomException ex = new PomException(e);
          _log.throwing(PomProcessor.class.getName(), "process", ex);
          throw ex;
        } catch (ClassNotFoundException e) {
          PomException ex = new PomException(e);
          _log.throwing(PomProcessor.class.getName(), "process", ex);
          throw ex;
        } catch (NoSuchMethodException e) {
          PomException ex = new PomException(e);
          _log.throwing(PomProcessor.class.getName(), "process", ex);
          throw ex;
        } catch (InvocationTargetException e) {
          PomException ex = new PomException(e);
          _log.throwing(PomProcessor.class.getName(), "process", ex);
          throw ex;
        } catch (IllegalAccessException e) {
          PomException ex = new PomException(e);
          _log.throwing(PomProcessor.class.getName(), "process", ex);
          throw ex;
        } catch (InstantiationException e) {
          PomException ex = new PomException(e);
          _log.throwing(PomProcessor.class.getName(), "process", ex);
          throw ex;
        }
      }
    }
  }
  
  private static boolean isFeatureInstalled(FeatureSet feature, Home home) {
    if (home.getInstalledFeatures().contains(feature)) 
      return true;
    else 
      return false;
  }

/**
 * Processes all pending POMs and location files
 *  
 * @param installer
 * @param mode
 * @throws GdrException
 */
public static void processPendingPOMs(Installer installer, Mode mode) throws GdrException {
  
  try {
    
  // Runs once after all feature sets were processed. Each step writes files from the maps built by
  // process.
  initFileHandler();
  
  // Per-file component POMs are written first, resolving Class-Path entries against every
  // component's modules.
  generateComponentArtifactPoms(installer);
  
  processPendingFeatureAggregatePoms(installer);
  
  /* iterate over all pending library poms */
  for (Map.Entry<LibraryKey, LibraryTargetHolder> mapEntry : pendingPoms.entrySet()) {
    
    LibraryKey key = mapEntry.getKey();
    LibraryTargetHolder holder = mapEntry.getValue();
    
    /* get corresponding library handler and set installer wrapper */
    JarLibraryHandler libHandler = (JarLibraryHandler)key.getType().getHandler();
    libHandler.setHome(installer.getHome());
    libHandler.setInstallerWrapper(new DefaultLibraryInstallerWrapper(installer));
    
    // A key the holder knows as a feature library gets a feature library POM; any other key is
    // treated as a component library.
    FeatureLibrary library = holder.getFeatureLibrary(key);
    
    if (library != null) {
      processPendingFeaturePom(library, holder, mode, key, installer, libHandler);
    } else {
      processPendingComponentPom(key, holder, libHandler, mode, installer);
    }
  }
  // All files are attempted before failing, so one clash reports every existing file in the log.
  if (errorsFound) {
    PomException ex = new PomException("Errors were found during POM generation. Please check the logs for more information.");
    _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
    throw ex;
  }
  
} catch (DependencyManagementException e) {
  PomException ex = new PomException(e);
  _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
  throw ex;
} catch (ClassNotFoundException e) {
  PomException ex = new PomException(e);
  _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
  throw ex;
} catch (NoSuchMethodException e) {
  PomException ex = new PomException(e);
  _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
  throw ex;
} catch (InvocationTargetException e) {
  PomException ex = new PomException(e);
  _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
  throw ex;
} catch (IllegalAccessException e) {
  PomException ex = new PomException(e);
  _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
  throw ex;
} catch (InstantiationException e) {
  PomException ex = new PomException(e);
  _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
  throw ex;
} catch (IOException e) {
  PomException ex = new PomException(e);
  _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
  throw ex;
} catch (DataHandlerException e) {
  PomException ex = new PomException(e);
  _log.throwing(PomProcessor.class.getName(), "processPendingPOMs", ex);
  throw ex;
} finally {
  // Runs on success and on failure, so the next install starts with empty static maps.
  // moduleCollisionList is not touched by resetStatus.
  resetStatus();
}
}

  /**
   * Appends .1, .2 and so on to the original name until no registered module shares group, name
   * and version. For example, if core and core.1 already exist with this group and version, the
   * result is core.2.
   */
  private static void recalculateModule(Module module) {
    int i = 1;
    String originalArtifactId = module.getName();
    
    while (moduleHasCollision(module)) {
      module.setName(originalArtifactId + "." + i);
      i++;
    }
  }


  /**
   * Compares group, name and version without regard to case against every registered module, so
   * Core and core collide.
   */
  private static boolean moduleHasCollision(Module module) {
    
    for (Module listModule : moduleCollisionList) {
      if (listModule.getName().equalsIgnoreCase(module.getName())
           && listModule.getGroup().equalsIgnoreCase(module.getGroup())
           && listModule.getVersionString().equalsIgnoreCase(module.getVersionString())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Writes the deferred per-file component POMs and location files for components not yet
   * installed, taking each jar's dependencies from its manifest Class-Path.
   */
  private static void generateComponentArtifactPoms(Installer installer) throws GdrException,
                                                                                DependencyManagementException, 
                                                                                IOException {
    File homeDir = installer.getHomeDir();
    
    for (Map.Entry<Component, Map<String, Module>> map : defaultComponentModules.entrySet()) {
      Component comp = map.getKey();
      Collection<File> compPomFiles = new ArrayList<File>();
      
      // Installed components keep their modules for lookups but get no files.
      boolean generateFiles = !installer.getHome().getInstalledComponents().contains(
                              new ComponentReference(comp.getName(), comp.getVersion()));
      
      if (generateFiles) {
        for (Map.Entry<String, Module> entry : map.getValue().entrySet()) {
          Module module = entry.getValue();
          String filePath = entry.getKey();

          // Only .jar, .ejb and .rar files are opened. A .par artifact still gets its POM and
          // location file, but with no dependencies.
          if (hasJarFormat(filePath)) {
            JarFile jar = null;
            try {
              File jarFile = new File(homeDir, filePath);

              if (jarFile.exists()) {
                jar = new JarFile(jarFile);
                Manifest man = jar.getManifest();
                if (man != null) {
                  Attributes attrs = man.getMainAttributes();
                  String classpath = attrs.getValue(Attributes.Name.CLASS_PATH);
                  if (!StringUtil.isNullOrEmpty(classpath)) {
                    List<Dependency> deps = new ArrayList<Dependency>();
                    // Class-Path entries are split on single whitespace characters. An empty piece
                    // between two spaces resolves to the jar's own directory, matches no module
                    // and is dropped.
                    String[] paths = classpath.split("\\s");
                    for (String path : paths) {
                      // Each entry is resolved relative to the jar's directory, and canonicalizing
                      // collapses segments such as ../ before the home prefix is removed.
                      File classpathFile =
                        new File(new File(homeDir, filePath).getParent(), path);
                      String canonicalPath =
                        FileUtils.formatPath(classpathFile.getCanonicalPath(), "/");
                      // Turns the canonical path into a home-relative key matching the keys of
                      // compModules. For example, home "/h" and "/h/ph/lib/b.jar" give
                      // "ph/lib/b.jar". The home path is quoted so that it is matched literally.
                      String regex = FileUtils.formatPath(homeDir.getCanonicalPath(), "/") + "/";
                      String destPath = canonicalPath.replaceFirst(Pattern.quote(regex), "");

                      // getDependencyModule searches every component's path map, so a jar may
                      // depend on a module of another component.
                      Dependency dep = getDependencyModule(FileUtils.formatPath(destPath));
                      if (dep != null) {
                        deps.add(dep);
                      }
                    }
                    // Only resolved entries become dependencies; entries without a module are
                    // dropped silently.
                    if (!deps.isEmpty()) {
                      module.setDependencies(deps);
                    }
                  }
                }
              }
            }

            catch (ZipException e) {
              _log.warning("Jar file " + filePath +
                           " is empty or corrupt. Skipping dependencies for that file's POM");
            } finally {
              if (jar != null)
                jar.close();
            }
          }

          StringBuilder pomsDir = new StringBuilder();
          // The POM directory comes from the product home recorded when the artifact was
          // registered.
          pomsDir.append(homeDir.getAbsolutePath()).append(File.separator).append(artifactProductHomes.get(filePath)).append(File.separator).append(POM_DIRECTORY);
          File pomFile = getFilePath(pomsDir.toString(), module, "pom");

          generatePomFile(module, pomFile, comp, filePath);
          compPomFiles.add(pomFile);

          File locationFile = getFilePath(pomsDir.toString(), module, "location");
          generateLocationFile(locationFile, filePath);
          compPomFiles.add(locationFile);
        }
        
        if (!compPomFiles.isEmpty()) {
          installer.addExtraFilesToDeInstallInfo(comp.getName(), comp.getVersion(), 
                                                  compPomFiles, false);
        }
      }
    }
  }

  /**
   * Writes each feature aggregate POM after adding dependencies on the aggregates of its
   * POM-enabled dependent feature sets.
   */
  private static void processPendingFeatureAggregatePoms(Installer installer) throws GdrException, 
                                                                               IOException, 
                                                                               DataHandlerException, 
                                                                               DependencyManagementException {
    for (Map.Entry<FeatureSet, Module> entry : featureAggregatePoms.entrySet()) {
      FeatureSet feature = entry.getKey();
      Module featureModule = entry.getValue();
      // The module's own dependency list is extended in place with the new links.
      List<Dependency> dependencies = featureModule.getDependencies();
      
      boolean generateFiles = !installer.getHome().getInstalledFeatures().contains(feature);
      
      String pomsDir = installer.getHomeDir().getAbsolutePath() + File.separator +
                            featureProductHomes.get(feature) + File.separator + POM_DIRECTORY; 
            
      Collection<File> pomFiles = new ArrayList<File>();
      // link feature dependencies
      if (feature.getDependency() != null && feature.getDependency().hasPomGen()) {
        for (DependencyRef depRef : FeatureSetHelper.getInstance().getFeatureDependencies(feature)) {
          if (depRef.hasPomGen()) {
            FeatureSet depFeature = FeatureSetHelper.getInstance().getFeatureDependency(depRef, installer.getSelectedFeatures());
            // A dependent feature for which a higher version is selected is skipped without
            // logging.
            if (depFeature != null && !isDuplicateFeatureSet(depFeature, installer)) {
              // Only a dependent feature that has its own aggregate in this install is linked,
              // with a version range derived from that aggregate's version.
              if (depFeature.hasPomGen() && featureAggregatePoms.containsKey(depFeature)) {
                Module depModule = featureAggregatePoms.get(depFeature);
                Dependency dep = new DependencyImpl(depModule.getGroup(), depModule.getName(), 
                                 generateDependencyVersion(depModule.getVersionString()), "pom");
                dependencies.add(dep);
              } else {
                _log.info("POM generation for dependent feature " + depFeature + " has been disabled");
              }
            }
          }
        }
      }     
    
     featureModule.setDependencies(dependencies);
    
     // Installed feature sets get no file.
     if (generateFiles) {
      File pomFile = getFilePath(pomsDir, featureModule, "pom");
      generatePomFile(featureModule, pomFile, feature);
      pomFiles.add(pomFile); 
      }
  
     if (!pomFiles.isEmpty()) {
       installer.addExtraFilesToDeInstallInfo(feature.getName(), feature.getVersion(), 
                                              pomFiles, true);
     }
    }
  }

  /**
   * Uses holder information to generate a feature library pom 
   * and corresponding location file
   * with all dependencies in each case
   * already resolved
   * 
   * @param library
   * @param holder
   * @param mode
   * @param key 
   * @param installer 
   * @param libHandler 
   * @throws GdrException 
   * @throws DependencyManagementException 
   * @throws IOException 
   * @throws DataHandlerException 
   */
  private static void processPendingFeaturePom(FeatureLibrary library, LibraryTargetHolder holder, Mode mode, 
                                               LibraryKey key, Installer installer, 
                                               JarLibraryHandler libHandler) throws GdrException, 
                                                                                    DependencyManagementException, 
                                                                                    IOException, DataHandlerException {
    
        // Recomputes the same libPath that processDefaultFeatureLibraryPom used, so the lookup in
        // featureModules below finds the registered module.
        String productHome = holder.getProductHome(library, mode);
        String modulePath = FileUtils.formatPath(libHandler.getAbsoluteFeaturesetJarPaths(key, holder).get(0), "/");
        String regex = FileUtils.formatPath(installer.getHome().toString(), "/");
        String libPath = productHome + modulePath.replaceFirst(Pattern.quote(regex), "");
      
        List<Dependency> dependencies = new ArrayList<Dependency>();
        FeatureSet feature = holder.getFeature();
        Collection<File> pomFiles = new ArrayList<File>();

        // Manifest entries that belong to a component resolve through that component's path map.
        // Entries without a library target resolve through the feature maps, where the first map
        // containing the raw path wins.
        if (LibraryType.manifest.equals(key.getType())) {
          
          for (LibraryEntryLocation entry : libHandler.getFeatureLibraryEntryLocations(holder, key)) {
            LibraryTarget target = entry.getLibraryTarget();
           
            if (target != null) { // component entry
              Component comp = target.getComponent();
              Map<String, Module> componentModules = compModules.get(comp);
              
              if (componentModules != null && componentModules.containsKey(FileUtils.formatPath(entry.getFullPath()))) {
                Module depModule = componentModules.get(FileUtils.formatPath(entry.getFullPath()));

                Dependency dep = new DependencyImpl(depModule.getGroup(), depModule.getName(), 
                                                    generateDependencyVersion(depModule.getVersionString()), 
                                                    depModule.getType());
                if (!dependencies.contains(dep)) {
                  dependencies.add(dep);
                }
              } else {
                _log.warning("POM for entry " + entry + " not found for library " + 
                             key.getName() + " " + key.getVersion());
              }
            } else {
              for (Map<String, Module> featureEntry : featureModules.values()) {
                if (featureEntry.containsKey(entry.getFullPath())) { 
                  Module depModule = featureEntry.get(entry.getFullPath());
                  Dependency dep = new DependencyImpl(depModule.getGroup(), depModule.getName(), 
                                                      generateDependencyVersion(depModule.getVersionString()), 
                                                      depModule.getType());
                  if (!dependencies.contains(dep)) {
                    dependencies.add(dep);
                  }
                  break;
                }
              }
            }
          }
        }
        
        else if (LibraryType.mergedJar.equals(key.getType())) {
          // A merged jar's Class-Path entries are made home-relative and resolved by
          // resolveClasspathDependency; each entry with no module is logged.
          JarFile jar = null;
          try {
            File jarFile = new File(installer.getHome().getHome(), libPath);
            if (jarFile.exists()) {
              jar = new JarFile(jarFile);
              Manifest man = jar.getManifest();
              if (man != null) {
                Attributes attrs = man.getMainAttributes();
                String classpath = attrs.getValue(Attributes.Name.CLASS_PATH);
                if (!StringUtil.isNullOrEmpty(classpath)) {
                  String[] paths = classpath.split("\\s");
                  for (String path : paths) {
                    File classpathFile = new File(new File(installer.getHome().getHome(), libPath).getParent(), path);   
                    String canonicalPath = FileUtils.formatPath(classpathFile.getCanonicalPath(), "/");
                    String localRegex = FileUtils.formatPath(installer.getHome().getHome().getCanonicalPath(), "/") + "/";
                    String destPath = canonicalPath.replaceFirst(Pattern.quote(localRegex), "");

                    Dependency dep = resolveClasspathDependency(feature, installer, destPath);
                    if (dep != null) {
                      if(!dependencies.contains(dep)) {
                        dependencies.add(dep);
                      }
                    } else {
                      _log.warning("POM for entry " + destPath + " not found for library " + 
                                    key.getName() + " " + key.getVersion());
                    }
                  }
                }
              }
          }
        }
        catch (ZipException e) {
          _log.warning("Jar file " + libPath + " is empty or corrupt. Skipping dependencies for that file's POM");
        } finally {
          if (jar != null)
            jar.close();
        }  
      }
      
      String pomsDir = installer.getHome().getHome().getAbsolutePath() + File.separator +
                       productHome + File.separator + POM_DIRECTORY;
      
      // The module must have been registered under this libPath by
      // processDefaultFeatureLibraryPom; the queue is only filled there or in the component path.
      Module module = featureModules.get(feature).get(libPath);
      
      // Dependencies replace the module's list only when some were found.
      if (!dependencies.isEmpty()) { 
        module.setDependencies(dependencies);
      }
      
      File pomFile = getFilePath(pomsDir, module, "pom");
      
      generatePomFile(module, pomFile, feature, key);
      pomFiles.add(pomFile);
      
      // Manifest libraries are pom-type aggregates and get no location file.
      if (!LibraryType.manifest.equals(key.getType())) {
        File locationFile = getFilePath(pomsDir, module, "location");
        generateLocationFile(locationFile, libPath);           
        pomFiles.add(locationFile);
      }
      installer.addExtraFilesToDeInstallInfo(feature.getName(), feature.getVersion(), 
                                             pomFiles, true);
    
    }
  
  /**
   * Resolves a home-relative path to a dependency. It searches the feature's components first,
   * then the feature's own library modules, then its POM-enabled dependent feature sets
   * recursively, and returns the first match or null.
   */
  private static Dependency resolveClasspathDependency(FeatureSet feature,
                                              Installer installer, 
                                              String destPath) throws GdrException, IOException, DataHandlerException {
    
    Set<Component> components = installer.getComponents(feature);
    Dependency dep = null;
   
    for (Component comp : components) {
      Map<String, Module> componentModules = compModules.get(comp);
      if (componentModules != null && componentModules.containsKey(FileUtils.formatPath(destPath))) {
        Module module = componentModules.get(FileUtils.formatPath(destPath));
        dep = new DependencyImpl(module.getGroup(), module.getName(), 
                                 generateDependencyVersion(module.getVersionString()), module.getType());
        return dep;
      }
    }
    
    Map<String, Module> featureMods = featureModules.get(feature);
    
    if (featureMods != null && featureMods.containsKey(destPath)) {
      Module module = featureMods.get(destPath);
      dep = new DependencyImpl(module.getGroup(), module.getName(), 
                               generateDependencyVersion(module.getVersionString()), 
                               module.getType());
      return dep;
    }
     
    if (feature.getDependency() != null && feature.getDependency().hasPomGen()) {
        for (DependencyRef depRef : FeatureSetHelper.getInstance().getFeatureDependencies(feature)) {
          if (depRef.hasPomGen()) {
            FeatureSet depFeature = FeatureSetHelper.getInstance().getFeatureDependency(depRef, installer.getSelectedFeatures());
            if (depFeature != null) {
              dep = resolveClasspathDependency(depFeature, installer, destPath);
              if (dep != null) {
                return dep;
              }
            }
          }
        }
      }
    return null;
  }

  /**
   * Writes one POM and location file per target of a component library key, adding dependencies
   * from a merged jar's Class-Path when it has classpath jars.
   */
  private static void processPendingComponentPom(LibraryKey key, LibraryTargetHolder holder, LibraryHandler libHandler, 
                                          Mode mode, Installer installer) throws DependencyManagementException,
                                                                                 GdrException, IOException{
    final Collection<File> compPomFiles = new ArrayList<File>();

    for (LibraryTarget target : holder.getLibraryTargets(key)) {
      String modulePath = FileUtils.formatPath(((JarLibraryHandler)libHandler).getAbsoluteComponentJarPaths(key, target).get(0));
      modulePath = FileUtils.formatPath(modulePath, "/");
      Home home = installer.getHome();
      String regex = FileUtils.formatPath(home.toString(), "/");
      String productHome = target.getProductHome(mode); 
      
      // Same libPath computation as processDefaultComponentLibraryPom, so it matches the key under
      // which the module was registered.
      String libPath = FileUtils.formatPath(productHome + modulePath.replaceFirst(Pattern.quote(regex), ""));
      Component comp = target.getComponent();
      final Map<String, Module> customModules = compModules.get(comp);
      List<Dependency> dependencies = new ArrayList<Dependency>();
      
      if (LibraryType.mergedJar.equals(key.getType()) && target.getLibrary().getClasspathJars() != null) {
        JarFile jar = null;
        try {
          File jarFile = new File(home.getHome(), libPath);
          if (jarFile.exists()) {
            jar = new JarFile(jarFile);
            Manifest man = jar.getManifest();
            if (man != null) {
              Attributes attrs = man.getMainAttributes();
              String classpath = attrs.getValue(Attributes.Name.CLASS_PATH);
              if (!StringUtil.isNullOrEmpty(classpath)) {
                String[] paths = classpath.split("\\s");
                for (String path : paths) {
                  File classpathFile = new File(new File(home.getHome(), libPath).getParent(), path);   
                  String canonicalPath = FileUtils.formatPath(classpathFile.getCanonicalPath(), "/");
                  String localRegex = FileUtils.formatPath(home.getHome().getCanonicalPath(), "/") + "/";
                  String destPath = canonicalPath.replaceFirst(Pattern.quote(localRegex), "");
                  Dependency dep = null;
                
                  // Class-Path entries are resolved only within this component's own path map;
                  // entries that match nothing are dropped.
                  if (customModules.containsKey(FileUtils.formatPath(destPath))) {
                    Module module = customModules.get(FileUtils.formatPath(destPath));
                    dep = new DependencyImpl(module.getGroup(), module.getName(), 
                                             generateDependencyVersion(module.getVersionString()), module.getType());

                    if(dep != null && !dependencies.contains(dep)) {
                      dependencies.add(dep);
                    }
                  }
                }
              }
              
            }
          }
        }
        catch (ZipException e) {
          _log.warning("Jar file " + libPath + " is empty or corrupt. Skipping dependencies for that file's POM");
        } finally {
          if (jar != null)
            jar.close();
        }
      }
      
      // Group, artifact and version are recomputed with the same precedence used at registration
      // time.
      String groupId = 
        target.getLibrary().getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(target.getLibrary().getDefaultPomOverride().getGroup())
        ? target.getLibrary().getDefaultPomOverride().getGroup()
        : StringUtil.isNullOrEmpty(comp.getGroupId())
          ? COMP_LIBRARY_GROUP
          : comp.getGroupId();
      String artifact = 
        target.getLibrary().getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(target.getLibrary().getDefaultPomOverride().getArtifact())
        ? target.getLibrary().getDefaultPomOverride().getArtifact()
        : comp.getName() + "." + key.getName();
      String version = 
        target.getLibrary().getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(target.getLibrary().getDefaultPomOverride().getVersion())
        ? target.getLibrary().getDefaultPomOverride().getVersion()
        : generateVersion(target.getVersion().toString());
      String pomsDir =
          home.getHome().getAbsolutePath() + File.separator + productHome + File.separator +
              POM_DIRECTORY;
      // Pending component library POMs always use the jar type.
      Module module = new ModuleImpl(groupId, artifact, version, "jar");
      // Uses the name the module was registered under, which may have been renamed on collision.
      Module registered = customModules.get(libPath);
      if (registered != null) {
        module.setName(registered.getName());
      }
      
      if (!dependencies.isEmpty()){
        module.setDependencies(dependencies);
      }
      
      File pomFile = getFilePath(pomsDir, module, "pom");
      generatePomFile(module, pomFile, comp);
      compPomFiles.add(pomFile);
                    
      File locationFile = getFilePath(pomsDir, module, "location");
      generateLocationFile(locationFile, libPath);
      compPomFiles.add(locationFile);

      if (!compPomFiles.isEmpty()) {
      installer.addExtraFilesToDeInstallInfo(comp.getName(), comp.getVersion(), 
                                             compPomFiles, false);
      // Files are handed over per target and the list is cleared, so each target's files are
      // reported with its component once.
      compPomFiles.clear();
      }
    }
  }

  /**
   * The collision list, the cached legal model and the file handler survive the reset; every
   * per-install map and flag is cleared.
   */
  private static void resetStatus() {
    _overwritePoms = false;
    compModules.clear();
    featureModules.clear();
    pendingPoms.clear();
    defaultComponentModules.clear();
    featureAggregatePoms.clear();
    artifactProductHomes.clear();
    featureProductHomes.clear();
    componentAggregatePoms.clear();
    featureGroupIds.clear();
    fileRefModules.clear();
    errorsFound = false;
  }


  /**
   * Compares all selected features to the current process feature
   * to verify one isn't a higher version number.
   * If so the current feature is aborted
   * 
   * @param feature
   * @param installer
   * @return
   */
  private static boolean isDuplicateFeatureSet(FeatureSet feature, Installer installer) {
    // Returns true when a selected feature with the same name has a version that
    // VersionHelper.compare ranks above this one, so only the highest selected version is
    // processed.
    for (FeatureSet selectedFeature : installer.getSelectedFeatures()){
      if (selectedFeature.getName().equals(feature.getName())) {
        if (VersionHelper.compare(selectedFeature.getVersion(), 
                                  feature.getVersion()) == 1){
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Collects every file target whose id equals the definition's ref-id, across all component
   * targets. Each match must carry group, artifact and version, or PomException is thrown.
   */
  private static Map<String, FileTarget> getRepoFileLocations(PomComponentDefinition compPom,
                                            Collection<ComponentTarget> componentTargets) throws GdrException {
    Map<String, FileTarget> modulePaths = new HashMap<String, FileTarget>();
    String pomId = compPom.getRefId();
    
    for (ComponentTarget compTarget : componentTargets) {
      for (FileTarget fileTarget : compTarget.getFileTargets()) {
        if (fileTarget.getId() != null) {
          if (fileTarget.getId().equals(pomId)) {
            validateFileTarget(fileTarget);
            File dest = new File(fileTarget.getDest());
            // A destination that File.isDirectory reports as a directory is skipped. The remaining
            // ones are keyed by their unformatted dest.
            if (!dest.isDirectory()) {
              modulePaths.put(fileTarget.getDest(), fileTarget);
            }
          }
        }
      }
    }
    return modulePaths;
  }
  
  /**
   * Returns product home within which generated files 
   * are to be installed for a given featureset associated to the
   * current POM
   * 
   * @param feature
   * @param holder 
   * @param mode 
   * @param dirMap 
   * @param installer 
   * @return
   * @throws GdrException 
   * @throws IOException 
   * @throws DataHandlerException 
   */
  private static String getFeatureSetProductHome(FeatureSet feature, LibraryTargetHolder holder,
                                          Mode mode,
                                          DirectoryMap dirMap, Installer installer) throws GdrException, 
                                                                                           IOException, DataHandlerException {
    // Tries sources in order and returns the first non-empty product home. The first component and
    // its first target are taken in iteration order.
    String productHome = "";
    Set<Component> components = installer.getComponents(feature);

    if (components != null && !components.isEmpty()) {
      // getProductHome throws when the symbol has no root, so this first source can end the call
      // instead of falling through.
      productHome = getProductHome(components.iterator().next().getComponentTargets().iterator().next().getSymbol(), dirMap);
    }
    
    if (!StringUtil.isNullOrEmpty(productHome)) {
      return productHome;
    }
  
    Collection<LibraryKey> libKeys = holder.getFeatureLibraryKeys();
    if (libKeys != null && !libKeys.isEmpty())
      productHome = holder.getProductHome(holder.getFeatureLibrary(libKeys.iterator().next()), mode);
    
    if (!StringUtil.isNullOrEmpty(productHome)) {
      return productHome;
    }

    // The recursion passes the same holder down, so library keys are only taken from the original
    // feature.
    if (feature.getDependency() != null) {
      for (DependencyRef depRef : FeatureSetHelper.getInstance().getFeatureDependencies(feature)) {        
        if (depRef.hasPomGen()) {
          FeatureSet depFeature = FeatureSetHelper.getInstance().getFeatureDependency(depRef, installer.getSelectedFeatures());
          if (depFeature != null) {
            productHome = 
              getFeatureSetProductHome(depFeature, holder, mode, dirMap, installer);
            if (!StringUtil.isNullOrEmpty(productHome))
              return productHome;
          } 
        } 
      }
    }
    if (StringUtil.isNullOrEmpty(productHome)) {
      _log.warning("Could not determine symbol for featureset POM in feature " + feature);
    }
    return productHome;
  }

  
/*** 
 * HELPER METHODS
 **/
  
  /***
   * Checks if path qualifies as official maven plugin and returns
   * true if so, false otherwise.
   * 
   * Expected format for validation is:
   * ../plugins/maven/*
   * 
   * @param dest
   * @return
   */
  private static boolean isMavenPlugin(String dest) {
    // True when the second and third path segments are plugins and maven and at least one segment
    // follows. For example, ph/plugins/maven/x.jar is true, while plugins/maven/x.jar is false.
    String[] dirs = FileUtils.formatPath(dest, "/").split("/");
    
    if (dirs.length > 3) {
      if (dirs[1].equals("plugins") && dirs[2].equals("maven")) {  
        return true;
      }
    }
    return false;
  }

  /**
   * Extensions that get a default per-file artifact module.
   */
  private static boolean isMavenType(String dest) {
    return (dest.endsWith(".jar") || dest.endsWith(".ejb") || 
            dest.endsWith(".rar") || dest.endsWith(".par"));
  }
  
  /**
   * Extensions opened as jar files for manifest reading; .par is accepted by isMavenType but never
   * opened.
   */
  private static boolean hasJarFormat(String dest) {
    return (dest.endsWith(".jar") || dest.endsWith(".ejb") || 
            dest.endsWith(".rar"));
  }
  
  /**
   * Extracts filename from absolute path
   * 
   * @param dest
   * @return
   */
  public static String getFileName(String dest) {
    // Takes the last slash-separated segment and drops only its final dot part. For example,
    // ph/lib/a.b.jar gives a.b, and a name without a dot is returned whole.
    String[] fileDirs = dest.split("/");
    String[] fileParts = fileDirs[fileDirs.length - 1].split("\\.");
    StringBuilder finalName = new StringBuilder();
    finalName.append(fileParts[0]);
   
    /* extract file name from inbetween delimiters */
    for (int i = 1; i < fileParts.length - 1; i++){
      finalName.append(".").append(fileParts[i]);
    }
    return finalName.toString();
  }

  /**
   * Extracts file extension from absolute path
   * 
   * @param dest
   * @return
   */
  public static String getFileExtension(String dest) {
    // Returns the text after the last dot, or the whole string when there is none; a dot in a
    // directory name can also end up in the result.
    String[] fileDirs = dest.split("\\.");
    return fileDirs[fileDirs.length - 1];
  }
  
  /**
   * Returns product-home based file path
   * 
   * @param path
   * @return
   */
  private static String getFilePath(String path) {
    // Removes a classifier prefix written by getCompPomLocations. For example, sources:
    // ph/lib/a.jar gives ph/lib/a.jar, formatted and trimmed.
    if (path.contains(":")) {
      String[] pathParts = path.split(":");
      return FileUtils.formatPath(pathParts[1].trim()); 
    }
    return path;
  }
  
  private static String getStaticPomFilePath(File staticPom) throws IOException {
    // The location file is the POM's sibling with the same base name and a .location extension.
    File locationFile = new File(staticPom.getParentFile(), getFileName(staticPom.getName()) + ".location");
    String path = staticPom.getPath();
    
    if (locationFile.exists()) {
      FileReader fr = null;
      BufferedReader br = null;
      fr = new FileReader(locationFile);
      br = new BufferedReader(fr);
    
    try {
      // Only the first line is read. An empty first line keeps the POM's own path as the key, and
      // a warning is logged.
      String tempPath = br.readLine();
      if (!StringUtil.isNullOrEmpty(tempPath)) {
        path = FileUtils.formatPath(tempPath);
      } else {
        _log.warning("Empty path provided in location file " + 
                     locationFile.getAbsolutePath() + ". POM " + staticPom.getAbsolutePath() +
                     " will not be added to any library dependencies.");
      }
    } finally {
        br.close();
      }
    } else {
      _log.warning("A location file for static POM " + staticPom.getAbsolutePath() + 
                   " could not be found. This POM will not be added to any library dependencies.");
    }
    return path;
  }
  
  public static String getArtifactName(String name) {
    // Strips the prefix tested by startsWith. Because the replacement pattern is a regex, its dot
    // matches any character, but the first match is still that prefix at position 0.
    if (name.startsWith("oracle.")) {
      name = name.replaceFirst("oracle.", "");  
    }
    return name;
  }

  public static Module generateArtifactModule(Component comp, FileTarget file) {
    // Group precedence: override group, then component group id, then POM_PREFIX followed by the
    // component name without the stripped prefix. For example, a destination ph/lib/a.b.jar gives
    // artifact a.b of type jar with the padded component version.
    String groupId =
        comp.getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(comp.getDefaultPomOverride().getGroup())
        ? comp.getDefaultPomOverride().getGroup()
        : StringUtil.isNullOrEmpty(comp.getGroupId())
          ? POM_PREFIX + getArtifactName(comp.getName())
          : comp.getGroupId();
    Module module = 
      new ModuleImpl(groupId, getFileName(file.getDest()), generateVersion(comp.getVersion()), 
                     getFileExtension(file.getDest()));
    
    recalculateModule(module);
    
    return module;
  }
  
  
  /**
   * Builds product-home-based paths, each to be compared with formatted file target destinations.
   */
  private static List<String> generateSuppressList(List<PomReference> suppressPoms, 
                                            DirectoryMap dirMap) throws GdrException {
    List<String> suppressedArtifacts = new ArrayList<String>();
    
    for (PomReference sup : suppressPoms) {
      String productHome = getProductHome(sup.getSymbol(), dirMap);
      String dest = productHome + File.separator + FileUtils.formatPath(sup.getFile());
      suppressedArtifacts.add(dest);
    }
    return suppressedArtifacts;
  }
  
  /* 
   * Generates a single group id per featureset based on the following priority:
   *   1. Default-pom-override group if provided
   *   2. Group id declared in a component associated to the current feature
   *   3. Group id declared in a dependent feature (recursively)
   *   4. Default feature group
   */
  private static String generateFeatureGroupId(FeatureSet feature, Collection<Component> comps, Installer installer) throws GdrException, 
                                                                                                                            IOException, DataHandlerException {
    // The retrieved group is cached only when non-empty. The feature's override group still wins
    // in the returned value, but the cache keeps the retrieved group for feature libraries.
    if (!featureGroupIds.containsKey(feature)) {
      String groupId = retrieveGroupId(feature, comps, installer);
      if (!StringUtil.isNullOrEmpty(groupId)) {
        featureGroupIds.put(feature, groupId);
      }
    }
    
    if (feature.getDefaultPomOverride() != null && !StringUtil.isNullOrEmpty(feature.getDefaultPomOverride().getGroup())) {
      return feature.getDefaultPomOverride().getGroup();
    }
    
    if (featureGroupIds.containsKey(feature)) {
      return featureGroupIds.get(feature);
    }
  
    return FEATURE_GROUP;
  }

  private static String retrieveGroupId(FeatureSet feature, Collection<Component> comps, Installer installer) throws GdrException, 
                                                                                                                    IOException, DataHandlerException {
    // Returns the first component group id in iteration order, then searches dependent feature
    // sets recursively among all feature sets known to the installer, not only the selected ones.
    for (Component comp : comps) {
      if (!StringUtil.isNullOrEmpty(comp.getGroupId())) {
        return comp.getGroupId();
      }
    }
    
   for (DependencyRef ref : FeatureSetHelper.getInstance().getFeatureDependencies(feature)) {
      FeatureSet depFeature = FeatureSetHelper.getInstance().getFeatureDependency(ref, installer.getFeatureSets());
      String groupId = retrieveGroupId(depFeature, installer.getComponents(depFeature), installer);
      if (!StringUtil.isNullOrEmpty(groupId)) {
        return groupId;
      }
    }
    
    return null;
  }
  
  /**
   * Converts the provided dotted version into the
   * maven format major.medium.minor-macro-build,
   * padding missing digits with 0.
   * 
   * Only versions between 1 and 5 digits long 
   * are supported.
   * 
   * @param version
   * @return
   */
  public static String generateVersion(String version) {
    // Splits on dots and pads to five parts with zeros, producing a.b.c-d-e. For example, 12.2.1
    // becomes 12.2.1-0-0 and 12.2.1.3.0 becomes 12.2.1-3-0. The input must have at most five
    // parts.
    String[] versionDigits = version.split("\\.");
    String[] completeVersionDigits = new String[5];    
    int i;
    
    for (i = 0; i < versionDigits.length; i++) {
      completeVersionDigits[i] = versionDigits[i];
    }
    
    for (; i < completeVersionDigits.length; i++) {
      completeVersionDigits[i] = "0";
    }
    return completeVersionDigits[0] + "." + completeVersionDigits[1] + "." + 
           completeVersionDigits[2] + "-" + completeVersionDigits[3] + "-" + 
           completeVersionDigits[4];
  }
  
  private static String generateDependencyVersion(String version) {
    // Builds a half-open range from the shortened version to the same version with its last part
    // incremented. If the shortened form is 12.2.1, the result is [12.2.1,12.2.2). The last part
    // must parse as an int, or NumberFormatException is thrown.
    String lowVersion = ComponentHelper.getShortenedVersion(version);
    String[] versionDigits = lowVersion.split("\\.");
    versionDigits[versionDigits.length - 1] = Integer.parseInt(versionDigits[versionDigits.length - 1]) + 1 + "";
    StringBuilder hiVersion = new StringBuilder();
    for (int i = 0; i < versionDigits.length; i++) {
      if (i < versionDigits.length - 1) {
        hiVersion.append(versionDigits[i]).append(".");

      } else {
        hiVersion.append(versionDigits[i]);
      }
    }
  
    return "[" + lowVersion + "," + hiVersion + ")";
  }
  
  private static String getDependencyVersion(PomArtifact dependencyPom, String pomRef) throws PomException {
   
    // The definition's own dependency-version takes priority; the reference's value is used only
    // when the definition has none.
    String dependencyVersion = dependencyPom.getDependencyVersion();
    if (StringUtil.isNullOrEmpty(dependencyVersion) && !StringUtil.isNullOrEmpty(pomRef)) {
      dependencyVersion = pomRef;
    }
    validateDependencyVersion(dependencyVersion);
    return dependencyVersion;
  }
  
  private static Dependency getDependencyModule(String destPath) throws GdrException{
    
    // Returns a dependency for the first component map that has the path. The iteration order of
    // compModules decides which one wins if several components claim the same path.
    for (Map<String, Module> map : compModules.values()) { 
     
      if (map.containsKey(destPath)) {
        Module mod = map.get(destPath);
        return new DependencyImpl(mod.getGroup(), mod.getName(), 
                                  generateDependencyVersion(mod.getVersionString()), mod.getType());
      }
    }
    return null;
  }

  private static void validateDependencyVersion(String dependencyVersion) throws PomException  {
    // An empty dependency version is fatal because a feature POM dependency needs an explicit
    // range.
    if (StringUtil.isNullOrEmpty(dependencyVersion)) {
      PomException ex = 
        new PomException("Dependency-version needs to be specified for pom reference " + dependencyVersion);
    
      _log.throwing(PomProcessor.class.getName(), "process", ex);
      throw ex;
    }
  }

  private static String getComponentProductHome(Component comp, DirectoryMap dirMap) throws GdrException {
    // Only the first file map's symbol is used.
    String symbol = comp.getFileMaps().get(0).getSymbol();
    return getProductHome(symbol, dirMap);
  }
  
  private static String getProductHome(String symbol, DirectoryMap dirMap) throws GdrException {
      // Several root directories only trigger a warning, and the first one in iteration order is
      // used. No root at all throws PomException.
      Collection<String> rootDirs =  DistributionHelper.getInstance().getRootDirsForSymbol(dirMap, symbol); 
      
      if (rootDirs.size() > 1) {
        _log.warning("The symbol " + symbol + " is mapped to more than one directory. " +
                     "Use a different symbol for the POM");
      }
          
      if (!rootDirs.isEmpty()) {
        return rootDirs.iterator().next();
      }
      
      GdrException ex = new PomException("Unable to locate symbol " + symbol + " for POM generation.");
      _log.throwing(PomProcessor.class.getName(), "getProductHome", ex);
      throw ex;
    }

  /**
   * Resolves location path to list of dependency
   * absolute paths relative to the product home
   * directory.
   * 
   * Supports multi-files definitions.
   *  
   * @param artifact 
   * @param compTargets 
   * @param mode 
   * @return
   * @throws GdrException
   */
  private static List<String> getCompPomLocations(PomComponentDefinition artifact, Collection<ComponentTarget> compTargets, Mode mode) throws GdrException {
    // Every location must match some component target's file target, or the whole definition is
    // dropped with null. With no targets at all, the method returns an empty list after a warning.
    List<String> modulePaths = new ArrayList<String>();

    if (compTargets != null && !compTargets.isEmpty()) {
      for (PomFile pomFile : artifact.getLocations()) {
        String path = FileUtils.formatPath(pomFile.getLocation());

        // With several locations, each needs a classifier so the location file can tell them
        // apart; a missing one throws GdrException.
        if (artifact.getLocations().size() > 1 && StringUtil.isNullOrEmpty(pomFile.getClassifier())) {
          GdrException e =
              new GdrException("Empty classifier found for file " + path + " in POM definition");
          _log.throwing(PomProcessor.class.getName(), "validateCompPomLocation", e);
          throw e;
        }

        String productHome = null;
        for (ComponentTarget compTarget : compTargets) {
          FileTarget fileTarget = compTarget.locateFileTarget(path, mode);
          if (fileTarget != null) {
            productHome = compTarget.getLocation();
            // The path is prefixed with the matching target's location. With several locations it
            // becomes, for example, sources: ph/lib/a-src.jar.
            path = productHome + File.separator + path;
            // Check if it's a multi-files pom definition
            if (artifact.getLocations().size() > 1) {
              path = pomFile.getClassifier() + ": " + path;
            }
            modulePaths.add(path);
            break;
          }
        }

        if (productHome == null) {
          _log.warning("Unable to locate file or directory corresponding to POM location: " + path);
          // Not a valid maven file target, the whole definition is skipped
          return null;
        }
      }
    } else {
      _log.warning("Could not validate artifact " + artifact + 
                   ", the provided directory map was empty");
    }
    return modulePaths;
  }

  /**
   * Resolves library reference to list of dependency
   * absolute paths relative to the product home of the library.
   * 
   * @param libRef
   * @param holder
   * @param comp
   * @param mode 
   * @return
   * @throws GdrException
   */
  private static List<String> getLibraryLocation(PomLibraryRef libRef, LibraryTargetHolder holder, 
                                          Component comp, Mode mode) throws GdrException {

    // Returns a single path for the first key whose targets include one owned by this component,
    // using the product home and the first jar location. Otherwise it returns null after a
    // warning.
    if (holder != null) {
      for (LibraryKey key : holder.getLibraryKeys(
           LibraryType.getLibraryType(libRef.getType()), libRef.getName(), 
                                              new LibraryVersion(libRef.getVersion()))) {
        List<LibraryTarget> targets = holder.getLibraryTargets(key);
        
        if (targets != null && !targets.isEmpty()) {
          if (!key.getType().isNone() && !key.getVisibility().isNone()) {
            for (LibraryTarget target : targets) {
              if (target.getComponent().equals(comp)) {
                List<String> modulePaths = new ArrayList<String>();
                
                modulePaths.add(FileUtils.formatPath(target.getProductHome(mode) + 
                                File.separator + target.getLibraryJarLocations().get(0)));
                return modulePaths;
              }
            }
          }
        }
     }
    }
    _log.warning("Unable to locate library " + libRef.getName() + 
                 " " + libRef.getVersion() + " ");
    return null;
  }

  private static void validateArtifact(PomArtifact artifact) throws PomException {
    // Group, artifact and version must all be non-empty, or PomException is thrown before any file
    // is produced for the definition.
    if (StringUtil.isNullOrEmpty(artifact.getArtifact()) ||
        StringUtil.isNullOrEmpty(artifact.getVersion()) ||
        StringUtil.isNullOrEmpty(artifact.getGroup())) {      
      PomException ex = new PomException("Invalid artifact: " + artifact);
      _log.throwing(PomProcessor.class.getName(), "validateArtifact", ex);
      throw ex;
    }
  }
  
  private static void validateFileTarget(FileTarget fileTarget) throws PomException {
    // The same non-empty checks, applied to each file target matched by a ref-id.
    if (StringUtil.isNullOrEmpty(fileTarget.getArtifact()) ||
        StringUtil.isNullOrEmpty(fileTarget.getVersion()) ||
        StringUtil.isNullOrEmpty(fileTarget.getGroup())) {      
      PomException ex = new PomException("Invalid file target: " + fileTarget);
      _log.throwing(PomProcessor.class.getName(), "validateFileTarget", ex);
      throw ex;
    } 
  }
 
  /**
   * Returns pom corresponding path within 
   * relative pom directory structure where
   * module pom & location files will be
   * installed 
   * 
   * @param parentDir
   * @param artifact
   * @param ext
   * @return
   */
  private static File getFilePath(String parentDir,
                                  GroupNameVersion artifact,
                                  String ext) {

  // Lays out a Maven repository path under parentDir. For example, group a.b, name x and shortened
  // version V give a/b/x/V/x-V.pom or x-V.location.
  StringBuilder moduleSubPath = new StringBuilder();
  String[] moduleDirs = artifact.getGroup().split("\\.");

  for (String dir : moduleDirs) {
    moduleSubPath.append(dir).append(File.separator);
  }
    
  moduleSubPath.append(artifact.getName()).append(File.separator);
  moduleSubPath.append(ComponentHelper.getShortenedVersion(artifact.getVersionString())).
      append(File.separator);
  moduleSubPath.append(artifact.getName()).append("-").
      append(ComponentHelper.getShortenedVersion(artifact.getVersionString())).
      append(".").append(ext);
        
  return new File(parentDir, moduleSubPath.toString());
  }
  
  /**
   * Calls generatePomFile to write the given module POM file;
   * used for component aggregate POM generation.
   * 
   * @param module
   * @param pomFile
   * @param comp
   * @throws IOException
   * @throws DependencyManagementException
   */
  private static void generatePomFile(Module module, File pomFile, Component comp) throws IOException,
                                                                                       DependencyManagementException {
    // Each overload adds context to the log when the base method refuses to write; the error flag
    // itself is set by the base method.
    if (!generatePomFile(module, pomFile)) 
      _log.severe("POM file already exists in " + pomFile.getAbsolutePath() + 
                  ". Aggregate POM for Component " + comp.getName() + " couldn't be generated.");
  }
  
  /**
   * Calls generatePomFile to write the given module POM file;
   * used for featureset aggregate POM generation.
   * 
   * @param module
   * @param pomFile
   * @param feature
   * @throws IOException
   * @throws DependencyManagementException
   */
  private static void generatePomFile(Module module, File pomFile, FeatureSet feature) throws IOException,
                                                                                       DependencyManagementException {
    if (!generatePomFile(module, pomFile)) 
      _log.severe("POM file already exists in " + pomFile.getAbsolutePath() + 
                  ". Aggregate POM for FeatureSet" + feature.getName() + " couldn't be generated.");
  }
  
  /**
   * Calls generatePomFile to write the given module POM file;
   * used for component POM generation for individual files.
   * 
   * @param module
   * @param pomFile
   * @param comp
   * @param path
   * @throws IOException
   * @throws DependencyManagementException
   */
  private static void generatePomFile(Module module, File pomFile, Component comp, String path) throws IOException,
                                                                                                DependencyManagementException {
    if (!generatePomFile(module, pomFile)) 
      _log.severe("POM file already exists in " + pomFile.getAbsolutePath() + ". POM for file " + path + " from component " + comp.getName() + " couldn't be generated.");
    
  }
  
  /**
   * Calls generatePomFile to write the given module POM file;
   * used for component POM generation for library files.
   * 
   * @param module
   * @param pomFile
   * @param comp
   * @param key
   * @throws IOException
   * @throws DependencyManagementException
   */
  private static void generatePomFile(Module module, File pomFile, Component comp, LibraryKey key) throws IOException,
                                                                                                   DependencyManagementException {
    if (!generatePomFile(module, pomFile))
      _log.severe("POM file already exists in " + pomFile.getAbsolutePath() + ". POM for library " + key.getName() + " from component " + comp.getName() + " couldn't be generated.");
  }
  
  /**
   * Calls generatePomFile to write the given module POM file;
   * used for featureset POM generation for library files.
   * 
   * @param module
   * @param pomFile
   * @param feature
   * @param key
   * @throws IOException
   * @throws DependencyManagementException
   */
  private static void generatePomFile(Module module, File pomFile, FeatureSet feature, LibraryKey key) throws IOException,
                                                                                                   DependencyManagementException {
    if (!generatePomFile(module, pomFile))
      _log.severe("POM file already exists in " + pomFile.getAbsolutePath() + ". POM for library " + key.getName() + " from FeatureSet " + feature.getName() + " couldn't be generated.");
  }
  
  /**
   * Creates pomFile given parent directory structure 
   * if it doesn't already exist
   * 
   * @param module
   * @param pomFile
   * @throws IOException
   */
  private static boolean generatePomFile(final Module module, final File pomFile) throws IOException,
                                                               DependencyManagementException {
  
    // Missing parent directories are created, and failing to create them is an IOException.
    if (!pomFile.getParentFile().exists()) {
      if (!pomFile.getParentFile().mkdirs()) {
        IOException ex = new IOException("Couldn't create directory " + pomFile.getParentFile());
        _log.throwing(PomProcessor.class.getName(), "generatePomFile", ex);
        throw ex;
      }
    }
  
    // Without overwriting, an existing file is detected by a case-insensitive path match among its
    // siblings. The method then sets errorsFound and returns false without writing.
    if (!_overwritePoms) {
      for (File file : pomFile.getParentFile().listFiles()) {
        if (file.getAbsolutePath().equalsIgnoreCase(pomFile.getAbsolutePath())) {
          _log.severe("POM file already exists in " + pomFile.getAbsolutePath());
          errorsFound = true;
          return false;
        }
      }
    }
    
    // Legal information is attached to the module just before it is serialized.
    legalizeModule(module);
    fileHandler.writeDependenciesFile(module, pomFile);
    return true;
  }
  
  private static void legalizeModule(final Module module) {  
    Map<String, String> additionalInfo = null;
    LegalInformation legalInfo = null;
    // Load legalese information from resource file
    if (_legalModelInfo == null) {
      // A new empty Model is set before parsing, so if parsing fails the empty model stays cached
      // and is never loaded again.
      _legalModelInfo = new Model();
      File legalFile = loadLegalInfoFile();
      try {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // Entity expansion and external entities are turned off before parsing the bundled file.
        docFactory.setExpandEntityReferences(false);
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docFactory.setNamespaceAware(true);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        
        Document document = docBuilder.parse(legalFile);
        JAXBContext contextReader = JAXBContext.newInstance("com.oracle.cie.dependency.mgmt.xml.mvn");
        
        Unmarshaller unmarshaller = contextReader.createUnmarshaller();
        JAXBElement<Model> je = (JAXBElement<Model>)unmarshaller.unmarshal(document);
        _legalModelInfo = je.getValue();
      } catch (JAXBException e) {
        _log.warning("Unable to parse the Legal Information XML file, please verify. Cause: " + e);
      } catch (SAXException e) {
        _log.warning("Unable to parse the Legal Information XML file, please verify. Cause: " + e);
      } catch (IOException e) {
        _log.warning("Unable to parse the Legal Information XML file, please verify. Cause: " + e);
      } catch (ParserConfigurationException e) {
        _log.warning("Unable to parse the Legal Information XML file, please verify. Cause: " + e);
      } finally {
        // The temporary copy is deleted after each parse attempt, whether it succeeded or not.
        legalFile.delete();
      }
    }
    
    // Load additional information from the Component Group ID Service
    try {
      // Group-specific description, URL and inception year come from the service. A failure is
      // logged, and the module then gets only the shared organization and licenses.
      additionalInfo = ComponentGroupIdService.getInstance().getLegaleseInformation(module.getGroup());
    } catch (GdrException e) {
      _log.warning("Unable to retrieve information from the Component Group ID Service. Cause: " + e);
    } catch (IOException e) {
      _log.warning("Unable to load the Legalese Information Properties file, please verify. Cause: " + e);
    }
    
    legalInfo = new LegalInformationImpl();    
    if (additionalInfo != null) {
      legalInfo.setDescription(additionalInfo.get("description"));
      legalInfo.setUrl(additionalInfo.get("url"));
      legalInfo.setInceptionYear(additionalInfo.get("inception-year"));
    }
    // Organization and licenses come from the shared legal model, so every module gets the same
    // values.
    legalInfo.setOrganization(_legalModelInfo.getOrganization());
    legalInfo.setLicenses(_legalModelInfo.getLicenses());
    
    module.setLegalInformation(legalInfo);
  }

  /**
   * Reads bundled legalese-information xml file and copies it to a file
   * in the working directory that is parsed and then deleted by legalizeModule.
   * 
   * @return
   */
  private static File loadLegalInfoFile() {
    
    InputStream is = null;
    FileOutputStream fos = null;
    File legalInfo = null;
    
    try {
      is = PomProcessor.class.getResourceAsStream("/resources/" + POM_LEGAL_INFO_FILE_NAME);
      // A missing resource is reported as IOException, which is caught below, so the method
      // returns null.
      if (is == null) {
        throw new IOException("Unable to locate POM Legal Information File for module legalization.");
      }
      // The copy is written to a relative path, so it lands in the process working directory.
      legalInfo = new File(POM_LEGAL_INFO_FILE_NAME);
      fos = new FileOutputStream(legalInfo);
      int read = 0;
      byte[] bytes = new byte[BUFFER_SIZE];
      
      while ((read = is.read(bytes)) != -1) {
          fos.write(bytes, 0, read);
      }      
    } catch (IOException ioe) {
      _log.warning("Unable to process legalese resources. " + ioe);
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e1) {
          _log.warning(e1 + e1.getMessage());
        }
      }
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e1) {
          _log.warning(e1 + e1.getMessage());
        }
      }
    }
    return legalInfo;
  }

  /**
   * generates a location file from a single 
   * location string
   * 
   * @param locationFile
   * @param contents
   * @throws IOException
   */
  private static void generateLocationFile(File locationFile,
                                          String contents) throws IOException {
    // Wraps a single path as a one-line list.
    List<String> contentsList = new ArrayList<String>();
    contentsList.add(contents);
    generateLocationFile(locationFile, contentsList);
  }
  
  /**
   * Generate file location file
   * 
   * @param locationFile
   * @param contents
   * @return success or failure
   * @throws IOException
   */
  private static boolean generateLocationFile(File locationFile, 
                                           List<String> contents) throws IOException {
    
    // Missing parent directories are created, and failing to create them is an IOException.
    if (!locationFile.getParentFile().exists()) {
      if (!locationFile.getParentFile().mkdirs()) {
        IOException ex = new IOException("Couldn't create directory " + locationFile.getParentFile());
        _log.throwing(PomProcessor.class.getName(), "generateLocationFile", ex);
        throw ex;
      }
    }
    
    // Same rule as for POMs: an existing file blocks writing unless overwriting is on, and it sets
    // errorsFound.
    if (!_overwritePoms) {
      for (File file : locationFile.getParentFile().listFiles()) {
        if (file.getAbsolutePath().equalsIgnoreCase(locationFile.getAbsolutePath())) {
          _log.severe("Location file already exists in " + locationFile.getAbsolutePath());
          errorsFound = true;
          return false;
        }
      }
    }

  FileWriter fw = null;
  BufferedWriter bw = null;
  
  try {
    fw = new FileWriter(locationFile);
    bw = new BufferedWriter(fw);
    // Each path is formatted and written on its own line, without a trailing newline; contents
    // must not be empty.
    bw.write(FileUtils.formatPath(contents.get(0)));
    for (int i = 1; i < contents.size(); i++) {
      bw.newLine();
      bw.write(FileUtils.formatPath(contents.get(i)));
    }
    // Closing here flushes the buffer. The finally block closes again and ignores any IOException
    // from that.
    bw.close();
    return true;
   } finally {
      try {
        if (bw != null) {
          bw.close();
        }
        if (fw != null) {
          fw.close();
        }
      } catch (IOException e) {}
    }
  }
  
  private static PomArtifact getPomArtifact(PomArtifact pomRef, Set<Component> components, 
                                            FeatureSet feature, Installer installer, 
                                            ComponentHelper compHelper, FeatureSetHelper helper, 
                                            Set<FeatureSet> cycleCheck) throws PomException {
  
  // Searches in order: the feature's own POMs, its generated aggregate, its components' pom groups
  // and default aggregates, then dependent feature sets that are not yet visited. It returns the
  // first match or null.
  cycleCheck.add(feature);
    
  for (PomArtifact featurePom : feature.getPoms()) {
    if (featurePom.getGroup().equals(pomRef.getGroup()) && 
        featurePom.getArtifact().equals(pomRef.getArtifact()) && 
        featurePom.getVersion().equals(pomRef.getVersion())) {
      
      // The matched definition's type is set in place: pom for aggregates and jar for library
      // POMs.
      if (featurePom.getLibraryRef() == null) { 
        featurePom.setType("pom");
      } else {
        featurePom.setType("jar");
      }
      return featurePom;
    }
  }
  
  // Matches a generated feature aggregate only under FEATURE_GROUP with the feature name and
  // padded version, without regard to override or group id values.
  if (feature.hasPomGen() && pomRef.getGroup().equals(FEATURE_GROUP) &&
      pomRef.getArtifact().equals(feature.getName()) &&
      pomRef.getVersion().equals(generateVersion(feature.getVersion()))) {
    
    return new PomArtifact(FEATURE_GROUP, feature.getName(), 
                         generateVersion(feature.getVersion()), "pom");
    }
  
  for (ComponentReference compRef : feature.getComponentReferences()) {
    Component comp = compHelper.getComponent(components, compRef);

    if (comp != null) {
      for (PomGroup pomGroup : comp.getPomGroups()) {
      
        for (PomArtifact pomArtifact : pomGroup.getPoms()) {
          if (pomRef.getGroup().equals(pomArtifact.getGroup()) && 
              pomRef.getArtifact().equals(pomArtifact.getArtifact()) &&
              pomRef.getVersion().equals(pomArtifact.getVersion())) {
            return pomArtifact;
          }
        }
      }

      // A default component aggregate matches only under COMPONENT_GROUP with the component name
      // and padded version.
      if (comp.getPomGen().equals("true") && pomRef.getGroup().equals(COMPONENT_GROUP) &&
          pomRef.getArtifact().equals(comp.getName()) &&
          pomRef.getVersion().equals(generateVersion(comp.getVersion()))) {

        return new PomArtifact(COMPONENT_GROUP, comp.getName(), 
                               generateVersion(comp.getVersion()), "pom");
      }
    }
  }
  
  Set<DependencyRef> dependencyRefs = helper.getFeatureDependencies(feature);
  if (dependencyRefs != null && !dependencyRefs.isEmpty()) {

    for (DependencyRef depRef : dependencyRefs) {
      try {
        FeatureSet dep = helper.getFeatureDependency(depRef, installer.getFeatureSets());
        // The visited set stops the search from looping through mutually dependent feature sets.
        if (cycleCheck.contains(dep)) {
          continue;
        }
        PomArtifact found = getPomArtifact(pomRef, components, dep, installer, compHelper, helper, cycleCheck);
        if (found == null) {
          continue;
        } else {
          return found; 
        }
      } catch (GdrException e) {
        PomException ex = new PomException(e);
        _log.throwing(PomProcessor.class.getName(), "getFeaturePomArtifact", ex);
        throw ex;
      } catch (IOException e) {
        PomException ex = new PomException(e);
        _log.throwing(PomProcessor.class.getName(), "getFeaturePomArtifact", ex);
        throw ex;
      } catch (DataHandlerException e) {
        PomException ex = new PomException(e);
        _log.throwing(PomProcessor.class.getName(), "getFeaturePomArtifact", ex);
        throw ex;
      }
    }
  }
  return null;
  }

  private static PomGroup getPomGroup(PomGroupRef pomGroupRef, Set<Component> components) {
      // Returns the first non-null group across all components whose name and version both match,
      // or null.
      for (Component comp : components) {
        for (PomGroup pomGroup : comp.getPomGroups()) {
          if (pomGroup != null) {
            if (pomGroup.getName().equals(pomGroupRef.getName()) && pomGroup.getVersion().equals(pomGroupRef.getVersion())) {
              return pomGroup;
            }
          }
        }
      }
      return null;
    }
}
