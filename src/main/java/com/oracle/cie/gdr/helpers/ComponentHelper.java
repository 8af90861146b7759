package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.dao.tree.TreeDataHandlerSpiImpl;
import com.oracle.cie.common.util.Checksum;
import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.DirectoryCopy;
import com.oracle.cie.common.util.IOUtil;
import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.common.util.ObjectStoreValueNotFoundException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.StringsubsEngine;
import com.oracle.cie.common.util.Xslt;
import com.oracle.cie.common.xml.difftreefilter.ObjectFactory;
import com.oracle.cie.common.xml.difftreefilter.XmlDiffRuleType;
import com.oracle.cie.common.xmldiff.XmlDiffApplicator;
import com.oracle.cie.common.xmldiff.XmlDiffException;
import com.oracle.cie.common.xmldiff.XmlDiffRule;
import com.oracle.cie.common.xmldiff.XmlDiffTree;
import com.oracle.cie.common.xmldiff.XmlDiffTreeFilter;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.DistributionTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.carbdiff.CarbDiffException;
import com.oracle.cie.gdr.carbdiff.Strategy;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfoHolder;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Directory;
import com.oracle.cie.gdr.dao.cpd.FileGroup;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpd.FileModifier;
import com.oracle.cie.gdr.dao.cpd.IncludeExclude;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.cpd.LibraryEntry;
import com.oracle.cie.gdr.dao.cpd.Mapping;
import com.oracle.cie.gdr.dao.cpd.Modifier;
import com.oracle.cie.gdr.dao.cpd.Permission;
import com.oracle.cie.gdr.dao.cpd.RepoDirectory;
import com.oracle.cie.gdr.dao.cpd.RepoFile;
import com.oracle.cie.gdr.dao.cpd.RepoFileSet;
import com.oracle.cie.gdr.dao.cpd.Rule;
import com.oracle.cie.gdr.dao.cpd.Selection;
import com.oracle.cie.gdr.dao.cpd.SelectionRefId;
import com.oracle.cie.gdr.dao.cpd.Stringsubs;
import com.oracle.cie.gdr.dao.cpd.StringsubsComponent;
import com.oracle.cie.gdr.dao.cpd.StringsubsDefinition;
import com.oracle.cie.gdr.dao.cpd.StringsubsGroup;
import com.oracle.cie.gdr.dao.cpd.StringsubsGroupRef;
import com.oracle.cie.gdr.dao.cpd.Variable;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.nfo.InstallerComponentInfo;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.TargetInfo;
import com.oracle.cie.gdr.deinstallation.DeInstallerShutdownHook;
import com.oracle.cie.gdr.installation.ReferenceCounter;
import com.oracle.cie.gdr.libraries.LibraryHandlerException;
import com.oracle.cie.gdr.libraries.LibraryType;
import com.oracle.cie.gdr.libraries.LibraryVisibility;
import com.oracle.cie.gdr.pack200.Pack200Helper;
import com.oracle.cie.gdr.pack200.PackedFile;
import com.oracle.cie.gdr.packaging.PackagerComponentTarget;
import com.oracle.cie.gdr.repository.RepositoryReleaseVersionResolver;
import com.oracle.cie.gdr.services.PatchTrackerService;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.services.RuleEvaluationService;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.services.TopLevelDirectoryService;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.PatchScriptHandler;
import com.oracle.cie.gdr.utils.StagingFileFilter;
import com.oracle.cie.nextgen.common.DirectoryVerifier;
import com.oracle.cie.nextgen.common.ini.DefaultOraparamIni;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;

/**
 * The component helper class is responsible for providing access to known
 * component artifacts and is also responsible for performing functions related
 * to component artifacts, such as sub-variable expansions.
 */
public class ComponentHelper extends GdrHelper<Component>
{
    // Constants

    /**
     * The XML namespace of the component definition file.
     */
    public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/cpd";

    /**
     * The XML namespace of the stringsubs feature controller.
     */
    public static final String STRINGSUBS_NAMESPACE = "http://xmlns.oracle.com/cie/stringsubs";

    /**
     * The element name for the component-def tag.
     */
    public static final String COMPONENT_DEF = "component-def";

    /**
     * The default directory under a top level distribution directory where the
     * component definition and all of it's files are.
     */
    public static final String COMPONENTS_DIR = "components";

    /**
     * The path under the label base name directory where the component
     * definitions reside.
     */
    public static final String COMPONENT_LABEL_DIR = "components";

    /**
     * The path under the shiphome base name directory where the components
     * definitions and files.
     */
    public static final String COMPONENT_SHIPHOME_DIR = "Components";

    /**
     * The override directory under a component version where patched component
     * definitions and overridden files are stored.
     */
    public static final String COMPONENT_PATCHES_DIR = "patches";

    /**
     * The default component definition file name.
     */
    public static final String COMPONENT_DEF_FILE_NAME = "compDef.xml";

    /**
     * The directory which contains component definitions from extensions.
     */
    public static final String EXTENSIONS_DIR = "extensions";

    /**
     * The base name of the resource bundle defined for a component
     */
    public static final String RESOURCE_BASENAME = "component";

    /**
     * The default pattern of files to exclude from component definitions.
     */
    public static final String DEFAULT_FILE_EXCLUDES = "\\.ade_path";

    /**
     * The system property which controls the default excludes pattern
     * applied to all files.  The default is {@code ComponentHelper.DEFAULT_FILE_EXCLUDES}
     */
    public static final String DEFAULT_FILE_EXCLUDES_PROPERTY = "ComponentHelper.default.file.excludes";

    /**
     * If user specify a shiphome root dir instead of the label root, load all components unexpanded from file
     * location.
     */
    public static final String SHIPHOME_LOAD_UNEXPANDED_PROPERTY = "ComponentHelper.shiphome.packaging.load.unexpanded.components";

    /**
     * The launcher properties file name.
     */
    public static final String LAUNCHER_PROPERTIES_FILENAME = "launcher.properties";

    /**
     * The launcher property to configure bootstrap JAR files.
     */
    public static final String LAUNCHER_BOOTSTRAP_PROPERTY = "oracle.launcher.bootstrap";

    /**
     * The default mode of newly created directories.
     */
    public static final String DEFAULT_DIRECTORY_MODE = "750";

    /**
     * The system property which can be set to override the default install directory.
     * The default is {@code ComponentHelper.getInstallDir()}.
     */
    public static final String INSTALL_DIR_OVERRIDE_PROPERTY = "ComponentHelper.install.dir.override";

    /**
     * The system property which can be set to override the default stage directory.
     * The default is {@code ComponentHelper.getStageDir()}.
     */
    public static final String STAGE_DIR_OVERRIDE_PROPERTY = "ComponentHelper.stage.dir.override";

    /**
     * The system property which can be set to enable the file access permissions fix performed via
     * an XSLT on component definitions as they are parsed. Default is "false". 
     */
    public static final String ENABLE_FILE_PERMS_FIX = "ComponentHelper.enable.file.perms.xslt";

    /**
     * List of restricted locations under the ORACLE_HOME for installation.
     */
    public static final String[] RESTRICTED_INSTALL_LOCATIONS = new String[] {"modules/features",
        "modules/internal/features", "modules/merger", "modules/internal/merger", "modules/clients",
        "modules/internal/clients"};

    /**
     * The list of reserved values used as mapping destinations.
     */
    public static final String[] INVALID_DEST_VALUES = new String[] {"..", "."};

    /**
     * The name of the object store namespace used to store variables for Maven repository artifacts.
     */
    public static final String REPO_ARTIFACT_NAMESPACE = "repo-artifact-namespace";

    // Class Variables

    private static final Logger _log = Logger.getLogger(ComponentHelper.class.getName());

    /**
     * The shared instance used when no class loader is given.
     */
    private static ComponentHelper _instance;

    /**
     * Gets an instance of the component helper.
     *
     * @return An instance of the component helper.
     */
    public static ComponentHelper getInstance()
    {
        // The shared instance is created on first use. Only the helper without a class loader is
        // cached.
        if (_instance == null)
        {
            _instance = new ComponentHelper(null);
        }

        return _instance;
    }

    /**
     * Gets an instance of the component helper.
     *
     * @param classLoader The class loader to use to locate resource bundles.
     * 
     * @return An instance of the component helper.
     */
    public static ComponentHelper getInstance(ClassLoader classLoader)
    {
        if (classLoader == null)
        {
            return getInstance();
        }

        // A helper for a specific class loader is created fresh on every call and never shared.
        return new ComponentHelper(classLoader);
    }

    /** Creates a helper using the given class loader. */
    private ComponentHelper(ClassLoader classLoader)
    {
        super(Component.class, classLoader);
    }

    public String getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    public String getRootElement()
    {
        return COMPONENT_DEF;
    }

    @Override
    public String getPath()
    {
        return COMPONENTS_DIR;
    }

    /**
     * Gets the path under a shiphome structured installer where the components reside.
     *
     * @return The path under a Shiphome structured installer where the components reside.
     */
    public String getShipHomePath()
    {
    	return COMPONENT_SHIPHOME_DIR;
    }

    /**
     * Gets the GDR stage directory name.
     *
     * @return The GDR stage directory name.
     */
    public static String getStageDir()
    {
        return "stage";
    }

    /**
     * Gets the GDR stage directory.
     *
     * @param parent The parent directory of the stage directory if given.
     *
     * @return The GDR stage directory.
     */
    public static File getStageDir(File parent)
    {
        File stageDir = null;
        // The override property takes precedence over parent, and the result is always absolute.
        // Parent "/tmp/x" without an override gives "/tmp/x/stage".
        String override = System.getProperty(STAGE_DIR_OVERRIDE_PROPERTY);
        if (override != null)
        {
            stageDir = new File(override);
        }

        if (stageDir == null)
        {
            stageDir = parent != null ? new File(parent, getStageDir()) : new File(getStageDir());
        }

        return stageDir.getAbsoluteFile();
    }

    /**
     * Gets the GDR install directory name.
     *
     * @return The GDR install directory name.
     */
    public static String getInstallDir()
    {
        return "nginstall";
    }

    /**
     * Gets the GDR staging installation directory.
     *
     * @param parent The parent directory of the installation directory if given.
     *
     * @return The GDR staging installation directory.
     */
    public static File getInstallDir(File parent)
    {
        File installDir = null;
        // The override property takes precedence over parent, and the result is always absolute.
        // Parent "/tmp/x" without an override gives "/tmp/x/nginstall".
        String override = System.getProperty(INSTALL_DIR_OVERRIDE_PROPERTY);
        if (override != null)
        {
            installDir = new File(override);
        }

        if (installDir == null)
        {
            installDir = parent != null ? new File(parent, getInstallDir()) : new File(getInstallDir());
        }

        return installDir.getAbsoluteFile();
    }

    /**
     * Gets the component definition file name.
     *
     * @return The component definition file name.
     */
    public static String getComponentDefFileName()
    {
        return COMPONENT_DEF_FILE_NAME;
    }

    /**
     * Gets the data files directory name.
     *
     * @return The data files directory name.
     */
    public static String getDataFilesDir()
    {
        return "DataFiles";
    }

    /**
     * Gets the component label directory.
     *
     * @return The component label directory.
     */
    public static String getComponentLabelDir()
    {
        return COMPONENT_LABEL_DIR;
    }

    /**
     * Gets the extensions directory name.
     *
     * @return The extension directory name.
     */
    public static String getExtensionsDir()
    {
        return EXTENSIONS_DIR;
    }

    /**
     * Provides a convenience method for obtaining a component definition wrapper from a file.
     * The component location is set on the newly created wrapper using the file location specified.
     *
     * @param file The component definition to wrap around the component definition.
     * @return The component definition wrapper or null if the file could not be parsed to a
     *         component definition.
     * @throws java.io.IOException If the file could not be read.
     * @throws com.oracle.cie.common.dao.DataHandlerException
     *                             If the data handler could not be created for the specified XML document.
     */
    @Override
    public Component getRootWrapper(File file) throws IOException, DataHandlerException
    {
        // When ENABLE_FILE_PERMS_FIX is true, the file is first passed through the XSLT and the
        // transformed text is parsed. The definition location is still set to the original file.
        Component component = Boolean.getBoolean(ENABLE_FILE_PERMS_FIX) ?
            super.getRootWrapper(getComponentWithFilePermsFixed(file)) : super.getRootWrapper(file);
        component.setCompDefLocation(file);
        return component;
    }

    /**
     * Returns the perms corrected component definition as a string.
     *
     * @param  file The component definition to perform the file-perms fixing on.
     * @return The file-perms fixed component definition XML.
     * @throws java.io.IOException If the file could not be read or XSLT transform fails.
     */
    public String getComponentWithFilePermsFixed(File file) throws IOException {

        StreamSource xmlSource = new StreamSource(file);
        // The stylesheet is loaded through this helper's class loader.
        InputStream xsltStream = getClassLoader().getResourceAsStream("resources/xsl/component-file-perms.xsl");
        StreamSource xsltSource = new StreamSource(xsltStream);
        StringWriter writer = new StringWriter();
        Result result = new StreamResult(writer);
        try {
            Xslt.xsltTransform(xmlSource,xsltSource,result);
        } catch (TransformerException e) {
            throw new IOException("Failed to perform file-perms XSLT on component definition "+file,e);
        } finally {
            if (xsltStream != null) {
                xsltStream.close();
            }
        }

        // The transformed output is written as characters, so no charset decoding is involved.
        return writer.toString();
    }

    /**
     * Gets the expected resource bundle information for the component based on the component's information.
     *
     * @param rbiHolder A holder for sharing the resource bundle information between other POJOs.
     * @param componentsDir The components director where the component's resources should reside if any.
     */
    @Override
    public void setResourcesBundleInfo(ResourceBundleInfoHolder rbiHolder, File componentsDir)
    {
        String name = rbiHolder.getName();
        String version = rbiHolder.getVersion();

        // The versioned directory <formatted name>/<version> is preferred over the versionless
        // one.
        File f = new File(componentsDir, getFormattedName(name) + File.separator
            + version);
        if (!f.exists())
        {
            f = new File(componentsDir, getFormattedName(name));
            if (f.exists())
            {
                // The version is dropped so bundle lookups use the versionless layout. If neither
                // directory exists, the version is kept.
                version = null;
            }
        }

        ResourceBundleInfo rbi = new ResourceBundleInfo(componentsDir, name,
            version, this);
        rbiHolder.setResourceBundleInfo(rbi);
    }

    @Override
    public String getResourceLocation(String name, String version)
    {
        // Name n with version "1.0" gives "<formatted n>/1.0/resources". A blank version omits
        // that segment.
        String location = getFormattedName(name);
        if (!StringUtil.isNullOrEmpty(version, true))
        {
            location += "/" + version;
        }

        location += "/resources";

        return location;
    }

    @Override
    public String getDefaultResourceBundleBaseName()
    {
        return RESOURCE_BASENAME;
    }

    @Override
    public String getResourceBundleBaseName(String name, String version)
    {
        // Name n with version "1.0" gives "<formatted n>/1.0/resources/component".
        String baseName = getFormattedName(name);
        if (!StringUtil.isNullOrEmpty(version, true))
        {
            baseName += "/" + version;
        }

        baseName += "/resources"
            + "/" + getDefaultResourceBundleBaseName();

        return baseName;
    }

    /**
     * Validates that the internal component name and version match the expected name and version.
     *
     * @param reference The component reference of the expected component.
     * @param component The component to be validated..
     * @param compDefFile The component definition file the component was loaded from (used for informational purposes).
     * @throws GdrException If the internal component name and version did not match the expected.
     */
    private void validateComponent(Reference reference, Component component,
        File compDefFile) throws GdrException
    {
        validateComponent(reference.getName(), reference.getVersion(), component, compDefFile);
    }

    /**
     * Validates that the internal component name and version match the expected name and version.
     *
     * @param name The expected name.
     * @param version The expected version.
     * @param component The component to be validated.
     * @param compDefFile The component definition file the component was loaded from (used for informational purposes).
     * @throws GdrException If the internal component name and version did not match the expected
     */
    private void validateComponent(String name, String version, Component component,
        File compDefFile) throws GdrException
    {
        // An expected name is always required.
        if (name == null)
        {
            GdrException ex = new GdrException(
                "Expected component name was null.");
            _log.throwing(ComponentHelper.class.getName(),
                "validateComponent", ex);
            throw ex;
        }

        // Without an expected version, only the name is compared.
        if (version == null)
        {
            if (!name.equals(component.getName()))
            {
                GdrException ex = new GdrException(
                    "The internal component name defined in " + compDefFile
                    + " did not match the expected name: " + name);
               _log.throwing(ComponentHelper.class.getName(),
               "validateComponent", ex);
               throw ex;
            }
        }
        else
        {
            if (!name.equals(component.getName())
                || !version.equals(component.getVersion()))
            {
                GdrException ex = new GdrException(
                    "The internal component name and version defined in " + compDefFile
                    + " did not match the expected name and version: "
                    + name + " " + version);
                _log.throwing(ComponentHelper.class.getName(),
                    "validateComponent", ex);
                throw ex;
            }
        }

        // The spaces check applies to the component's own name, which at this point equals the
        // expected name.
        if (component.getName().contains(" "))
        {
            GdrException ex = new GdrException(
                "The specified component name was invalid.  Component names may not contain spaces: \""
                + name + "\"");
            _log.throwing(ComponentHelper.class.getName(),
                "validateComponent", ex);
            throw ex;
        }

        // A component cannot be both singleton and replicable.
        if (component.isSingleton() && component.isReplicable())
        {
            GdrException ex = new GdrException(
                "The specified component " + component + " was invalid.  "
                + "Singleton components cannot be defined as replicable.");
            _log.throwing(ComponentHelper.class.getName(),
                    "validateComponent", ex);
            throw ex;
        }
    }

    /**
     * Gets a component using the staged components directory included in an installation area.
     *
     * @param stageDir The staging directory where artifacts are unpacked for usage from a label (NOT a shiphome root,
     *                 actually the parent directory of the Components directory for the Disk the component was
     *                 provided on).
     * @param ref The component reference of the component to be loaded.
     *
     * @return The component definition wrapper or null if the component could not be found.
     *
     * @throws java.io.IOException If the file could not be read or if the component archive definition could not be
     *                             located.
     * @throws com.oracle.cie.common.dao.DataHandlerException
     *                             If the data handler could not be created for the specified XML document.
     * @throws GdrException
     *                             If the component name and version is not valid.
     */
    public Component getComponentArchiveFromLabel(File stageDir, Reference ref)
         throws IOException, DataHandlerException, GdrException
    {
        File expandedCompDef = getComponentArchiveDefinitionLocation(stageDir, ref);

        Component component = null;
        // A missing staged definition returns null rather than throwing.
        if (expandedCompDef.exists())
        {
            if (_log.isLoggable(Level.FINER))
            {
                _log.finer("Creating root wrapper from stageDir=" + stageDir + " for " + expandedCompDef);
            }
            component = getRootWrapper(expandedCompDef);
            validateComponent(ref, component, expandedCompDef);
            component.setArchiveLocation(expandedCompDef.getParentFile());
            // Resource bundles are looked up under the Components directory of the stage dir.
            setResourcesBundleInfo(component, new File(stageDir, getShipHomePath()));
        }
        return component;
    }

    /**
     * Gets a component using the staged components directory included in an installation area.
     *
     * @param archive The staging directory where artifacts are unpacked for usage from a label (either GDR or Shiphome).
     * @param ref The component reference of the component to be loaded.
     *
     * @return The component definition wrapper or null if the component could not be found.
     *
     * @throws java.io.IOException If the file could not be read or if the component archive definition could not be
     *                             located.
     * @throws com.oracle.cie.common.dao.DataHandlerException
     *                             If the data handler could not be created for the specified XML document.
     * @throws GdrException
     *                             If the component name and version is not valid.
     */
    public Component getComponentArchiveFromArchive(File archive, Reference ref)
         throws IOException, DataHandlerException, GdrException
    {
        Component component = null;
        // Jar entry names always use "/", for example "nginstall/stage/Components/<formatted
        // name>/<version>/compDef.xml".
        String entryPath = getComponentArchiveCarbPath(ref.getName(), ref.getVersion()) + "/"
                + getComponentDefFileName();
        if (_log.isLoggable(Level.FINER))
        {
            _log.finer("Creating root wrapper from archive=" + archive + " for "
                    + entryPath);
        }

        JarFile jarFile = null;
        try
        {
            jarFile = new JarFile(archive);
            JarEntry jarEntry = jarFile.getJarEntry(entryPath);
            if (jarEntry == null)
            {
                throw new FileNotFoundException("Unable to locate component definition " +
                    entryPath + " in archive " + archive);
            }
            InputStream is = jarFile.getInputStream(jarEntry);
            // The definition is parsed before the jar is closed in the finally block.
            component = getRootWrapper(is);
        }
        finally
        {
            if (jarFile != null)
            {
                jarFile.close();
            }
        }

        validateComponent(ref, component, archive);
        component.setArchiveLocation(archive);
        // The resource location is the relative "nginstall/stage" path, not a path inside the
        // archive.
        File stageDir = new File(getInstallDir() + "/" + getStageDir());
        setResourcesBundleInfo(component, new File(stageDir, getShipHomePath()));

        return component;
    }

    /**
     * Provides the location of the component definition in a shiphome or gdr staged structure for a given component.
     *
     * @param stageDir The staging directory where components reside in the archive installed area.
     * @param ref The reference to the expected component.
     *
     * @return The file reference to the expected location of the component definition if it were to exist.
     */
    public File getComponentArchiveDefinitionLocation(File stageDir, Reference ref)
    {
        File compArchiveDir = getComponentArchiveDir(stageDir, ref.getName(), ref.getVersion());
        return new File(compArchiveDir, getComponentDefFileName());
    }

    /**
     * Gets a component using the components directory included in an installation area.
     *
     * @param installDir The staging installation directory.
     * @param ref The component reference of the component to be located.
     *
     * @return The component definition wrapper or null if the component could not be found.
     *
     * @throws java.io.IOException If the component definition exists, but could not be read.
     * @throws com.oracle.cie.common.dao.DataHandlerException
     *                             If the data handler could not be created for the specified XML document.
     * @throws GdrException
     *                             If the component name and version is not valid.
     */
    public Component getComponentFromLabel(File installDir, Reference ref)
         throws IOException, DataHandlerException, GdrException
    {
        File f = getComponentDefinitionLabelLocation(installDir, ref);
        // Unlike the staged lookups, a missing label definition throws FileNotFoundException.
        if (!f.exists())
        {
            FileNotFoundException ex = new FileNotFoundException(
                "Unable to locate " + getComponentDefFileName() + " under install dir " + installDir
                + " for component " + getComponentName(ref.getName(), ref.getVersion()));
            _log.throwing(ComponentHelper.class.getName(),
                "getComponentFromLabel", ex);
            throw ex;
        }

        if (_log.isLoggable(Level.FINER))
        {
            _log.finer("Creating root wrapper from installDir=" + installDir + " for " + ref.getName() + " at " + f);
        }
        Component component = getRootWrapper(f);
        // The version token is resolved before validation, so a tokenised version in the file
        // still matches the reference.
        component.setVersion(RepositoryReleaseVersionResolver.getInstance().replaceVersionToken(component.getVersion()));
        validateComponent(ref, component, f);


        File componentsDir = new File(installDir, getComponentLabelDir());
        setResourcesBundleInfo(component, componentsDir);

        return component;
    }

    /**
     * Gets the existing component definition location under a label directory for a given component.
     *
     * @param installDir The staging installation directory.
     * @param ref The reference to the expected component.
     *
     * @return The file reference to the expected location of the component definition if it were to exist.
     *
     * @throws GdrException If the version token in the specified refernce could not be resolved. 
     */
    public File getComponentDefinitionLabelLocation(File installDir, Reference ref) throws GdrException {
        File componentsDir = new File(installDir, getComponentLabelDir());

        // The reference passed in is updated in place with the resolved version.
        try {
            //check for token in version
            ref.setVersion(RepositoryReleaseVersionResolver.getInstance().replaceVersionToken(ref.getVersion()));
        } catch (GdrException e) {
            throw new GdrException(e);
        }

        // Check for path including version
        File f = new File(componentsDir, getFormattedName(ref.getName()) + File.separator
            + ref.getVersion() + File.separator + getComponentDefFileName());

        // Check for path without version
        if (!f.exists())
        {
            // Falls back to the versionless path. That path is returned even if it does not exist,
            // and callers check for existence.
            f = new File(componentsDir, getFormattedName(ref.getName()) + File.separator + getComponentDefFileName());
        }
        return f;
    }

    /**
     * Gets component "extensions" (partial components) associated with a specific component which may be used to
     * extend the component at runtime with additional resources.
     *
     * @param installDir The staging installation directory.
     * @param ref The component reference of the component to be located.
     *
     * @return The component definition wrapper or null if the component could not be found.
     *
     * @throws java.io.IOException If the component definition exists, but could not be read.
     * @throws com.oracle.cie.common.dao.DataHandlerException
     *                             If the data handler could not be created for the specified XML document.
     * @throws GdrException If the version token in the specified refernce could not be resolved.
     */
    public Component getComponentExtensionsFromLabel(File installDir, Reference ref)
        throws IOException, DataHandlerException, GdrException {

        File componentsDir = new File(installDir, getComponentLabelDir());
        File extensionsDir = new File(componentsDir, getFormattedName(ref.getName()) + File.separator
            + ref.getVersion() + File.separator + getExtensionsDir());

        // The versioned extensions directory is tried first, then the versionless one.
        if (!extensionsDir.exists())
        {
            extensionsDir = new File(componentsDir, getFormattedName(ref.getName()) + File.separator
                + getExtensionsDir());
        }

        Component extension = getComponentExtensions(extensionsDir, ref);
        // Null means no extension exists. Only a found extension gets resource bundle info.
        if (extension != null)
        {
            setResourcesBundleInfo(extension, componentsDir);
        }

        return extension;
    }

    /**
     * Gets component "extensions" (partial components) associated with a specific component which may be used to
     * extend the component at runtime with additional resources.
     *
     * @param extensionsDir The directory where extensions may exist.
     * @param ref           The component reference of the component to be located.
     *
     * @return The component definition wrapper or null if the component could not be found.
     *
     * @throws java.io.IOException If the component definition exists, but could not be read.
     * @throws com.oracle.cie.common.dao.DataHandlerException
     *                             If the data handler could not be created for the specified XML document.
     * @throws GdrException If the version token in the specified refernce could not be resolved.
     */
    public Component getComponentExtensions(File extensionsDir, Reference ref)
        throws IOException, DataHandlerException, GdrException
    {
        Component extension = null;

        if (extensionsDir != null && extensionsDir.exists())
        {
            File f = new File(extensionsDir, getComponentDefFileName());

            if (f.exists())
            {
                if (_log.isLoggable(Level.FINER))
                {
                    _log.finer("Creating root wrapper from file " + f);
                }
                extension = getRootWrapper(f);
                // Extensions are marked as such and validated against the reference like a base
                // definition.
                extension.setVersion(RepositoryReleaseVersionResolver.getInstance().replaceVersionToken(extension.getVersion()));
                extension.setExtension(true);
                validateComponent(ref, extension, f);
            }
        }

        return extension;
    }

    /**
     * Merges component definition extensions into the base component definition.
     *
     * @param component The base component definition.
     * @param extensions The component definition extensions to merge into the base component definition.
     */
    public void mergeComponentDefinitions(Component component, Collection<Component> extensions)
    {
        // Only file maps are merged. They are appended to the base component, which is modified in
        // place.
        if (component != null && extensions != null && !extensions.isEmpty())
        {
            for (Component extComp : extensions)
            {
                List<FileMap> filemaps = extComp.getFileMaps();
                if (filemaps != null && !filemaps.isEmpty())
                {
                    for (FileMap filemap : filemaps)
                    {
                        component.addFileMap(filemap);
                    }
                }
            }
        }
    }

    /**
     * Gets a component using the components directory included in an install package.
     *
     * @param shipHomeRoot The root directory of the install archive (NOT the shiphome root, actually the parent directory
     *                     of the Components directory for the Disk the component was provided on).
     * @param ref The component reference of the component to be located.
     *
     * @return The component definition wrapper or null if the component could not be found.
     *
     * @throws java.io.IOException If the component definition exists, but could not be read.
     * @throws com.oracle.cie.common.dao.DataHandlerException
     *                             If the data handler could not be created for the specified XML document.
     * @throws GdrException
     *                             If the component name and version is not valid.
     */
    public Component getComponentArchiveFromShipHome(File shipHomeRoot, Reference ref)
        throws IOException, DataHandlerException, GdrException
    {
        return getComponentArchiveFromShipHome(shipHomeRoot, ref.getName(), ref.getVersion(), null);
    }

    /**
     * Gets a component using the components directory included in an install package.
     *
     * @param shipHomeRoot The root directory of the install archive (NOT the shiphome root, actually the parent directory
     *                     of the Components directory for the Disk the component was provided on).
     * @param ref The component reference of the component to be located.
     * @param cinfo The installer component info used to obtain the correct disk number for the component.
     *
     * @return The component definition wrapper or null if the component could not be found.
     *
     * @throws java.io.IOException If the component definition exists, but could not be read.
     * @throws com.oracle.cie.common.dao.DataHandlerException
     *                             If the data handler could not be created for the specified XML document.
     * @throws GdrException
     *                             If the component name and version is not valid.
     */
    public Component getComponentArchiveFromShipHome(File shipHomeRoot, Reference ref, InstallerComponentInfo cinfo)
        throws IOException, DataHandlerException, GdrException
    {
        return getComponentArchiveFromShipHome(shipHomeRoot, ref.getName(), ref.getVersion(), cinfo);
    }

    /**
     * Gets a component using the components directory included in an install package.
     *
     * @param shiphomeRoot The root directory of the shiphome, including the Components, and Scripts directories.
     * @param name The name of the component.
     * @param version The version of the component.
     * @param cinfo The installer component info used to obtain the correct disk number for the component.
     *
     * @return The component definition wrapper or null if the component could not be found.
     *
     * @throws java.io.IOException If the component definition exists, but could not be read.
     * @throws com.oracle.cie.common.dao.DataHandlerException
     *                             If the data handler could not be created for the specified XML document.
     * @throws GdrException
     *                             If the component name and version is not valid.
     */
    public Component getComponentArchiveFromShipHome(File shiphomeRoot, String name, String version,
        InstallerComponentInfo cinfo) throws IOException, DataHandlerException, GdrException
    {
        File compArchiveDir = getComponentArchiveDir(shiphomeRoot, name, version);
        File patchesDir = new File(compArchiveDir, COMPONENT_PATCHES_DIR);
        File compDefFile = null;
        // A patched definition under patches/ is used in preference to the original.
        if (patchesDir.isDirectory())
        {
            compDefFile = new File(patchesDir, getComponentDefFileName());
            if (compDefFile.exists())
            {
                _log.fine("Using patched component definition found at " + compDefFile);
            }
            else
            {
                compDefFile = null;
            }
        }

        if (compDefFile == null)
        {
            compDefFile = new File(compArchiveDir, getComponentDefFileName());
            _log.fine("Using component definition found at " + compDefFile);
        }

        if (_log.isLoggable(Level.FINER))
        {
            _log.finer("Creating root wrapper from shiphomeRoot=" + shiphomeRoot + " for " + name + " at " + compDefFile);
        }
        Component component = getRootWrapper(compDefFile);
        validateComponent(name, version, component, compDefFile);
        setResourcesBundleInfo(component, new File(shiphomeRoot, getShipHomePath()));
        if (cinfo != null)
        {
            int disk = cinfo.getDisk();
            // With disk 3 and a shiphome root "/s/Disk1/stage", the archive location becomes
            // "/s/Disk3/stage/Components/<formatted name>/<version>". The definition itself is
            // still read from the given root.
            if (disk != 1)
            {
                component.setDisk(disk);
                File parentDir = shiphomeRoot.getParentFile();
                if (parentDir.getName().startsWith("Disk"))
                {
                    parentDir = new File(parentDir.getParentFile(), "Disk" + disk);
                    compArchiveDir = getComponentArchiveDir(getStageDir(parentDir), name, version);
                    _log.finer("Modified disk location for component "
                        + component + " to " + compArchiveDir);
                }
                else
                {
                    _log.finer("Attempt to modify disk number for component "
                        + component + " failed for " + compArchiveDir);
                }
            }
        }
        // The archive location is set even when the disk could not be changed; it is then the
        // location under the given root.
        component.setArchiveLocation(compArchiveDir);
        return component;
    }

    /**
     * Provides the location of the staged component definition in a shiphome or gdr staged structure for a given component.
     *
     * @param metaDataRoot The gdr meta-data home or shiphome root where components reside as defined by the GDR's
     *                     standard structure or the shiphome structure.
     * @param ref The reference to the expected component.
     *
     * @return The file reference to the expected location of the component definition if it were to exist.
     */
    public File getComponentArchiveDir(File metaDataRoot, Reference ref)
    {
        return getComponentArchiveDir(metaDataRoot, ref.getName(), ref.getVersion());
    }

    /**
     * Provides the location of the staged component definition in a shiphome or gdr staged structure for a given component.
     *
     * @param metaDataRoot The gdr meta-data home or shiphome root where components reside as defined by the GDR's
     *                     standard structure or the shiphome structure.
     * @param name The name of the component to be located.
     * @param version The version of the component to be located.
     *
     * @return The file reference to the expected location of the component definition if it were to exist.
     */
    public File getComponentArchiveDir(File metaDataRoot, String name, String version)
    {
        return new File(metaDataRoot, getComponentArchivePath(name, version));
    }

    /**
     * Provides the path to a specific component archive within an expanded install source (ie shiphome root)
     * for use with carb files.
     *
     * @param name The component name.
     * @param version The component version.
     *
     * @return The path to a specific component archive location for use with a carb file (ie nginstall/stage/Components/<name>/<version>).
     */
    public String getComponentArchiveCarbPath(String name, String version)
    {
        // Gives "nginstall/stage/Components/<formatted name>/<version>".
        return getInstallDir() + "/" + getStageDir() + "/" + getComponentArchivePath(name, version);
    }

    /**
     * Provides the path to a specific component archive within an expanded install source (ie shiphome root).
     *
     * @param name The component name.
     * @param version  The component version.
     *
     * @return The path to a specific component archive location used for shiphome (ie Components/<name>/<version>).
     */
    public String getComponentArchivePath(String name, String version)
    {
        // Gives "Components/<formatted name>/<version>".
        return getShipHomePath() + "/" + getFormattedName(name) + "/" + version;
    }

    /**
     * Saves the set of components provided in a shiphome structure for both the components, and the optional source component resources.
     *
     * @param dir The directory where the component shiphome structure should be created.
     * @param clearSourceFields Indicates whether or not the source attributes should be set to null.
     * @param comps The components to be saved in the shiphome structure.
     * @throws com.oracle.cie.gdr.utils.GdrException If the directory provided did not exist and could not be created.
     * @throws java.io.IOException If an I/O error occurred writing the component definitions.
     * @throws com.oracle.cie.common.dao.DataHandlerException
     *                             If the data handler could not be created for the specified XML document.
     */
    public void saveComponentsInShipHomeStructure(File dir, boolean clearSourceFields, Collection<Component> comps)
        throws GdrException, IOException, DataHandlerException
    {
        if (!dir.exists() && !dir.mkdirs())
        {
            GdrException ex = new GdrException(
                "Directory specified did not exist and could not be created: " + dir);
            _log.throwing(ComponentHelper.class.getName(),
                "saveComponentsInShipHomeStructure", ex);
            throw ex;
        }
        if (!dir.isDirectory())
        {
            GdrException ex = new GdrException(
                "Directory specified was not a directory: " + dir);
            _log.throwing(ComponentHelper.class.getName(),
                "saveComponentsInShipHomeStructure", ex);
            throw ex;
        }

        if (comps != null && !comps.isEmpty())
        {
            for (Component component : comps)
            {
                // Merging extensions and clearing sources are applied to the copy returned by
                // copy().
                component = component.copy();
                mergeComponentDefinitions(component, component.getComponentExtensions());

                if (clearSourceFields)
                {
                    clearSourceFields(component);
                }

                File compDir = getComponentArchiveDir(dir, component.getName(), component.getVersion());
                if (!compDir.exists())
                {
                    compDir.mkdirs();
                }

                save(component, new File(compDir, getComponentDefFileName()));

                // Resources are copied from the bundle's versioned or versionless resources
                // directory, with global excludes applied.
                ResourceBundleInfo rbi = component.getResourceBundleInfo();
                if (rbi != null)
                {
                    File resourceLocation = rbi.getResourceLocation();
                    if (resourceLocation != null && resourceLocation.isDirectory())
                    {
                        File srcResourcesDir = new File(resourceLocation,
                            getResourceLocation(rbi.getName(), rbi.getVersion()));
                        if (srcResourcesDir.isDirectory())
                        {
                            File destResourcesDir =  new File(compDir, "resources");
                            DirectoryCopy.copy(srcResourcesDir, destResourcesDir, getGlobalExcludeFileFilter());
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes all components stored within a shiphome root directory structure for the specified components and the specified component meta-data root directory.
     *
     * @param components The set of components whose shiphome structure should be removed (if it exists).
     * @param metaDataRoot The root directory of the component shiphome structure.
     */
    public void removeComponents(Collection<Component> components, File metaDataRoot)
    {
        for (Component component : components)
        {
            File compDir = getComponentArchiveDir(metaDataRoot, component.getName(), component.getVersion());
            if (compDir.exists())
            {
                File componentFile = new File(compDir, getComponentDefFileName());
                if (componentFile.exists())
                {
                    // If immediate deletion fails, the file is scheduled for deletion at JVM exit.
                    if (!componentFile.delete())
                    {
                        _log.warning("Unable to delete component file " + componentFile);
                        componentFile.deleteOnExit();
                    }
                }

                File resourcesDir = new File(compDir, "resources");
                if (resourcesDir.exists())
                {
                    Delete.delete(resourcesDir);
                }
            }

            // File.delete only removes empty directories. The version, name and Components
            // directories are removed only if nothing else is left in them.
            compDir.delete();
            compDir = compDir.getParentFile();
            if (compDir != null)
            {
                compDir.delete();
                compDir = compDir.getParentFile();
                if (compDir != null)
                {
                    compDir.delete();
                }
            }
        }
    }

    /**
     * Gets a unique name for the specific component consisting of a name and version so that multiple versions
     * of the same componeent can be handled.
     *
     * @param component The component to be identified.
     *
     * @return The name of the specific version of the component for use as a reapplyArgs in due cases where multiple versions
     *         could be installed at the same time.
     */
    public String getComponentName(Component component)
    {
        return getComponentName(component.getName(), component.getVersion());
    }

    /**
     * Gets a unique name for the specific component consisting of a name and version so that multiple versions
     * of the same component can be handled.
     *
     * @param name The component name.
     * @param version The component version.
     *
     * @return The name of the specific version of the component for use as a reapplyArgs in due cases where multiple versions
     *         could be installed at the same time.
     */
    public String getComponentName(String name, String version)
    {
        // Name "foo" and version "1.0" give "foo_1.0".
        return name + "_" + version;
    }

    /**
     * Expands the file group structure provided to explicitly delimit all directory and file entries from
     * any properties which may have been named, or wildcards or other patterns used.
     * Allows recursion of child directories to be defined without explicitly defining child directories.
     *
     * @param fileGroup The filegroup to be expanded.
     * @throws GdrException If the file group could not be expanded.
     * 
     * @return True if the file group was not evaluated to false and should be kept, otherwise false.
     */
    private boolean expandFileGroup(FileGroup fileGroup, ServiceHolder serviceHolder)
        throws GdrException
    {
        // Each top-level expansion gets a fresh checksum map, so duplicate detection spans a
        // single file map.
        return expandFileGroup(fileGroup, null, null, new HashMap<Integer, File>(),
            serviceHolder);
    }

    /**
     * Expands the file group structure provided to explicitly delimit all directory and file entries from
     * any properties which may have been named, or wildcards or other patterns used.
     * Allows recursion of child directories to be defined without explicitly defining child directories.
     *
     * @param fileGroup The filegroup to be expanded.
     * @param parent The parent directory of the file group provided if defined.
     * @param parentFilter The file filter containing the current include/exclude information from the current parent groups.
     * 
     * @throws GdrException If the file group could not be expanded.
     * 
     * @return True if the file group was not evaluated to false and should be kept, otherwise false.
     */
    private boolean expandFileGroup(FileGroup fileGroup, Directory parent,
            StagingFileFilter parentFilter, Map<Integer, File> checksumMap,
            ServiceHolder serviceHolder)
        throws GdrException
    {
        // Rules are evaluated in BUILD mode. A false result tells the caller to drop this group,
        // and nothing below it is expanded.
        if (!serviceHolder.getRuleEvaluationService().evaluateRules(fileGroup.getRules(),
            RuleEvaluationService.Mode.BUILD)) {
            return false;
        }

        Directory directory = fileGroup instanceof Directory ? (Directory) fileGroup : null;
        if (directory != null && StringUtil.isNullOrEmpty(directory.getSource(), true)
                && StringUtil.isNullOrEmpty(directory.getDest(), true))
        {
            GdrException ex = new GdrException("Directory entry has no source or dest defined: "
                + directory + " parent: " + parent);
            _log.throwing(ComponentHelper.class.getName(), "expandFileGroup", ex);
            throw ex;
        }

        // The filter chains the parent's filter with this group's own includes and excludes.
        // Path-matching patterns are anchored at this directory's resolved source. Only
        // directories have a source here, so a file map passes null.
        StagingFileFilter filter = getStagingFileFilter(parentFilter,
            directory != null ? getSourceLocation(directory, parent, serviceHolder) : null,
            fileGroup.getIncludes(), fileGroup.getExcludes());

        List<Directory> dirs = fileGroup.getDirectories();
        List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();

        if (dirs != null && !dirs.isEmpty())
        {
            boolean dirsRemoved = false;
            Iterator<Directory> it = dirs.iterator();
            while (it.hasNext())
            {
                Directory dir = it.next();
                // Children are expanded before this directory's own source is rewritten below.
                // This directory is passed as their parent, so their relative sources are joined
                // to its source value.
                if (!expandFileGroup(dir, directory, filter, checksumMap, serviceHolder))
                {
                    it.remove();
                    dirsRemoved = true;
                }
            }
            if (dirsRemoved)
            {
                fileGroup.setDirectories(dirs);
            }
        }

        if (directory != null)
        {
            File srcDir = getSourceLocation(directory, parent, serviceHolder);

            if (srcDir != null)
            {
                if (!srcDir.isDirectory())
                {
                    GdrException ex = new GdrException("Location did not exist or was not a directory: " + srcDir);
                    _log.throwing(ComponentHelper.class.getName(), "expandFileGroup", ex);
                    throw ex;
                }

                // The resolved absolute path replaces the declared source. Later steps and
                // packaging then no longer depend on variables or on the parent.
                directory.setSource(srcDir.getPath());
            }

            // Validation also substitutes variables in the destination, so the dest read on the
            // next line is already resolved.
            validateMappingDestination(directory, serviceHolder);

            String dest = directory.getDest();

            if (dest == null)
            {
                // Only a top-level directory may omit dest. It then gets an empty dest, which adds
                // no path segment when targets are built later.
                if (parent != null)
                {
                    GdrException ex = new GdrException("Child directory entry did not define destination: " + directory);
                    _log.throwing(ComponentHelper.class.getName(), "expandFileGroup", ex);
                    throw ex;
                }
                else {
                    dest = "";
                    directory.setDest(dest);
                }
            }

            // remove leading directory entry path if more than one directory was listed
            Directory destDir = directory;
            dest = dest.trim().replaceAll("\\\\", "/");
            String[] path = dest.split("/");
            // When the destination has several segments, this entry keeps only the first one and a
            // chain of synthetic child directories is built for the rest. For "a/b/c" the entry
            // gets dest "a", and children "b" and then "c" are added with source "/". The entry's
            // original child directories and files are moved down to "c". An empty dest splits
            // into a single empty segment and stays as it is.
            if (path.length > 0)
            {
                destDir.setDest(path[0]);
                String id = destDir.getId();
                if (!StringUtil.isNullOrEmpty(id, true))
                {
                    // The id is removed from the top entry and put back on the deepest one after
                    // the loop. An id given to "a/b/c" therefore names the "c" directory, which is
                    // where the original content ends up.
                    destDir.setId(null);
                }
                for (int x = 1; x < path.length; x++)
                {
                    List<Directory> childDirs = destDir.getDirectories();
                    List<com.oracle.cie.gdr.dao.cpd.File> childFiles = destDir.getFiles();

                    if (!childDirs.isEmpty())
                    {
                        destDir.setDirectories(null);
                    }
                    if (!childFiles.isEmpty())
                    {
                        destDir.setFiles(null);
                    }
                    Directory newDir = destDir.addDirectory();
                    newDir.setDest(path[x]);
                    // Source "/" marks a directory with no real source. getDirectoryTargetMode
                    // treats such an entry as sourceless when it picks a mode.
                    newDir.setSource("/");
                    // Each synthetic level copies the recursive, include-empty-dirs and
                    // preserve-symlinks flags. This makes the split behave as if the full path had
                    // been one entry.
                    newDir.setRecursive(destDir.isRecursive());
                    newDir.setIncludeEmptyDirs(destDir.isIncludeEmptyDirs());
                    newDir.setPreserveSymlinks(destDir.isPreserveSymlinks());
                    if (!childDirs.isEmpty())
                    {
                        newDir.setDirectories(childDirs);
                    }
                    if (!childFiles.isEmpty())
                    {
                        newDir.setFiles(childFiles);
                    }
                    destDir = newDir;
                }
                if (!StringUtil.isNullOrEmpty(id, true))
                {
                    destDir.setId(id);
                }
            }

            if (fileGroup != destDir)
            {
                // From here on, file entries and the disk scan attach to the deepest directory of
                // the split destination, not to the top entry.
                fileGroup = destDir;
            }

            if (srcDir != null)
            {
                // Scans the real source tree into the deepest directory through the combined
                // include/exclude filter. Entries that are already defined there are reused or
                // kept rather than replaced.
                expandDirectory(destDir, srcDir, filter, checksumMap);
            }
        }

        if (files != null && !files.isEmpty())
        {
            List<com.oracle.cie.gdr.dao.cpd.File> allFiles = fileGroup.getFiles();
            boolean filesChanged = false;
            for (com.oracle.cie.gdr.dao.cpd.File file : files)
            {
                // A file whose BUILD rules evaluate false is dropped from the group and is not
                // resolved or validated further.
                if (!serviceHolder.getRuleEvaluationService().evaluateRules(file.getRules(),
                    RuleEvaluationService.Mode.BUILD))
                {
                    allFiles.remove(file);
                    filesChanged = true;
                    continue;
                }
                // Symlink entries have no source on disk. They skip source resolution, size,
                // packing, duplicate detection and rule expansion.
                boolean islink = !StringUtil.isNullOrEmpty(file.getSymlink());
                File srcFile = null;
                java.lang.Long size = Long.valueOf(0);
                if (!islink) {
                    srcFile = getSourceLocation(file, directory, serviceHolder);
                    if (srcFile == null)
                    {
                        GdrException ex = new GdrException("Unable to determine source for file entry: "
                            + file + " parent: " + fileGroup);
                        _log.throwing(ComponentHelper.class.getName(),
                            "expandFileGroup", ex);
                        throw ex;
                    }
                    // A missing or non-regular source is an error unless the entry's action is the
                    // Delete strategy, which needs no content.
                    if ((!srcFile.exists() || !srcFile.isFile()) && ( (file.getAction()==null) ||
                            ( (file.getAction()!=null)&&(!file.getAction().equalsIgnoreCase(Strategy.Delete.name())) ) ) ) {
                        GdrException ex = new GdrException("Location did not exist or was not a file: " + srcFile);
                        _log.throwing(ComponentHelper.class.getName(),"expandFileGroup", ex);
                        throw ex;
                    }

                    size = srcFile.length();
                    // With pack enabled, the source is swapped for the packed file, which is
                    // deleted on exit. The recorded size remains that of the unpacked jar. If
                    // verification throws SecurityException, the original file and its own length
                    // are kept.
                    if (file.isPack()) {

                        try {
                            PackedFile packedFile = Pack200Helper.getInstance().packAndVerify(srcFile);
                            srcFile = packedFile.getPackedFile();
                            srcFile.deleteOnExit();
                            size = packedFile.getUnpackedJarSize();
                        } catch (SecurityException ex) {
                            _log.finest("Verification failed. Pack200 compression will be ommited for File "+file.getDest());
                        }
                    }

                    // Content identical to a file already seen in this expansion resolves to that
                    // first path. Equal bytes are then always referenced from one source.
                    srcFile = dupCheck(srcFile, checksumMap);
                    file.setSource(srcFile.getPath());

                    file.setSize(size);

                    // Must run after the source is set, because jar-version rules read the
                    // manifest of the final source file.
                    expandRules(file);
                }


                validateMappingDestination(file, serviceHolder);

                String dest = file.getDest();

                if (islink || !StringUtil.isNullOrEmpty(dest)) {
                    // remove leading directory entry path if more than one directory was listed
                    dest = dest.trim().replaceAll("\\\\", "/");
                    String[] path = dest.split("/");
                    // For "lib/ext/a.jar" the entry's dest becomes "a.jar" and it is placed under
                    // directories "lib" and then "ext". Existing directories found by
                    // locateDirectory are reused; missing ones are created with source "/".
                    if (path.length > 1) {
                        FileGroup destDir = fileGroup;

                        file.setDest(path[path.length - 1]);

                        for (int x = 0; x < path.length - 1; x++) {
                            Directory locatedDir = locateDirectory(destDir, path[x]);
                            if (locatedDir == null) {
                                destDir = destDir.addDirectory();
                                ((Directory) destDir).setDest(path[x]);
                                ((Directory) destDir).setSource("/");
                            } else {
                                destDir = locatedDir;
                            }
                        }

                        List<com.oracle.cie.gdr.dao.cpd.File> destDirFiles = destDir.getFiles();

                        // An equal entry already present in the target directory is replaced only
                        // when it has no rules. An existing entry with rules stays next to the new
                        // one.
                        int index = destDirFiles.indexOf(file);
                        if (index > -1) {
                            com.oracle.cie.gdr.dao.cpd.File existingFile = destDirFiles.get(index);
                            if (existingFile.getRules().isEmpty()) {
                                destDirFiles.remove(file);
                            }
                        }
                        destDirFiles.add(file);

                        destDir.setFiles(destDirFiles);

                        allFiles.remove(file);
                        filesChanged = true;
                    } else {
                        // A single-segment destination keeps the entry in this group but moves it
                        // to the end of the list.
                        allFiles.remove(file);
                        allFiles.add(file);
                        filesChanged = true;
                    }
                }
                else {
                    // With no destination, the installed name is the source file's name.
                    file.setDest(srcFile.getName());
                }
            }

            if (filesChanged) {
                fileGroup.setFiles(allFiles);
            }
        }

        if (directory != null) {
            // Runs after all entries are placed, so directories emptied by rules or filters are
            // pruned. Includes and excludes are cleared because they have now been turned into
            // explicit entries.
            removeEmptyDirectories(directory);
            directory.setIncludes(null);
            directory.setExcludes(null);
        }

        return true;
    }

    /**
     * Expands the source jar version eval types by substituting in the version detected in the source JAR manifest.
     *
     * @param file The file entry which was being expanded.
     */
    private void expandRules(com.oracle.cie.gdr.dao.cpd.File file)
    {
        List<Rule> rules = file.getRules();
        if (rules != null && !rules.isEmpty()) {
            for (Rule rule : rules) {
                // Only jar-version rules with a blank second argument are filled in, using the
                // version from the source jar's manifest. If no version is found, the argument
                // stays blank.
                if (RuleEvaluationService.isJarVersionEval(rule.getEval())
                    && StringUtil.isNullOrEmpty(rule.getArg2(), true)) {
                    Version v = RuleEvaluationService.getJarVersion(new File(file.getSource()), false);
                    if (v != null) {
                        rule.setArg2(v.toString());
                    }
                }
            }
        }
    }

    /**
     * Expands the library file groups structure provided to explicitly delimit all code, data and localizable
     * entries from any wildcards, regular expressions or refids used.
     *
     * @param component The component to be expanded.
     * @throws GdrException If any libraries could not be expanded.
     */
    public void expandLibrary(Component component) throws GdrException {

        // Maps each installed destination to its file target, for every target with a source. When
        // two targets share a destination, the later one wins.
        HashMap<String, FileTarget> dests = new HashMap<String, FileTarget>();

        List<Library> libraries = component.getLibraries();

        // Merge extension libraries into base component definition.
        if (component.getComponentExtensions() != null)
        {
            // Extension libraries are appended to the list returned by getLibraries() and
            // processed like the component's own.
            for (Component extComp : component.getComponentExtensions())
            {
                // Pull out the extension libraries and add them to our master list for processing.
                libraries.addAll(extComp.getLibraries());
            }
        }

        // If there are any libraries then iterate over all the dests in order to resolve any entries for libraries
        if (!libraries.isEmpty())
        {
            for (ComponentTarget target : component.getComponentTargets())
            {
                List<FileTarget> fileTargets = target.getFileTargets();

                // If there are any files in the file targets then try to match against any library entries
                if (fileTargets != null && !fileTargets.isEmpty())
                {
                    for (FileTarget fileTarget : fileTargets)
                    {
                        if (fileTarget.getSource() != null)
                        {
                            dests.put(fileTarget.getDest(), fileTarget);
                            // Duplicate destinations recorded during packaging are also matchable,
                            // so an entry can match any path the same source installs to.
                            if (fileTarget.hasDuplicateDests())
                            {
                                dests.putAll(fileTarget.getDuplicateDestsMap());
                            }
                        }
                    }
                }
            }
        }

        // Go through the libraries
        for (Library library : libraries)
        {

            // Runtime libraries are no longer supported
            if (LibraryType.getLibraryType(library.getType()).isRuntime())
            {
                // Runtime-type libraries are rejected rather than expanded.
                GdrException ex = new LibraryHandlerException(
                    "runtime libraries are no longer supported. " +
                    "Please use \"manifest\" type libraries instead");
                _log.throwing(this.getClass().getName(),
                    "expandLibrary", ex);
                throw ex;
            }

            //
            // Resolve any variables in the library and/or entries
            //
            String name = library.getName();
            if (!StringUtil.isNullOrEmpty(name, true))
            {
                // Name and version are substituted in the component's own namespace. The library
                // is only updated when the value changed.
                String subName = VariableResolverService.getVariableResolverService().substitute(
                    component.getNamespace(), name, true);
                if (!name.equals(subName))
                {
                    library.setName(subName);
                }
            }
            String version = library.getVersion();
            if (!StringUtil.isNullOrEmpty(version, true))
            {
                String subVersion = VariableResolverService.getVariableResolverService().substitute(
                    component.getNamespace(), version, true);
                if (!version.equals(subVersion))
                {
                    library.setVersion(subVersion);
                }
            }

            // Initialize the replacement entries, and size of the library for the entries
            List<LibraryEntry> allExpandedEntries = new ArrayList<LibraryEntry>();
            long librarySize = 0;

            for (LibraryEntry entry : library.getEntries())
            {

                // An entry must give at least one of name, wildcard, regex, pathmatcher or refid.
                if (entry.isEmpty())
                {
                    GdrException ex = new LibraryHandlerException(
                        "Empty name, wildcard, regex, pathmatcher or refid value for <entry> element in library: "
                            + library.getName());
                    _log.throwing(this.getClass().getName(), "expandLibrary", ex);
                    throw ex;
                }

                //
                // Resolve any variables in the library entry
                //
                entry.setName(resolveVariables(entry.getName(), component.getNamespace()));
                entry.setWildcard(resolveVariables(entry.getWildcard(), component.getNamespace()));
                entry.setRegex(resolveVariables(entry.getRegex(), component.getNamespace()));
                entry.setPathMatcher(resolveVariables(entry.getPathMatcher(), component.getNamespace()));
                entry.setRefId(resolveVariables(entry.getRefId(), component.getNamespace()));

                // create a temp set of entries so that we do not alter the actual dests set in case multiple
                // entries are matching against the same dest
                List<LibraryEntry> expandedEntries = new ArrayList<LibraryEntry>();
                // go through the dests and calculate which files match with the entry
                for (Map.Entry<String, FileTarget> dest : dests.entrySet())
                {
                    // Each matching destination becomes a concrete entry named by its path,
                    // carrying over explode and include-parent. When the entry has includes, the
                    // jar is kept only if at least one include matched inside it, and those
                    // matches become the new entry's includes.
                    if (entry.matches(dest.getKey(), dest.getValue().getId()))
                    {
                        List<Selection> expandedIncludes = entry.expandIncludes(
                            dest.getValue().getSource());
                        // Either there were no Includes, or there were and this jar matched one of them
                        if (expandedIncludes == null || !expandedIncludes.isEmpty())
                        {
                            // there was a match, so add the library entry for this source jar.
                            LibraryEntry partialPathEntry = new LibraryEntry();
                            partialPathEntry.setName(dest.getKey());
                            partialPathEntry.setExplode(entry.getExplode());
                            partialPathEntry.setIncludeParent(entry.getIncludeParent());
                            // If we matched on expanded include paths then bring those match along
                            // as includes on the entry we add to the expanded entries
                            if (expandedIncludes != null && !expandedIncludes.isEmpty())
                            {
                                partialPathEntry.setIncludes(expandedIncludes);
                            }
                            librarySize += dest.getValue().getSize();
                            _log.fine("Adding file " + dest + " to library entries" + " for " +
                                library.getName() + " library.");
                            expandedEntries.add(partialPathEntry);
                        }
                    }
                }
                // Every entry must match at least one file, otherwise the whole library fails.
                if (expandedEntries.isEmpty())
                {
                    throw new LibraryHandlerException(
                        "Unable to locate any file corresponding to library entry " + entry +
                            " in library " + library.getName() +
                            " from component " + component);
                }

                // add the entries to the full set of entries for the library
                for (LibraryEntry libraryEntry : expandedEntries)
                {
                    int index;
                    // An equal entry produced earlier is removed and added again at the end, so
                    // each expanded entry appears once, at its last position.
                    if ((index = allExpandedEntries.indexOf(libraryEntry)) != -1)
                    {
                        allExpandedEntries.remove(index);
                    }
                    allExpandedEntries.add(libraryEntry);
                }
            }

            // Set the entries back on the library with the newly expanded set
            library.setEntries(allExpandedEntries);

            // Only non-manifest, non-runtime libraries have the size
            if (!LibraryType.getLibraryType(library.getType()).isManifest() &&
                !LibraryType.getLibraryType(library.getType()).isRuntime())
            {
                // Manifest libraries get no size. Runtime ones were already rejected above.
                library.setSize(librarySize);
            }
        }
    }

    /**
     * Attempts to resolve any variables which may exist in the value provided.
     * 
     * @param value The value which may contain variables, which should be resolved.
     * @param nameSpace The namespace where the variables are expected to resolve from.
     *
     * @return The value after variables have been resolved or the original value if it could not be resolved.
     */
    private String resolveVariables(String value, String nameSpace)
    {
        // Null or blank values are returned unchanged, without calling the resolver.
        if (!StringUtil.isNullOrEmpty(value, true))
        {
            String subVars = VariableResolverService.getVariableResolverService().substitute(
                nameSpace, value, true);
            if (!value.equals(subVars))
            {
                return subVars;
            }
        }

        return value;
    }

    /**
     * Removes all directory structures that do not contain files.
     *
     * @param directory The directory root from which to run the removal process.
     * @return True if the directory is empty and should be removed, false otherwise.
     */
    private boolean removeEmptyDirectories(Directory directory)
    {
        // A directory marked include-empty-dirs is kept along with everything below it, and its
        // children are not examined. Otherwise children are pruned first, so a chain of empty
        // directories collapses in one pass.
        if (!directory.isIncludeEmptyDirs())
        {
            List<Directory> dirs = directory.getDirectories();
            if (dirs != null && !dirs.isEmpty())
            {
                int size = dirs.size();
                Iterator<Directory> it = dirs.iterator();
                while (it.hasNext())
                {
                    Directory dir = it.next();
                    if (removeEmptyDirectories(dir))
                    {
                        it.remove();
                    }
                }

                if (dirs.size() != size)
                {
                    directory.setDirectories(dirs);
                }
            }

            List<com.oracle.cie.gdr.dao.cpd.File> files = directory.getFiles();
            // True tells the caller to remove this directory.
            if ((files == null || files.isEmpty()) && (dirs == null || dirs.isEmpty()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Iterates through files and subdirectories recursively adding file entries into the provided directory structure
     * for any files found in the specified source directory.
     *
     * @param directory The directory to be populated with all applicable files and directories if the directory was marked as recursive
     *                  and for any undefined substructure under the defined sub directories recursively.
     * @param srcFile The directory from which files should be discovered for inclusion.
     * @param filter The filter which determines whether a file should be included into the operation.
     * @param checksumMap Map used to track File checksums, in order to ensure duplicates are tracked properly.
     * @throws GdrException If a symlink or checksum could not be read.
     */
    private void expandDirectory(Directory directory, File srcFile, StagingFileFilter filter,
        Map<Integer, File> checksumMap)
        throws GdrException
    {
        for (File f : srcFile.listFiles(filter))
        {
            // Symlinks are detected only when preserve-symlinks is set. Otherwise a link is
            // treated like an ordinary file or directory.
            String symlink = directory.isPreserveSymlinks() ? getSymlink(f) : null;

            if (symlink == null && f.isDirectory())
            {
                // An existing directory entry with the same name is reused. Explicit subdirectory
                // definitions thus keep their settings while being filled from disk.
                Directory d = locateDirectory(directory, f.getName());
                if (d == null)
                {
                    d = directory.addDirectory();
                    d.setDest(f.getName());
                    d.setSource(f.getPath());
                }

                // Without recursive, only the immediate subdirectory entries are added, and they
                // get no content.
                if (directory.isRecursive())
                {
                    expandDirectory(d, f, filter, checksumMap);
                }
            }
            else
            {
                com.oracle.cie.gdr.dao.cpd.File file = new com.oracle.cie.gdr.dao.cpd.File();
                file.setDest(f.getName());

                // A name already present is skipped, checked against a new entry that carries only
                // the dest. Explicit file entries therefore keep their own definitions.
                if (!directory.getFiles().contains(file)) {

                    if (symlink == null)
                    {
                        File dupFile = dupCheck(f, checksumMap);
                        file.setSource(dupFile.getPath());
                        file.setSize(dupFile.length());
                    }
                    else
                    {
                        file.setSymlink(symlink);
                    }

                    // The OS family comes from the filter's match for this path and is set only
                    // when non-empty.
                    String osFamily = filter.getOsFamily(f);
                    if (!StringUtil.isNullOrEmpty(osFamily))
                    {
                        file.setOsFamily(osFamily);
                    }
                    directory.addFile(file);
                }
            }
        }
    }

    /**
     * Obtains the symlink the file specified references if any on the
     * current platform.
     *
     * @param file The file to be checked.
     * @return The symlink referenced from the specified file if any, or null otherwise.
     * @throws GdrException if the symlink could not be read from the file.
     */
    public String getSymlink(File file)
        throws GdrException
    {
        // No symlink is ever reported when running on Windows.
        if (!ComdevHelper.cIsWin32)
        {
            try
            {
                List<String> output = TopLevelDirectoryService.getCommandOutput(new String[]{"ls", "-l", file.getPath()});
                if (output == null || output.isEmpty())
                {
                    return null;
                }

                // Only the first line of "ls -l" is read. For "... a -> ../b" the link is "../b".
                // Link text containing "nfsdo" is reported as no link.
                String result = output.get(0);
                int index = result.indexOf(" -> ");
                if (index > -1)
                {
                    String link = result.substring(index + 4).trim();
                    if (link.contains("nfsdo"))
                    {
                        return null;
                    }
                    return link;
                }
            }
            catch (IOException e)
            {
                throw new GdrException(e);
            }
       }

        return null;
    }

    /**
     * Recursively searches the children of the directory provided for the directory entry with the provided name.
     *
     * @param directory The parent directory under which the directory entry should be searched for.
     * @param name The name of the directory to be found.
     *
     * @return The directory entry matching the specified name under the given parent if located, otherwise null.
     */
    private Directory locateDirectory(FileGroup directory, String name)
    {
        Directory dir = null;
        List<Directory> dirs = directory.getDirectories();
        if (dirs != null && !dirs.isEmpty())
        {
            for (Directory d : dirs)
            {
                // Entries with an empty dest add no path segment. The search descends into them as
                // if their children belonged to the parent; only these are searched recursively,
                // and the first match wins.
                if ("".equals(d.getDest()))
                {
                    dir = locateDirectory(d, name);
                    if (dir != null)
                    {
                        return dir;
                    }
                }
                else
                {
                    if (name.equals(d.getDest()))
                    {
                        dir = d;
                        return dir;
                    }
                }
            }
        }

        return dir;
    }

    /**
     * Determines if the File is a duplicate by its checksum value and returns a reference to the first
     * instance of the File.
     *
     * @param file The File to validate and reuse references.
     * @param checksumMap A Map used for tracking checksums. The caller must maintain this map instance
     * for usage across multiple invocations.
     * @return A reference to the File on its first discovered path.
     * @throws GdrException If the checksum calculation fails.
     */
    private static File dupCheck(File file, Map<Integer, File> checksumMap)
        throws GdrException
    {
        File f;

        // Null, missing and zero-length files are never recorded and are returned as given.
        if ((file != null) && file.exists() && (file.length() >= 1))
        {
            Integer checksum;
            try {
                checksum = Checksum.getFileChksum(IOUtil.getFile(file));
            } catch (IOException e) {
                throw new GdrException(e);
            }
            // Files are matched by checksum alone. Every later file whose checksum is already in
            // the map resolves to the first file recorded for it. The same map must be passed
            // through one whole expansion.
            f = checksumMap.get(checksum);
            if (f != null) {
                return f;
            }
            checksumMap.put(checksum, file);
            return file;
        }
        return file;
    }

    /**
     * Validates the destination value of the given mapping.
     *
     * @param mapping The mapping to be checked.
     *
     * @throws GdrException If the mapping contains invalid values in its destination.
     */
    private void validateMappingDestination(Mapping mapping, ServiceHolder serviceHolder) throws GdrException
    {
        // Substitution runs first, so a variable that expands to an absolute or parent path is
        // caught as well. The substituted dest stays on the mapping, but the normalised copy
        // checked here does not.
        substituteMappingDest(mapping, serviceHolder);
        String dest = mapping.getDest();

        if (!StringUtil.isNullOrEmpty(dest, true))
        {
            dest = dest.trim().replaceAll("\\\\", "/");

            // Rejects paths starting with "/", with "~", or with a drive such as "C:/", after
            // backslashes become slashes.
            if (dest.startsWith("/") || dest.startsWith("~") || dest.matches("^.:/.*"))
            {
                GdrException ex = new GdrException(
                    "Encountered absolute path in destination string of: " + mapping);
                _log.throwing(ComponentHelper.class.getName(),
                    "validateMapping", ex);
                throw ex;
            }

            // A segment equal to "." or ".." is rejected anywhere, for example "lib/../bin". Names
            // that merely contain dots, such as ".hidden", pass.
            String[] split = dest.split("/");
            for (String value : INVALID_DEST_VALUES)
            {
                for (String s : split)
                {
                    if (value.equals(s))
                    {
                        GdrException ex = new GdrException(
                            "Encountered invalid value of \"" + value + "\" in destination string of: " + mapping);
                        _log.throwing(ComponentHelper.class.getName(),
                            "validateMapping", ex);
                        throw ex;
                    }
                }
            }
        }
    }

    /**
     * Substitutes any variables in the mapping destination.
     *
     * @param mapping The mapping to be substituted.
     * @param serviceHolder The service holder
     */
    private void substituteMappingDest(Mapping mapping, ServiceHolder serviceHolder)
    {
        String dest = mapping.getDest();
        // Substitutes in the service holder's namespace. The mapping is updated only when the
        // value changed.
        if (!StringUtil.isNullOrEmpty(dest, true))
        {
            String subDest = serviceHolder.getVariableResolverService()
                .substitute(serviceHolder.getNamespace(), dest, true);

            if (!dest.equals(subDest))
            {
                mapping.setDest(subDest);
            }
        }
    }

    /**
     * Compacts the file group structure provided by removing unnecessary directory entries and encapsulating
     * file entries as much as possible in order to minimize the size of the file group.
     *
     * @param fileGroup The filegroup to be compacted.
     * @throws GdrException if an error occurred during the compaction process.
     *
     * @return True if the file group was not evaluated to false and should be kept, otherwise false.
     */
    private boolean compactFileGroup(FileGroup fileGroup, ServiceHolder serviceHolder)
        throws GdrException
    {
        // Mirrors expansion but in RUNTIME mode. Groups and files whose rules fail, and files
        // whose OS family the current platform lacks, are removed. Returning false tells the
        // caller to drop this group.
        if (!serviceHolder.getRuleEvaluationService().evaluateRules(fileGroup.getRules(),
            RuleEvaluationService.Mode.RUNTIME))
        {
            return false;
        }

        List<Directory> dirs = fileGroup.getDirectories();
        List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();

        // process any child directories
        if (dirs != null && !dirs.isEmpty())
        {
            boolean dirsRemoved = false;

            Iterator<Directory> it = dirs.iterator();
            while (it.hasNext())
            {
                if (!compactFileGroup(it.next(), serviceHolder))
                {
                    it.remove();
                    dirsRemoved = true;
                }
            }

            if (dirsRemoved)
            {
                fileGroup.setDirectories(dirs);
            }
        }

        if (files  != null && !files.isEmpty())
        {
            boolean filesRemoved = false;

            Iterator<com.oracle.cie.gdr.dao.cpd.File> it = files.iterator();
            while (it.hasNext())
            {
                com.oracle.cie.gdr.dao.cpd.File file = it.next();
                if (!serviceHolder.getRuleEvaluationService().evaluateRules(file.getRules(),
                    RuleEvaluationService.Mode.RUNTIME)
                    || !serviceHolder.getPlatformService().hasOsFamily(file.getOsFamily()))
                {
                    it.remove();
                    filesRemoved = true;
                }
            }

            if (filesRemoved)
            {
                fileGroup.setFiles(files);
            }
        }

        return true;
    }

    /**
     * Provides a collection of file targets to be included in packaged components from the given component target.
     * If the component file map within the component target has not been expanded, then it will be expanded
     * from the files found under the source value provided, and recursive attribute settings will be applied
     * into the existing structure.
     *
     * @param target The component target from which the file targets are to be reported.
     * @param packagingMode The GDR operation mode for which the calculation is being performed.
     *                      Must be one of PACKAGE_COMPONENT or PACKAGE_SHIPHOME.
     * @return A collection of file targets which will be included in the package component.
     * @throws GdrException if an error occurred during the preparation process.
     */
    public List<FileTarget> getFilesForPackaging(ComponentTarget target, Mode packagingMode)
        throws GdrException
    {
        List<FileTarget> fileTargets = null;
        if (target != null)
        {
            FileMap fileMap = target.getComponentFileMap();

            // Expansion runs once per file map. The expanded flag prevents a second pass, which
            // would split destinations and resolve sources again.
            if (!fileMap.isExpanded())
            {
                if (_log.isLoggable(Level.FINE))
                {
                    _log.fine("Expanding file-map with symbol " + fileMap.getSymbol() + " from component " + target.getComponent());
                }

                // Repo entries must become ordinary file and directory entries first, because
                // expandFileGroup only handles those.
                expandRepoEntries(fileMap, target.getServicesHolder(), target);

                // A file map whose BUILD rules fail is emptied but still marked expanded, so it
                // yields no targets.
                if (!expandFileGroup(fileMap, target.getServicesHolder()))
                {
                    fileMap.clear();
                }

                // Set even after clearing, so later calls go straight to collecting targets.
                fileMap.setExpanded(true);
            }

            fileTargets = getFilesForPackaging(target.getComponentFileMap(),
                target.getGlobalPermissions(), packagingMode);
        }

        return fileTargets;
    }

    /**
     * Expands any repo-file or repo-file-set entries into standard file entries associated with the artifacts
     * once they have been resolved.
     *
     * @param fileGroup The file group extracted from the component target.
     * @param serviceHolder The service holder.
     * @param target The component target from which the file targets are to be reported.
     * @throws GdrException if an error occurred during the preparation process.
     */
    private void expandRepoEntries(FileGroup fileGroup, ServiceHolder serviceHolder, ComponentTarget target)
        throws GdrException
    {
        if (fileGroup == null)
        {
            GdrException ex = new GdrException("The file-group provided was null.");
            _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
            throw ex;
        }

        if (target == null)
        {
            GdrException ex = new GdrException("The component target provided was null.");
            _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
            throw ex;
        }

        VariableResolverService variableResolverService = serviceHolder.getVariableResolverService();
        RepositoryService repositoryService = target.getComponent().getRepositoryService();
        // The repository service is created once and stored on the component, so later file groups
        // of the same component reuse it.
        if (repositoryService == null)
        {
            repositoryService = new RepositoryService(variableResolverService);
            target.getComponent().setRepositoryService(repositoryService);
        }
        IObjectStore objectStore = ObjectStoreManager.getObjectStore(REPO_ARTIFACT_NAMESPACE);
        // Repo artifact destinations are substituted in REPO_ARTIFACT_NAMESPACE. That namespace's
        // store is backed by the component's own namespace store.
        objectStore.setBackingStore(serviceHolder.getVariableResolverService().getObjectStore(target.getComponent().getNamespace()));

        // Expand the repo-file-set elements so that they are added as standard repo-file entries.
        List<RepoFileSet> repoFileSets = fileGroup.getRepoFileSet();
        if (repoFileSets != null && !repoFileSets.isEmpty())
        {
            for (RepoFileSet repoFileSet : repoFileSets)
            {
                List<RepoFile> repoFileSetRepoFiles = repoFileSet.getRepoFiles();
                if (repoFileSetRepoFiles != null && !repoFileSetRepoFiles.isEmpty())
                {
                    // dest-dir and fileNameMapping are required only for sets that contain repo
                    // files. Empty sets are skipped without checks.
                    String repoFileSetDestDir = repoFileSet.getDestDir();
                    if (StringUtil.isNullOrEmpty(repoFileSetDestDir, true))
                    {
                        GdrException ex = new GdrException(
                            "The required \"dest-dir\" attribute is missing a value for the repo-file-set ["
                                + repoFileSet + "] in the component [" + target.getComponent() + "]");
                        _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                        throw ex;
                    }

                    String fileNameMapping = repoFileSet.getFileNameMapping();
                    if (StringUtil.isNullOrEmpty(fileNameMapping, true))
                    {
                        GdrException ex = new GdrException(
                            "The required \"fileNameMapping\" attribute is missing a value for the repo-file-set ["
                                + repoFileSet + "] in the component [" + target.getComponent() + "]");
                        _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                        throw ex;
                    }

                    String repoFileSetGroup = repoFileSet.getGroup();
                    String repoFileSetType = repoFileSet.getType();
                    String repoFileSetMode = repoFileSet.getMode();

                    // Each set becomes a new directory at dest-dir carrying the set's modifiers
                    // and permissions. Its repo files are moved onto that directory and resolved
                    // when the recursion below reaches it.
                    Directory directory = fileGroup.addDirectory();
                    directory.setDest(repoFileSetDestDir);
                    directory.setFileModifiers(repoFileSet.getModifiers());
                    directory.setPermissions(repoFileSet.getPermissions());
                    String repoFileSetId = repoFileSet.getId();

                    for (RepoFile repoFile : repoFileSetRepoFiles)
                    {
                        // Members inherit group, type, mode and id from the set when blank. A
                        // group must come from the member or from the set.
                        String group = repoFile.getGroup();
                        if (StringUtil.isNullOrEmpty(group, true))
                        {
                            if (StringUtil.isNullOrEmpty(repoFileSetGroup, true))
                            {
                                GdrException ex = new GdrException(
                                    "Unable to determine \"group\" value for repo-file [" + repoFile + "] in the the repo-file-set ["
                                        + repoFileSet + "] in the component [" + target.getComponent() + "]");
                                _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                                throw ex;
                            }
                            repoFile.setGroup(repoFileSetGroup);
                        }

                        String type = repoFile.getType();
                        if (StringUtil.isNullOrEmpty(type, true)
                            && !StringUtil.isNullOrEmpty(repoFileSetType, true))
                        {
                            repoFile.setType(repoFileSetType);
                        }

                        String mode = repoFile.getMode();
                        if (StringUtil.isNullOrEmpty(mode, true)
                            && !StringUtil.isNullOrEmpty(repoFileSetMode, true))
                        {
                            repoFile.setMode(repoFileSetMode);
                        }

                        String dest = repoFile.getDest();
                        // A member without its own dest takes the set's fileNameMapping as its
                        // dest.
                        if (StringUtil.isNullOrEmpty(dest, true))
                        {
                            repoFile.setDest(fileNameMapping);
                            dest = fileNameMapping;
                        }
                        repoFile.setDest(dest);

                        String id = repoFile.getId();
                        if (StringUtil.isNullOrEmpty(id, true)
                            && !StringUtil.isNullOrEmpty(repoFileSetId, true))
                        {
                            repoFile.setId(repoFileSetId);
                        }
                    }

                    directory.setRepoFiles(repoFileSetRepoFiles);
                }
            }

            // Sets are removed once converted, so a second call does not add their directories
            // again.
            fileGroup.setRepoFileSets(null);
        }

        // Read after the set directories were added, so the recursion at the end reaches them.
        List<Directory> directories = fileGroup.getDirectories();

        // Resolve any repo-file elements to standard file entries.
        List<RepoFile> repoFiles = fileGroup.getRepoFiles();
        if (repoFiles != null && !repoFiles.isEmpty())
        {
            try
            {
                for (RepoFile repoFile : repoFiles)
                {
                    // Every remaining repo-file must have a dest and a group.
                    if (StringUtil.isNullOrEmpty(repoFile.getDest(), true))
                    {
                        GdrException ex = new GdrException(
                            "The required \"dest\" attribute is missing for the repo-file ["
                                + repoFile + "] in the component [" + target.getComponent() + "]");
                        _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                        throw ex;
                    }

                    if (StringUtil.isNullOrEmpty(repoFile.getGroup(), true))
                    {
                        GdrException ex = new GdrException(
                            "The required \"group\" attribute is missing for the repo-file ["
                                + repoFile + "] in the component [" + target.getComponent() + "]");
                        _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                        throw ex;
                    }

                    // Each artifact is fetched through the repository service. It is then replaced
                    // by a plain file entry pointing at the retrieved file's absolute path.
                    File artifactFile = repositoryService.retrieveRepositoryArtifact(repoFile);
                    com.oracle.cie.gdr.dao.cpd.File file = repoFile.createFile();

                    file.setDest(variableResolverService.substitute(REPO_ARTIFACT_NAMESPACE, file.getDest(), true));

                    file.setSource(artifactFile.getAbsolutePath());
                    // Patchable falls back to the enclosing directory's value, and then to true.
                    file.setPatchable(isPatchable(fileGroup, repoFile.getPatchable()));
                    fileGroup.addFile(file);
                }
                // Cleared so the same entries are not resolved a second time.
                fileGroup.setRepoFiles(null);
            }
            catch (GdrException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                // Any failure other than GdrException during retrieval is wrapped in GdrException.
                throw new GdrException(e);
            }
        }

        // Expand any repo-directory elements to be resolved to a directory and any entries added to it.
        List<RepoDirectory> repoDirs = fileGroup.getRepoDirectories();
        if (repoDirs != null && !repoDirs.isEmpty())
        {
            try
            {
                for (RepoDirectory repoDir : repoDirs)
                {
                    File artifactFile = repositoryService.retrieveRepositoryArtifact(repoDir);
                    // The artifact is extracted into a directory named "expanded" next to the
                    // retrieved file.
                    File expansionDir = new File(artifactFile.getParentFile(), "expanded");

                    DirectoryVerifier directoryVerifier = new DirectoryVerifier(expansionDir);
                    // Extraction is skipped when the verifier accepts the existing content.
                    // Otherwise any stale directory is deleted first, and failing to delete it
                    // aborts.
                    if (!directoryVerifier.verify())
                    {
                        if (expansionDir.exists())
                        {
                            Delete.delete(expansionDir, false);
                            if (expansionDir.exists())
                            {
                                GdrException ex = new GdrException("Unable to delete existing expansion directory " + expansionDir);
                                _log.throwing(ComponentHelper.class.getName(), "expandRepoEntries", ex);
                                throw ex;
                            }
                        }
                        expansionDir.mkdirs();
                        JarHelper jarHelper = new JarHelper(artifactFile);
                        // Entries are filtered by their path relative to the expansion directory.
                        // For "/r/expanded/META-INF/MANIFEST.MF" the relative path
                        // "META-INF/MANIFEST.MF" is skipped.
                        jarHelper.extract(expansionDir, new FileFilter()
                        {
                            public boolean accept(File pathname)
                            {
                                // skip META-INF folder
                                return !pathname.getPath().substring(expansionDir.getPath().length() + 1).startsWith("META-INF");
                            }
                        });
                        jarHelper.close();
                        // Verifier state is saved only after a complete extraction, so an
                        // interrupted one is redone on the next call.
                        directoryVerifier.save();
                    }
                    // Both the expansion directory and the verifier file are registered with
                    // DeInstallerShutdownHook.
                    DeInstallerShutdownHook.add(expansionDir, true);
                    DeInstallerShutdownHook.add(directoryVerifier.getVerifyFile(), true);

                    Directory directory = repoDir.createDirectory();

                    directory.setDest(variableResolverService.substitute(REPO_ARTIFACT_NAMESPACE, directory.getDest(), true));

                    String source = repoDir.getSource();
                    // A repo-directory source is a subpath inside the extracted content. A blank
                    // source means the whole expansion.
                    source = StringUtil.isNullOrEmpty(source, true) ? expansionDir.getAbsolutePath()
                        : expansionDir.getAbsolutePath() + "/" + source;
                    directory.setSource(source);

                    directory.setPatchable(isPatchable(fileGroup, repoDir.getPatchable()));
                    fileGroup.addDirectory(directory);
                }
                fileGroup.setRepoDirectories(null);
            }
            catch (GdrException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new GdrException(e);
            }
        }

        // Traverse directories and look for any repo entries
        if (directories != null && !directories.isEmpty())
        {
            // Recursion covers nested directories, including those created from repo-file-sets
            // above.
            for (Directory directory : directories)
            {
                expandRepoEntries(directory, serviceHolder, target);
            }
        }
    }

    /**
     * Gets the file targets for packaging within a given file map.
     *
     * @param fileMap The file map to be read.
     * @param globalPermissions The set of global permissions to be inherited by all file targets for permissions.
     * @param packagingMode The packaging mode.
     * @return The list of file targets in the file map.
     * @throws GdrException if an error occurred during the preparation process.
     */
    private List<FileTarget> getFilesForPackaging(FileMap fileMap,
        List<Permission> globalPermissions, Mode packagingMode)
        throws GdrException
    {
        List<FileTarget> fileTargets = new ArrayList<FileTarget>();

        // Duplicate-source merging is turned off for maps that declare duplicates or are
        // bootstrap, so every entry gets its own target.
        getFilesForPackaging(fileMap, null, fileMap.getModifiers(),
            globalPermissions, fileTargets, fileMap.hasDuplicates() || fileMap.isBootstrap(),
                packagingMode);

        return fileTargets;
    }

    /**
     * Recursively traverses a file group structure gathering the list of file targets which would represent entries
     * in the installed location based on the parent entries specified.
     *
     * @param fileGroup The file group which defines the current portion of the file structure within its parent.
     * @param parentPath The path of the parent containing the current portion of the file structure
     *                   entry defined in the directory parameter if any.
     * @param parentModifiers The modifiers applied to the parent directory.
     * @param parentPermissions The parent permissions applied to the given file group.
     * @param fileTargets The list of file targets used to collect all file targets required of properties and other file groups.
     *                    Note: the list will be appended to, and removal of exsiting entries must be handled by the caller of this
     *                    method if necessary.
     * @param disableDupChecks Indicates whether duplicate checks between file entries should be performed.
     * @param packagingMode The operation mode.
     * @throws GdrException if an error occurred during the preparation process.
     */
    private void getFilesForPackaging(FileGroup fileGroup, String parentPath,
        List<Modifier> parentModifiers, List<Permission> parentPermissions,
        List<FileTarget> fileTargets, boolean disableDupChecks, Mode packagingMode) throws GdrException
    {

        // Only the two packaging modes are accepted. The check repeats on every recursive call.
        if (packagingMode != Mode.PACKAGE_COMPONENT && packagingMode != Mode.PACKAGE_SHIPHOME)
        {
            GdrException ex = new GdrException("Only the " + Mode.PACKAGE_COMPONENT + " and " + Mode.PACKAGE_SHIPHOME
                + " modes are supported by this method.");
            _log.throwing(ComponentHelper.class.getName(), "getFilesForPackaging", ex);
            throw ex;
        }

        if (fileGroup != null)
        {
            // A parent path "lib" becomes the prefix "lib/". A parent that already ends with a
            // slash is not given a second one.
            String prefix = "";
            if (!StringUtil.isNullOrEmpty(parentPath))
            {
                prefix = parentPath;
                if (!prefix.endsWith("/"))
                {
                    prefix += "/";
                }
            }

            // This group's own permissions come before the inherited ones. getTargetMode takes the
            // first match, so the nearest definition wins.
            List<Permission> perms = new ArrayList<Permission>();
            List<Permission> fgPerms = fileGroup.getPermissions();
            if (fgPerms != null && !fgPerms.isEmpty())
            {
                perms.addAll(fgPerms);
            }

            if (parentPermissions != null && !parentPermissions.isEmpty())
            {
                perms.addAll(parentPermissions);
            }

            List<Directory> dirs = fileGroup.getDirectories();
            for (Directory dir : dirs)
            {
                String dest = dir.getDest();

                List<Modifier> mods = new ArrayList<Modifier>();
                if (parentModifiers != null && !parentModifiers.isEmpty())
                {
                    mods.addAll(parentModifiers);
                }

                List<Modifier> dirMods = dir.getModifiers();
                if (dirMods != null && !dirMods.isEmpty())
                {
                    mods.addAll(dirMods);
                }

                // A directory with an empty dest yields no target, and its children keep the
                // parent's prefix.
                if (!StringUtil.isNullOrEmpty(dest))
                {
                    String fullDest = prefix + dest;

                    Set<String> modifiers = getModifierTypes(fullDest, dir.getId(), mods, true);

                    String mode = getDirectoryTargetMode(dir, fullDest, perms);

                    FileTarget dirTarget = new FileTarget(fullDest, dir.getSource(), true, mode, dir.getId(),
                        modifiers, dir.getGroup(), dir.getArtifact(), dir.getVersion(), dir.getBaseVersion(),
                        dir.getClassifier(), dir.getType());

                    if (!fileTargets.contains(dirTarget))
                    {
                        fileTargets.add(dirTarget);
                    }
                }
                // Patchable and force are resolved against this group and stored on the child
                // before recursing. Deeper levels thus inherit resolved values even though
                // isPatchable and isForced only look one level up.
                dir.setPatchable(isPatchable(fileGroup, dir.getPatchable()));
                dir.setForce(isForced(fileGroup, dir.getForce()));
                getFilesForPackaging(dir, prefix + dest, mods, perms, fileTargets, disableDupChecks, packagingMode);
            }

            List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();
            for (com.oracle.cie.gdr.dao.cpd.File file : files)
            {
                // Entries whose action is the Delete strategy produce no packaged file.
                if (file.getAction() != null && ((  file.getAction() == null) ||
                        file.getAction().equalsIgnoreCase(Strategy.Delete.getXmlName())) ) {
                    // omit delete strategies
                    continue;
                }

                // Symlink entries are not added to the packaging list.
                if (!StringUtil.isNullOrEmpty(file.getSymlink())) {
                    _log.finest("Not adding file entry to packaging list since it is a symbolic link: " + file);
                    continue;
                }

                String source = file.getSource();

                // Component packaging needs a real source for every file. Shiphome packaging
                // tolerates a missing source and falls back to the jar entry or dest below.
                if (packagingMode == Mode.PACKAGE_COMPONENT && source == null) {
                    GdrException ex = new GdrException("File entry missing source value for " + file);
                    _log.throwing(ComponentHelper.class.getName(), "getFilesForPackaging", ex);
                    throw ex;
                }

                String fullDest = prefix + file.getDest();

                // Modifiers on the file replace inherited ones. The inherited list passed in
                // already includes this directory's own modifiers.
                Set<String> modifiers = getModifierTypes(fullDest, file.getId(), parentModifiers, file.getModifiers(), false);
                String mode = getFileTargetMode(file, fullDest,  perms);

                FileTarget fileTarget = new FileTarget(fullDest, source, mode, file.getId(), modifiers,
                    file.getGroup(), file.getArtifact(), file.getVersion(), file.getBaseVersion(),
                    file.getClassifier(), file.getType());

                fileTarget.setAction(file.getAction());
                fileTarget.setSize(file.getSize());
                fileTarget.setPatchable(isPatchable(fileGroup, file.getPatchable()));
                fileTarget.setForced(isForced(fileGroup, file.getForce()));

                if (source != null)
                {
                    boolean dup = false;
                    // Bootstrap targets are never merged as duplicates. Otherwise, the entry's jar
                    // entry is set to the dest of the first target with the same source.
                    if (!disableDupChecks && !fileTarget.isBootstrap())
                    {
                        // register this entry as a duplicate destination of the first target with the same source
                        for (FileTarget target : fileTargets)
                        {
                            if (source.equals(target.getSource()))
                            {
                                file.setJarEntry(target.getDest());
                                target.addDuplicateDest(fullDest, fileTarget);
                                dup = true;
                                break;
                            }
                        }
                    }
                    if (!dup)
                    {
                        // A non-duplicate entry has its jar entry cleared, so a value left from an
                        // earlier pass cannot turn it into an injection.
                        file.setJarEntry(null);
                        fileTargets.add(fileTarget);
                    }
                }
                else
                {
                    // With no source, an existing jar entry means the content comes from another
                    // entry, and the target becomes an Injection. Without a jar entry, the dest
                    // path itself serves as the source.
                    source = file.getJarEntry();
                    if (StringUtil.isNullOrEmpty(source, true))
                    {
                        source = fullDest;
                    }
                    else
                    {
                        // we have a jar entry, this is action injection, but no actual file target to create
                        fileTarget.setAction(Strategy.Injection.getXmlName());
                    }
                    fileTarget.setSource(source);
                    fileTargets.add(fileTarget);
                }
            }
        }
    }

    /**
     * Provides a collection of file targets to be included in an installation using the provided component
     * target.
     *
     * @param target The component target from which the file targets are to be reported.
     * @return A collection of file targets which will be included in the installation.
     * @throws GdrException if an error occurred during the preparation process.
     */
    public List<FileTarget> getFilesForInstallation(ComponentTarget target)
        throws GdrException
    {
        List<FileTarget> fileTargets = new ArrayList<FileTarget>();

        if (target != null)
        {
            FileMap fileMap = target.getComponentFileMap();
            // Installation needs a file map that was already expanded.
            if (!fileMap.isExpanded())
            {
                GdrException ex = new GdrException("Component definition file map was not expanded: "
                    + target.getComponent() + "->" + target.getSymbol());
                _log.throwing(ComponentHelper.class.getName(), "getFilesForInstallation", ex);
                throw ex;
            }

            // Compaction happens once per file map. Repo-file entries must already have been
            // resolved into file entries by then.
            if (!fileMap.isCompacted())
            {
                List<RepoFile> repoFiles = fileMap.getRepoFiles();
                if (repoFiles != null && !repoFiles.isEmpty())
                {
                    GdrException ex = new GdrException("Component definition file map contains repo-file entries:"
                        + target.getComponent() + "->" + target.getSymbol());
                    _log.throwing(ComponentHelper.class.getName(), "getFilesForInstallation", ex);
                    throw ex;
                }

                // A file map whose RUNTIME rules fail is emptied but still marked compacted.
                if (!compactFileGroup(fileMap, target.getServicesHolder()))
                {
                    fileMap.clear();
                }

                // Compaction can empty directories, so the content below each top-level directory
                // is pruned. The top-level entries themselves stay.
                List<Directory> dirs = fileMap.getDirectories();
                if (dirs != null && !dirs.isEmpty())
                {
                    for (Directory dir : dirs)
                    {
                        removeEmptyDirectories(dir);
                    }
                }
                fileMap.setCompacted(true);
            }

            String componentRootDir = target.getLocation();
            fileTargets = getFilesForInstallation(target.getComponentFileMap(), componentRootDir);
            // A non-empty component location adds a target for the location directory itself, with
            // source "/" and the target's location mode. It is appended after the content targets.
            if (componentRootDir != null && componentRootDir.length() > 0)
            {
                Set<String> modifiers = getModifierTypes(componentRootDir, null, fileMap.getModifiers(), null, true);
                fileTargets.add(new FileTarget(componentRootDir, "/", true, target.getLocationMode(),modifiers));
            }
        }

        return fileTargets;
    }

    /**
     * Gets the file targets for installation within a given file map.
     *
     * @param fileMap The file map to be read.
     * @param componentRootDir The root directory of the component installation location.
     *
     * @return The list of file targets in the file map.
     *
     * @throws GdrException if an error occurred during the preparation process.
     */
    private List<FileTarget> getFilesForInstallation(FileMap fileMap, String componentRootDir)
        throws GdrException
    {
        List<FileTarget> fileTargets = new ArrayList<FileTarget>();

        getFilesForInstallation(fileMap, componentRootDir, null, fileMap.getModifiers(), fileTargets);

        return fileTargets;
    }

    /**
     * Recursively traverses a file group structure gathering the list of file targets which would represent entries
     * in the installed location based on the parent entries specified.
     *
     * @param fileGroup The file group which defines the current portion of the file structure within its parent.
     * @param componentRootDir The root directory of the component installation location.
     * @param parentPath The path of the parent containing the current portion of the file structure
     *                   entry defined in the directory parameter if any.
     * @param parentModifiers The modifiers applied to the parent directory.
     * @param fileTargets The list of file targets used to collect all file targets required of properties and other file groups.
     *                    Note: the list will be appended to, and removal of exsiting entries must be handled by the caller of this
     *                    method if necessary.
     * @throws GdrException if an error occurred during the preparation process.
     */
    private void getFilesForInstallation(FileGroup fileGroup, String componentRootDir,
        String parentPath, List<Modifier> parentModifiers, List<FileTarget> fileTargets)
        throws GdrException
    {
        if (fileGroup != null)
        {
            String rootDir = "";
            if (!StringUtil.isNullOrEmpty(componentRootDir))
            {
                rootDir += componentRootDir + "/";
            }

            String parent = "";
            if (!StringUtil.isNullOrEmpty(parentPath))
            {
                parent += parentPath + "/";
            }

            List<Directory> dirs = fileGroup.getDirectories();
            for (Directory dir : dirs)
            {
                String dest = dir.getDest();

                List<Modifier> mods = new ArrayList<Modifier>();
                if (parentModifiers != null && !parentModifiers.isEmpty())
                {
                    mods.addAll(parentModifiers);
                }

                List<Modifier> dirMods = dir.getModifiers();
                if (dirMods != null && !dirMods.isEmpty())
                {
                    mods.addAll(dirMods);
                }
                // Target paths are rootDir, then parent, then dest. With root "opt", parent "lib"
                // and dest "a.jar" the target is "opt/lib/a.jar".
                String fullDest = rootDir + parent + dest;
                Set<String> modifiers = getModifierTypes(fullDest, dir.getId(), mods
                    ,true);

                if (!StringUtil.isNullOrEmpty(dest))
                {
                    FileTarget dirTarget = new FileTarget(fullDest, "/", true, dir.getMode(),
                        dir.getId(), modifiers, dir.getGroup(), dir.getArtifact(), dir.getVersion(),
                        dir.getBaseVersion(), dir.getClassifier(), dir.getType());

                    if (!fileTargets.contains(dirTarget))
                    {
                        fileTargets.add(dirTarget);
                    }
                }

                getFilesForInstallation(dir, componentRootDir, parent + dest, mods, fileTargets);
            }

            List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();
            for (com.oracle.cie.gdr.dao.cpd.File file : files)
            {
                String dest = file.getDest();
                // A symlink's source is its link text. Otherwise it is the jar entry if one is
                // set, or else the path relative to the component root, such as "lib/a.jar"
                // without "opt/".
                String source = file.getSymlink();
                boolean symlink = false;

                if (!StringUtil.isNullOrEmpty(source))
                {
                    symlink = true;
                }
                else
                {
                    source = file.getJarEntry();
                    if (StringUtil.isNullOrEmpty(source))
                    {
                        source = parent + dest;
                    }
                }
                String fullDest = rootDir + parent + dest;
                Set<String> modifiers = getModifierTypes(fullDest, file.getId(), parentModifiers, file.getModifiers(), false);

                FileTarget fileTarget = new FileTarget(fullDest, source, false, file.getMode(),
                    file.getId(), modifiers, symlink, file.getGroup(), file.getArtifact(),
                    file.getVersion(), file.getBaseVersion(), file.getClassifier(), file.getType(),
                                                       file.isPack());
                fileTarget.setAction(file.getAction());
                fileTarget.setPatchable(isPatchable(fileGroup, file.getPatchable()));
                fileTargets.add(fileTarget);
            }
        }
    }

    /**
     * Resolves whether the file group is patchable by inherting the value of the parent if isPatchable is not set.
     * This will default to true if none of the file entries/directory entries in the hierarchy define it.
     *
     * @param fileGroup The file group to get the parent patchable value from if any.
     * @param childPatchable The patchable value of the file/directory entry.
     *
     * @return true if the file group and/or parent was patchable, otherwise false.
     */
    public boolean isPatchable(FileGroup fileGroup, Boolean childPatchable)
    {
        // Only the immediate parent directory is consulted. An explicit child value wins; with
        // neither value set the result is true.
        Boolean parentPatchable = null;
        if (fileGroup instanceof Directory)
        {
            parentPatchable = ((Directory) fileGroup).getPatchable();
        }

        if (childPatchable == null)
        {
            if (parentPatchable == null)
            {
                return true;
            }

            return parentPatchable;
        }

        return childPatchable;
    }

    /**
     * Resolves whether the file group is forced by inherting the value of the parent if the force value is not set.
     * This will default to false if none of the file entries/directory entries in the hierarchy define it.
     *
     * @param fileGroup The file group to get the parent force value from if any.
     * @param childPatchable The force value of the file/directory entry.
     *
     * @return true if the file group and/or parent was forced, otherwise false.
     */
    public boolean isForced(FileGroup fileGroup, Boolean childPatchable)
    {
        // Same lookup as isPatchable, but the default is false.
        Boolean parentForced = null;
        if (fileGroup instanceof Directory)
        {
            parentForced = ((Directory) fileGroup).getForce();
        }

        if (childPatchable == null)
        {
            if (parentForced == null)
            {
                return false;
            }
            return parentForced;
        }

        return childPatchable;
    }

    /**
     * Returns the list of modifier types to be applied to the specified file or directory destination.
     * If the file modifiers provided are not null, then they will be used to define modifier type values,
     * otherwise the parent modifiers will be checked for any which match the path/name value and applicable matching rules.
     *
     * @param path The path of the target destination.
     * @param id The id of the target destination if any.
     * @param modifiers The parent directory entry used to identify modifiers which can be applied to file structures.
     * @param isDirectory Indicates whether the entry is for a directory or a file.
     *
     * @return a set of modifier types which may be applied to the target destination if any.
     */
    private Set<String> getModifierTypes(String path, String id, List<Modifier> modifiers,
         boolean isDirectory)
    {
        return getModifierTypes(path, id, modifiers, null, isDirectory);
    }

    /**
     * Returns the list of modifier types to be applied to the specified file or directory destination.
     * If the file modifiers provided are not null, then they will be used to define modifier type values,
     * otherwise the parent modifiers will be checked for any which match the path/name value and applicable matching rules.
     *
     * @param path The path of the target destination.
     * @param id The id of the target destination if any.
     * @param modifiers The parent directory entry used to identify modifiers which can be applied to file structures.
     * @param fileModifiers The modifiers defined on the file entry if any.
     * @param isDirectory Indicates whether the entry is for a directory or a file.
     *
     * @return a set of modifier types which may be applied to the target destination if any.
     */
    private Set<String> getModifierTypes(String path, String id, List<Modifier> modifiers,
        List<FileModifier> fileModifiers, boolean isDirectory)
    {
        Set<String> modifierTypes = null;
        // Modifiers on the entry itself replace the parent modifiers entirely. With neither set,
        // null is returned rather than an empty set.
        if (fileModifiers != null && !fileModifiers.isEmpty())
        {
            modifierTypes = new HashSet<String>();
            for (FileModifier mod : fileModifiers)
            {
                modifierTypes.add(mod.getType());
            }
        }
        else if (modifiers != null && !modifiers.isEmpty())
        {
            modifierTypes = new HashSet<String>();
            for (Modifier mod : modifiers)
            {
                if (isSelectionMatch(mod, path, id, isDirectory))
                {
                    modifierTypes.add(mod.getType());
                }
            }
        }

        return modifierTypes;
    }

    /**
     * Detects whether the object implementing the given selection interface believes the path matches the selection definition.
     *
     * @param selection The selection object providing pattern matching attributes to identify if a given path matches the
     *                  object implementing the interface.
     * @param value The path/name value to be compared with the selection rules.
     * @param id The "id" value to be compared with the selection rules if any.
     *           Compared against the "id" selection rule if defined.
     * @param isDirectory Indicates whether the value being compared with the selection rules represents a directory.
     *
     * @return true if the object implementing the interface believes the offset matches the selection pattern defined.
     */
    public boolean isSelectionMatch(SelectionRefId selection, String value, String id,
        boolean isDirectory)
    {
        // The selection must accept the kind of entry (directory or file) before its pattern and
        // id are checked.
        return ((isDirectory && selection.isMatchDirs()) || (!isDirectory && selection.isMatchFiles()))
            && selection.matches(value, id);
    }

    /**
     * Gets the source location of the specified mapping.  The source location is relative to the parent
     * directory's source location if it is not defined as an absolute path.
     *
     * @param mapping The mapping whose source location is resolved.
     * @param parent The parent directory of the mapping if any.
     * @param serviceHolder The service holder.
     *
     * @return the source location of the specified mapping.
     *
     * @throws GdrException If the source location could not be determined.
     */
    private File getSourceLocation(Mapping mapping, Directory parent, ServiceHolder serviceHolder)
        throws GdrException
    {
        String definedSrc = mapping.getSource();
        boolean srcDefined = !StringUtil.isNullOrEmpty(definedSrc, true);
        String parentSource = parent != null ? parent.getSource() : null;

        // Returns null when neither the mapping nor its parent has a source. Callers treat that as
        // having no source.
        if (!srcDefined && StringUtil.isNullOrEmpty(parentSource, true))
        {
            return null;
        }

        // Without its own source, the mapping's dest is used as the name under the parent's
        // source.
        String src = srcDefined ? definedSrc : mapping.getDest();

        // Relative values are joined to the parent's source; values starting with "%", "/" or a
        // drive like "C:/" are left alone. With parent "/src/lib" and dest "a.jar" the result is
        // "/src/lib/a.jar".
        if (!src.startsWith("%") && !src.replaceAll("\\\\", "/").startsWith("/") && !src.matches("^.:/.*") &&
            !StringUtil.isNullOrEmpty(parentSource, true))
        {
             src = parentSource + "/" + src;
        }

        try
        {
            // Substitution runs after joining, so variables in both the parent source and the name
            // get resolved. Unresolvable variables raise GdrException.
            src = serviceHolder.getVariableResolverService().substitute(serviceHolder.getNamespace(), src, true);
        }
        catch (ObjectStoreValueNotFoundException e)
        {
            GdrException ex = new GdrException("Unable to resolve variables in source location: "
                + src + " of mapping: " + mapping, e);
            _log.throwing(ComponentHelper.class.getName(), "getSourceLocation", ex);
            throw ex;
        }

        return new File(src).getAbsoluteFile();
    }

    /**
     * Gets the UNIX operating system file permission mode to be used for a given file target.
     * The detected permission mode will be set back on the file entry specified.
     *
     * @param file The file entry to be set back with the mode of the source file if not already set.
     * @param destPath The initial destination path specified for the file.
     * @param perms The list of permissions that may exist for the given file.
     *
     * @return The UNIX operating system file permission mode to be used for a given file in the staged
     *         structure if the file were to be installed with the current packaging definitions.
     *
     * @throws GdrException if the permissions could not be resolved.
     */
    public String getFileTargetMode(com.oracle.cie.gdr.dao.cpd.File file, String destPath,
        List<Permission> perms) throws GdrException
    {
        // An explicit mode is never recomputed. A derived mode is stored back on the entry.
        String mode = file.getMode();
        if (StringUtil.isNullOrEmpty(mode, true))
        {
            mode = getTargetMode(file.getSource(), destPath, file.getId(), false, perms);
            if (mode != null)
            {
                file.setMode(mode);
            }
        }

        return mode;
    }

    /**
     * Gets the UNIX operating system directory permission mode to be used for a given file target.
     *
     * @param directory The directory entry which may be set back with the mode of the source file if not already set.
     * @param destPath The initial destination path specified for the file.
     * @param perms The list of permissions that may exist for the given file.
     *
     * @return The UNIX operating system file permission mode to be used for a given file in the staged
     *         structure if the file were to be installed with the current packaging definitions.
     *
     * @throws GdrException if the permissions could not be resolved.
     */
    public String getDirectoryTargetMode(Directory directory,  String destPath,
        List<Permission> perms) throws GdrException
    {
        String mode = directory.getMode();
        if (StringUtil.isNullOrEmpty(mode, true))
        {
            String src = directory.getSource();
            // Synthetic directories have source "/" and are treated as sourceless, so source-perms
            // cannot apply to them.
            if ("/".equals(src))
            {
                src = null;
            }
            mode = getTargetMode(src, destPath, directory.getId(), true, perms);
            if (mode != null)
            {
                directory.setMode(mode);
            }
        }

        return mode;
    }

    /**
     * Gets the UNIX operating system file permission mode to be used for a given file in the staged
     * structure if the file were to be installed with the current packaging definitions.
     *
     * @param srcPath The full source path of the file if any, or null if it is a directory entry.
     * @param destPath The destination path of the file or directory.
     * @param id The id representing the destination path if any.
     * @param isDirectory Indicates whether the destination path represents a directory or a file.
     * @param perms The list of permissions that may exist for the given file.
     *
     * @return The UNIX operating system file permission mode to be used for a given file in the staged
     *         structure if the file were to be installed with the current packaging definitions.
     *
     * @throws GdrException if the permissions could not be resolved.
     */
    private String getTargetMode(String srcPath, String destPath, String id,
        boolean isDirectory, List<Permission> perms)
        throws GdrException
    {
        Permission matchedPerm = null;
        if (destPath != null && perms != null && !perms.isEmpty())
        {
            // Backslashes become slashes and trailing slashes are removed. Only the last segment
            // is matched, so "lib/ext/" gives "ext".
            String permPath = destPath.replaceAll("\\\\", "/");
            while (permPath.endsWith("/") && permPath.length() > 0)
            {
                permPath = permPath.substring(0, permPath.length() - 1);
            }

            int slash = permPath.lastIndexOf('/');
            String name = (slash > -1 && permPath.length() > slash + 1) ?
                permPath.substring(slash + 1) : permPath;

            for (Permission perm : perms)
            {
                // A permission must define a mode unless it copies source permissions. This is
                // enforced for each permission examined, up to the first match.
                if (perm.getMode() == null && !perm.isSourcePerms())
                {
                    GdrException ex = new GdrException(
                            "The permission element is required to define a mode if source-perms attribute is false: "
                        + perm);
                    _log.throwing(ComponentHelper.class.getName(),
                        "getTargetMode", ex);
                    throw ex;
                }

                // A directories-only permission never matches a file. The first permission that
                // matches wins.
                if ((perm.isMatchDirs() && !isDirectory) || !isSelectionMatch(perm, name, id, isDirectory))
                {
                    continue;
                }

                matchedPerm = perm;
                break;
            }
        }

        String mode = null;
        if (matchedPerm != null && matchedPerm.isSourcePerms() && srcPath != null)
        {
            // Source permissions are read with "stat -L", which follows links, and only when
            // os.name does not start with "Win". Otherwise the mode stays null at this point.
            if (!System.getProperty("os.name").startsWith("Win"))
            {
                try
                {
                    List<String> output = TopLevelDirectoryService.getCommandOutput(
                        new String[] {"stat", "-L", "-c", "%a", srcPath});
                    if (output != null && output.size() == 1)
                    {
                        mode = output.get(0).trim();

                        // Only exactly three digits are accepted. "644" is kept, while "4755" or
                        // non-numeric output falls back to the permission's own mode. If stat
                        // throws IOException, or does not return exactly one line, the mode stays
                        // null.
                        if (mode.length() == 3)
                        {
                            try
                            {
                                Integer.parseInt(mode);
                            }
                            catch (NumberFormatException e)
                            {
                                mode = null;
                            }
                        }
                        else
                        {
                            mode = null;
                        }

                        if (mode == null)
                        {
                            _log.log(Level.FINEST, "Unable to detect mode, stat command output was incorrect " + output.get(0));
                            // if the output was incorrect, set the mode to the default for this file
                            mode = matchedPerm.getMode();
                        }
                    }
                }
                catch (IOException e)
                {
                    _log.log(Level.FINEST, "Unable to detect mode.", e);
                }
            }
        }
        else if (matchedPerm != null)
        {
            mode = matchedPerm.getMode();
        }

        // A directory with no resolved mode gets 750. A file may end up with null.
        if (mode == null && isDirectory)
        {
            mode = DEFAULT_DIRECTORY_MODE;
        }

        return mode;
    }

    /**
     * Clears all source related fields used during the source loading for every file group.  This is used
     * when injecting components or packaging components into archives where the source locations should no
     * longer be populated (actually the source location should be relative to the root of the archive).
     *
     * @param component The component to be processed.
     */
    public void clearSourceFields(Component component)
    {
        List<FileMap> fileMaps = component.getFileMaps();
        if (fileMaps != null && !fileMaps.isEmpty())
        {
            for (FileMap fileMap : fileMaps)
            {
                // Only expanded file maps have resolved sources that need clearing.
                if (fileMap.isExpanded())
                {
                    clearSourceFields(fileMap);
                }
            }
        }
    }

    /**
     * Clears all source related fields used during the source loading for every file group.  This is used
     * when injecting components or packaging components into archives where the source locations should no
     * longer be populated (actually the source location should be relative to the root of the archive).
     *
     * @param fileGroup The file group to be processed.
     */
    public void clearSourceFields(FileGroup fileGroup)
    {
        List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();
        for (com.oracle.cie.gdr.dao.cpd.File f : files)
        {
            f.setSource(null);
        }

        if (fileGroup instanceof Directory)
        {
            ((Directory) fileGroup).setSource(null);
        }

        // Recursion clears the sources of files and directories at every depth.
        for (Directory dir : fileGroup.getDirectories())
        {
            clearSourceFields(dir);
        }
    }

    /**
     * Gets the size of all files in the file group structure provided.
     *
     * @param fileGroup The file group to get the size of all files for.
     * @return The size of all files in the file group structure provided.
     */
    public long getFileGroupSize(FileGroup fileGroup)
    {
        // Sums the sizes recorded on file entries. For packed files this is the unpacked jar size
        // set during expansion.
        long size = 0;

        List<com.oracle.cie.gdr.dao.cpd.File> files = fileGroup.getFiles();
        if (files != null && !files.isEmpty())
        {
            for (com.oracle.cie.gdr.dao.cpd.File file : files)
            {
                size += file.getSize();
            }
        }

        List<Directory> dirs = fileGroup.getDirectories();
        if (dirs != null && !dirs.isEmpty())
        {
            for (Directory dir : dirs)
            {
                size += getFileGroupSize(dir);
            }
        }

        return size;
    }

    /**
     * Gets the size of all libraries in the component definition
     *
     * @param component The component definition.
     * @return this component's libraries size
     */
    public long getLibrariesSize(Component component) {
        long size = 0;

        List<Library> libraries = component.getLibraries();

        // Merge extension libraries into base component definition.
        if (component.getComponentExtensions() != null)
        {
            // Extension libraries are appended to the list returned by getLibraries(), as in
            // expandLibrary.
            for (Component extComp : component.getComponentExtensions())
            {
                // Pull out the extension libraries and add them to our master list for processing.
                libraries.addAll(extComp.getLibraries());
            }
        }

        if (libraries != null && !libraries.isEmpty()) {
            for (Library library : libraries) {

                // manifest and none libraries don't count towards diskspace.
                if (LibraryType.getLibraryType(library.getType()).isManifest() ||
                    LibraryType.getLibraryType(library.getType()).isNone()) {
                    continue;
                }

                // libraries without visibility don't count towards diskspace.
                if (LibraryVisibility.getLibraryVisibility(library.getVisibility()) ==  LibraryVisibility.none) {
                    continue;
                }
                Set<String> locations = library.getLocation();
                // Size counts once per install location, and at least once. A size of 100 with
                // three locations counts 300.
                if ( locations.isEmpty() ) {
                    size += library.getSize();
                } else {
                    size += library.getSize() * locations.size();
                }
            }
        }
        return size;
    }

    /**
     * Initializes the variables found within the given component within the exported object store used
     * for substitution.
     *
     * @param components The set of components to have their variable definitions expanded.
     * @param variableService The variable resolver service used to resolve variables for components and to add new variables and symbols into.
     * @throws GdrException If a variable definition conflict exists between components.
     */
    public void initComponentVariables(Collection<Component> components,
        VariableResolverService variableService)
        throws GdrException
    {
        for (Component component : components)
        {
            List<Variable> variables = component.getVariables();
            for (Variable variable : variables)
            {
                // Global variables share one space across all components. The first definition is
                // added, an equal redefinition is accepted, and a different one fails. Non-global
                // variables go into the component's own namespace.
                if (variable.isGlobal())
                {
                    Variable var = variableService.getVariable(variable.getName());
                    if (var == null)
                    {
                        variableService.addVariable(variable);
                    }
                    else if (!var.isVariableEqual(variable))
                    {
                        GdrException ex = new GdrException("The component \""
                            + getComponentName(component) + "\" contains a conflicting definition for the global variable \""
                            + variable.getName() + "\".");
                        _log.throwing(ComponentHelper.class.getName(),
                            "getGlobalVariables", ex);
                        throw ex;
                    }
                }
                else
                {
                    variableService.addVariable(component.getNamespace(), variable);
                }
            }
        }
    }

    /**
     * Create a file selection filter from the entries provided.
     *
     * @param parentFilter The parent filter which may be updated to include these entries if
     *                     the source location is undefined, otherwise a new composite filter
     *                     including the parent entries will be created and returned.
     * @param sourceDir The source location to base all pathing from with relative patterns.
     * @param includes The list of inclusion patterns, in the expected order they should occur.
     * @param excludes The list of exclusion patterns, in the expected order they should occur.
     *
     * @return the filter for the given inclusion and exclusion patterns.
     */
    public StagingFileFilter getStagingFileFilter(StagingFileFilter parentFilter, File sourceDir,
        List<IncludeExclude> includes, List<IncludeExclude> excludes)
    {
        // Global excludes are added to the passed list itself. Each is inserted at index 0, so
        // they precede the group's own excludes and appear in reverse order of the property value.
        // They also match directories.
        Collection<String> globalExcludes = getGlobalExcludes();
        if (globalExcludes != null && !globalExcludes.isEmpty())
        {
            if (excludes == null)
            {
                excludes = new ArrayList<IncludeExclude>();
            }
            for (String exclude : globalExcludes)
            {
                IncludeExclude inex = new IncludeExclude();
                inex.setRegex(exclude);
                inex.setMatchDirs(true);
                excludes.add(0, inex);
            }
        }

        if (sourceDir != null)
        {
            String sourcePath = sourceDir.getAbsolutePath().replace("\\", "/");

            for (IncludeExclude exclude : excludes)
            {
                if (exclude.isMatchPath())
                {
                    String wildcard = exclude.getWildcard();
                    String regex = exclude.getRegex();

                    if (!StringUtil.isNullOrEmpty(wildcard, true) && !wildcard.startsWith("*"))
                    {
                        exclude.setWildcard(sourcePath + "/" + wildcard);
                    }

                    if (!StringUtil.isNullOrEmpty(regex, true) && !regex.startsWith(".*"))
                    {
                        exclude.setRegex(sourcePath + "/" + regex);
                    }
                }
            }

            for (IncludeExclude include : includes)
            {
                if (include.isMatchPath())
                {
                    String wildcard = include.getWildcard();
                    String regex = include.getRegex();

                    if (!StringUtil.isNullOrEmpty(wildcard, true) && !wildcard.startsWith("*"))
                    {
                        include.setWildcard(sourcePath + "/" + wildcard);
                    }

                    if (!StringUtil.isNullOrEmpty(regex, true) && !regex.startsWith(".*"))
                    {
                        include.setRegex(sourcePath + "/" + regex);
                    }
                }
            }
        }

        return new StagingFileFilter(parentFilter, includes, excludes);
    }

    /**
     * Finds all possible components based on component definition files found in the official standard structure.
     *
     * @param installDir The base directory where components may reside in either a staged installer structure or a labeled top level directory structure.
     * @param unexpanded Indicates whether the results should include unexpanded components found under a label directory structure.
     * @param staged Indicates whether the results should include staged components from either a staged official installer or a previously installed GDR based home.
     *
     * @return A mapping of component references found within the given directory.
     *
     * @throws IOException If an I/O error occurred parsing the artifacts.
     * @throws GdrException If the search could not properly be performed.
     * @throws com.oracle.cie.common.dao.DataHandlerException If the data handler could not be created for the specified XML document.
     */
    public Set<Reference> findComponents(File installDir, boolean unexpanded, boolean staged)
        throws IOException, DataHandlerException, GdrException
    {
        Collection<String> globalExcludes = getGlobalExcludes();
        globalExcludes.add("\\..*");

        Set<Reference> componentRefs = new HashSet<Reference>();

        if (staged)
        {
            // installDir may itself be the stage directory. Otherwise the stage directory under it
            // is used, and getStageDir honours the stage override property.
            File stageDir = getStageDir().equals(installDir.getName()) ?
                installDir : getStageDir(installDir);
            File shipHomeCompDir = new File(stageDir, getShipHomePath());
            // Staged components must sit in a version directory. Label components may also sit
            // directly under their name directory.
            componentRefs.addAll(findComponents(shipHomeCompDir, true));
        }

        if (unexpanded)
        {
            File labelCompDir = new File(installDir, getPath());
            componentRefs.addAll(findComponents(labelCompDir, false));
        }

        return componentRefs;
    }

    /**
     * Finds all possible components based on component definition files found in the official standard structure
     * (compdir/<name>/<version>/compDef.xml).
     *
     * @param compsDir The directory where components may reside.
     * @param requireVersionDir If true, the top level directory of the component definition must be the component version.
     *
     * @return A mapping of component references found within the given directory.
     *
     * @throws IOException If an I/O error occurred parsing the artifacts.
     * @throws GdrException If the search could not properly be performed.
     * @throws com.oracle.cie.common.dao.DataHandlerException If the data handler could not be created for the specified XML document.
     */
    private Set<Reference> findComponents(File compsDir, boolean requireVersionDir)
        throws IOException, DataHandlerException, GdrException
    {
        // Names starting with a dot are skipped, in addition to the global excludes.
        final Collection<String> globalExcludes = getGlobalExcludes();
        globalExcludes.add("\\..*");

        if (_log.isLoggable(Level.FINEST))
        {
            _log.finest("Searching " + compsDir + " for components...");
        }

        Set<Reference> componentRefs = new HashSet<Reference>();

        if (compsDir.exists())
        {
            File[] compDirs = compsDir.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    return pathname.isDirectory() && !isGloballyExcluded(pathname, globalExcludes);
                }
            });

            if (compDirs.length > 0)
            {
                if (_log.isLoggable(Level.FINEST))
                {
                    _log.finest("Found " + compDirs.length + " directories under component directory " + compsDir);
                }

                for (File compDir : compDirs)
                {
                    if (_log.isLoggable(Level.FINEST))
                    {
                        _log.finest("Searching for component definitions under " + compDir);
                    }

                    // A directory named "extensions" is never treated as a version directory.
                    File[] verDirs = compDir.listFiles(new FileFilter()
                    {
                        @Override
                        public boolean accept(File pathname)
                        {
                            return pathname.isDirectory()
                                && !isGloballyExcluded(pathname, globalExcludes)
                                && !getExtensionsDir().equals(pathname.getName());
                        }

                    });

                    if (verDirs != null && verDirs.length > 0)
                    {
                        for (File verDir : verDirs)
                        {
                            File compXml = new File(verDir, getComponentDefFileName());
                            File extCompXml = new File(verDir, getExtensionsDir() + File.separator + getComponentDefFileName());
                            // A version directory counts when it holds compDef.xml or
                            // extensions/compDef.xml. The base definition is preferred.
                            if (!compXml.exists() && !extCompXml.exists())
                            {
                                if (_log.isLoggable(Level.FINEST))
                                {
                                    _log.finest("No component definition exists at " + compXml);
                                }
                                continue;
                            }
                            
                            File f = compXml.exists() ? compXml : extCompXml;

                            // Only the name and version are needed here, so the tree parser is
                            // used instead of the full wrapper.
                            Component component = getComponentUsingTreeParser(f);
                            component.setVersion(RepositoryReleaseVersionResolver.getInstance().replaceVersionToken(component.getVersion()));
                            // The directory names must equal the component name and the version
                            // after token replacement. Otherwise the whole search fails with
                            // GdrException.
                            validateComponent(compDir.getName(), verDir.getName(), component, f);
                            Reference ref = new ComponentReference(component.getName(), component.getVersion());
                            componentRefs.add(ref);
                            if (_log.isLoggable(Level.FINE))
                            {
                                _log.fine("Found component " + ref + " at " + compXml);
                            }
                        }
                    }
                    else
                    {
                        if (_log.isLoggable(Level.FINEST))
                        {
                            _log.finest("No component version directories found under " + compDir );
                        }
                    }

                    // if version directories were not required check
                    // for compDef.xml under the component directory
                    if (!requireVersionDir)
                    {
                        // When version directories are not required, a definition directly under
                        // the name directory is also accepted and only its name is checked. A
                        // reference already found in a version directory takes precedence.
                        File compXml = new File(compDir, getComponentDefFileName());
                        File extCompXml = new File(compDir, getExtensionsDir() + File.separator + getComponentDefFileName());
                        if (!compXml.exists() && !extCompXml.exists())
                        {
                            if (_log.isLoggable(Level.FINEST))
                            {
                                _log.finest("No component definition exists at " + compXml);
                            }
                        }
                        else
                        {
                            File f = compXml.exists() ? compXml : extCompXml;
                            
                            Component component = getComponentUsingTreeParser(f);
                            component.setVersion(RepositoryReleaseVersionResolver.getInstance().replaceVersionToken(component.getVersion()));
                            validateComponent(compDir.getName(), null, component, f);
                            Reference ref = new ComponentReference(component.getName(), component.getVersion());
                            if (!componentRefs.contains(ref))
                            {
                                componentRefs.add(ref);
                                if (_log.isLoggable(Level.FINE))
                                {
                                    _log.fine("Found component " + ref + " at " + compXml);
                                }
                            }
                            else if (_log.isLoggable(Level.WARNING))
                            {
                                _log.warning("Ignored duplicate component " + ref + " at " + compXml);
                            }
                        }
                    }
                }
            }
            else
            {
                if (_log.isLoggable(Level.FINEST))
                {
                    _log.finest("Found no component directories under " + compsDir);
                }
            }
        }
        else
        {
            if (_log.isLoggable(Level.FINEST))
            {
                _log.finest("The components directory " + compsDir + " did not exist.");
            }
        }

        return componentRefs;
    }

    /**
     * Obtains a component from the xml definition file provided using tree parser instead of JAXB, which is much
     * more efficient for simply getting the name and version of the component.
     *
     * @param compXml The component definition XML file to load.
     * @return The component definition.
     * @throws DataHandlerException If the XML could not be parsed.
     */
    public Component getComponentUsingTreeParser(File compXml)
        throws DataHandlerException
    {
        IDataHandler dataHandler = new TreeDataHandlerSpiImpl().create(NAMESPACE, COMPONENT_DEF, compXml);
        return new Component(dataHandler);
    }

    /**
     * Computes the size requirements for any installable components provided.
     *
     * @param home The home in question.
     *
     * @param selectedComps The components to be processed for size calculations.
     * @return The total number of bytes to be installed for the given components.
     *
     */
    public long getRequiredSpace(Home home,
        Set<Component> selectedComps)
    {
    	long size = 0;

    	if (selectedComps != null && !selectedComps.isEmpty() )
    	{

    		home.getInstalledComponents();

    		for (Component component : selectedComps)
    		{

    			component.getName();
    			component.getVersion();

    			// For replicable components, targets already installed according to the reference
    			// count are not counted. Non-replicable components always count all their targets.
    			if (component.isReplicable())
    			{
    				Collection<ComponentTarget> targets = component.getComponentTargets();
           			for (ComponentTarget target : targets)
        			{
        				//if not already installed, include size
        				if (!isComponentTargetInstalled(home, target))
        				{
        					size += target.getSize();
        				}
        			}
    			}

    			else //Non-replicable component
    			{

    				Collection<ComponentTarget> targets = component.getComponentTargets();
    				for (ComponentTarget target : targets)
    				{
    					size += target.getSize();
    				}
    			}
    		}
    	}
        return size;
    }

    /**
     * Checks if a component target has been installed already by checking the
     * reference counter if the reference count has a non-zero value.
     *
     * @param target component target
     * @param home - the destination oracle home
     *
     * @return true if the reference count is greater than 0.
     */
    public boolean isComponentTargetInstalled(Home home, ComponentTarget target) {

      	Component component = target.getComponent();
      	// Replicable targets are counted per reference qualifier; other targets use the
      	// component-wide count.
      	String qualifier = component.isReplicable() ? target.getReferenceQualifier() : null;

       	return ReferenceCounter.getReferenceCount(home.getHome(),
				ReferenceCounter.RefType.components, component.getName(), component.getVersion(),
				qualifier) > 0;
    }

    /**
     * Searches the given directory for a staged component meta data home.
     * Both component and gdr meta data home are assumed to exist under one structure by default.
     *
     * @param rootDir The directory where where artifacts are expected to reside in either the gdr meta data or component meta data home structure types (ie GDR Label or Shiphome).
     *                This directory is typically one level past the supported shiphome/label directory base.
     *                For example, if the structure uses an "nginstall/stage/labelSummary.txt" file and a Components directory,
     *                then an actual directory containing the nginstall folder in the very same structure should be provided, NOT the nginstall directory itself.
     *
     * @return The META-DATA directory root which represents the given structure.
     *
     * @throws FileNotFoundException If the META-DATA home could not be determined from the file system structure.
     * @throws GdrException if the label top level directory could not be resolved.
     */
    public MetaDataHome findMetaDataHome(File rootDir) throws GdrException, FileNotFoundException
    {
        return findMetaDataHome(rootDir, true);
    }

    /**
     * Searches the given directory for a staged component meta data home.
     * Both component and gdr meta data home are assumed to exist under one structure by default.
     *
     * @param rootDir The directory where where artifacts are expected to reside in either the gdr meta data or component meta data home structure types (ie GDR Label or Shiphome).
     *                This directory is typically one level past the supported shiphome/label directory base.
     *                For example, if the structure uses an "nginstall/stage/labelSummary.txt" file and a Components directory,
     *                then an actual directory containing the nginstall folder in the very same structure should be provided, NOT the nginstall directory itself.
     * @param gdrLabelRequired Indicates whether the GDR label directory is required.  If undetermined and this is set to false,
     *                         then the component meta data home will be used instead.
     *
     * @return The META-DATA directory root which represents the given structure.
     *
     * @throws FileNotFoundException If the META-DATA home could not be determined from the file system structure.
     * @throws GdrException if the label top level directory could not be resolved.
     */
    public MetaDataHome findMetaDataHome(File rootDir, boolean gdrLabelRequired) throws GdrException, FileNotFoundException
    {
        if (rootDir == null)
        {
            GdrException ex = new GdrException("The rootDir directory was null.");
            _log.throwing(ComponentHelper.class.getName(),
                "findMetaDataHome", ex);
            throw ex;
        }

        if (!rootDir.exists())
        {
            GdrException ex = new GdrException("The rootDir directory did not exist: " + rootDir);
            _log.throwing(ComponentHelper.class.getName(),
                "findMetaDataHome", ex);
            throw ex;
        }

        boolean shiphome = true;

        // For network installs, both homes sit two levels above rootDir. rootDir "/a/b/c" gives
        // "/a/gdr/dev" and "/a/carbs", and the shiphome flag is false.
        if (Boolean.valueOf(DefaultOraparamIni.getOraparamProfileString("NETWORK_INSTALL", "false")))
        {
            File gdrMetaDataHome = new File(rootDir.getParentFile().getParentFile(), "gdr/dev");
            File componentMetaDataHome = new File(rootDir.getParentFile().getParentFile(), "carbs");
            return new MetaDataHome(gdrMetaDataHome, componentMetaDataHome, componentMetaDataHome, false);
        }

        // First assume the rootDir is the shiphome or label structure root, ie root of nginstall etc.
        File componentMetaDataHome = getStageDir(new File(rootDir, "Disk1"));
        File gdrMetaDataHome;

        // A stage directory under rootDir/Disk1 marks a shiphome, and both homes then point to it.
        // With the stage override property set, the override directory is checked instead.
        if (componentMetaDataHome.exists())
        {
            gdrMetaDataHome = componentMetaDataHome;
            _log.finer("Located component meta-data home at " + componentMetaDataHome
                + ", assumed shiphome structure and set gdr meta-data home to the same location.");
        }
        else
        {
            shiphome = false;
            File installDir = getInstallDir(rootDir);
            // An install directory under rootDir marks a label layout. The component home is its
            // parent when a stage directory exists beneath it, and rootDir otherwise.
            if (installDir.exists())
            {
                File stageDir = getStageDir(installDir);

                if (!stageDir.exists())
                {
                    _log.finer("The current root directory contains the " + installDir.getName()
                        + " directory, but no " + stageDir.getName() + " directory.  Setting component meta-data home to root dir " + rootDir);
                    componentMetaDataHome = rootDir;
                }
                else
                {
                    componentMetaDataHome = installDir.getParentFile();
                }

                try
                {
                    // The GDR label top level is searched from rootDir's parent. Failing to find
                    // it is an error only when gdrLabelRequired; otherwise the component home is
                    // reused.
                    gdrMetaDataHome = TopLevelDirectoryService.getGdrLabelTopLevelDirectory(rootDir.getParentFile());
                }
                catch (FileNotFoundException e)
                {
                    if (gdrLabelRequired)
                    {
                        throw e;
                    }
                    gdrMetaDataHome = componentMetaDataHome;
                    _log.finest("Failed to locate gdr meta-data home due to \"" + e.getMessage() +"\", set gdr meta-data home to " + gdrMetaDataHome);
                }
                _log.finer("Located component meta-data home at " + componentMetaDataHome
                    + ", assumed label structure and set gdr meta-data home to " + gdrMetaDataHome);
            }
            else
            {
                // last ditch effort is just to set both to the rootDir, which means
                // Components, nginstall, stage is directly under the component and gdr meta-data home
                componentMetaDataHome = rootDir;
                gdrMetaDataHome = rootDir;
                String path = rootDir.getPath().replace("\\", "/");
                if (path.endsWith("/"))
                {
                    path = path.substring(0, path.length() - 1);
                }

                // As a last resort both homes are rootDir. It counts as a shiphome when its path
                // ends in "Disk1/stage" or it contains install.jar.
                shiphome = path.endsWith("Disk1/stage") || new File(rootDir, "install.jar").exists();

                _log.finer("Unable to determine component or gdr meta-data home, setting both to root dir " + rootDir);
            }
        }

        return new MetaDataHome(gdrMetaDataHome, componentMetaDataHome, shiphome);
    }

    /**
     * Gets the default excludes applied to all source files.
     *
     * @return The default excludes applied to all source files.
     */
    public Collection<String> getGlobalExcludes()
    {
        // The property holds comma-separated regular expressions, and an empty value disables
        // global excludes. A new mutable list is returned each time, so callers may add to it.
        String globalExcludes = System.getProperty(DEFAULT_FILE_EXCLUDES_PROPERTY, DEFAULT_FILE_EXCLUDES);
        return globalExcludes != null && globalExcludes.length() > 0 ?
            new ArrayList<String>(Arrays.asList(globalExcludes.split(","))) : new ArrayList<String>();
    }

    /**
     * Determines whether the given file is globally excluded based on the globally excluded patterns.
     *
     * @param file The file to be checked.
     *
     * @return true if the file is globally excluded, otherwise false.
     */
    public boolean isGloballyExcluded(File file)
    {
        return isGloballyExcluded(file, getGlobalExcludes());
    }

    /**
     * Determines whether the given file is globally excluded based on the globally excluded patterns.
     *
     * @param file The file to be checked.
     * @param globalExcludes The name patterns of excluded files.
     *
     * @return true if the file is globally excluded, otherwise false.
     */
    public boolean isGloballyExcluded(File file, Collection<String> globalExcludes)
    {
        if (globalExcludes != null && !globalExcludes.isEmpty())
        {
            for (String exclude : globalExcludes)
            {
                // A pattern must match the whole file name, not the path. With the default,
                // ".ade_path" is excluded but "x.ade_path" is not.
                if (file.getName().matches(exclude))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Gets a default global exclusion file filter to be used in file copies.
     * This will exclude all files and directories matching the global excludes.
     *
     * @return A default global exclusion file filter to be used in file copies.
     */
    public FileFilter getGlobalExcludeFileFilter()
    {
        return new FileFilter()
        {
            /** {@inheritDoc} */
            public boolean accept(File pathname)
            {
                return !isGloballyExcluded(pathname);
            }
        };
    }

    /**
     * Gets a component definition wrapper of the component referenced by the given reference based on the artifacts
     * available at the specified top level directory and under the specified mode of operation.
     *
     * @param metaDataHome The meta-data home where the component definitions and files may reside.
     * @param ref The component reference defining the component definition to be loaded.
     * @param mode The mode of operation.
     *
     * @return The component definition wrapper or null if the component could not be found.
     *
     * @throws GdrException If the component definition was found, but could not be loaded.
     * @throws IOException If the component definition could not be found.
     * @throws com.oracle.cie.common.dao.DataHandlerException If the data handler could not be created for the specified XML document.
     */
    public Component getComponent(MetaDataHome metaDataHome,
        ComponentReference ref, Mode mode)
        throws GdrException, IOException, DataHandlerException
    {
        return getComponent(metaDataHome, null, ref, null, mode);
    }

    /**
     * Gets a component definition wrapper of the component referenced by the given reference based on the artifacts
     * available at the specified top level directory and under the specified mode of operation.
     *
     * @param metaDataHome The meta-data home where the component definitions and files may reside.
     * @param ref The component reference defining the component definition to be loaded.
     * @param cinfo The installer component info.
     * @param mode The mode of operation.
     *
     * @return The component definition wrapper or null if the component could not be found.
     *
     * @throws GdrException If the component definition was found, but could not be loaded.
     * @throws IOException If the component definition could not be found.
     * @throws com.oracle.cie.common.dao.DataHandlerException If the data handler could not be created for the specified XML document.
     */
    public Component getComponent(MetaDataHome metaDataHome,
        ComponentReference ref, InstallerComponentInfo cinfo, Mode mode)
        throws GdrException, IOException, DataHandlerException
    {
        return getComponent(metaDataHome, null, ref, cinfo, mode);
    }

    /**
     * Gets a component definition wrapper of the component referenced by the given reference based on the artifacts
     * available at the specified top level directory and under the specified mode of operation.
     *
     * @param metaDataHome The meta-data home where the component definitions and files may reside.
     * @param labelMap The label map from an external ORACLE_HOME if it exists. If the given mode is an Install mode (create, update, deinstall),
     *                 then any files located under the given top level directory must have a base location, and this label map is used
     *                 to locate its base location and the base component as well.
     * @param ref The component reference defining the component definition to be loaded.
     * @param cinfo The installer component info.
     * @param mode The mode of operation.
     *
     * @return The component definition wrapper or null if the component could not be found.
     *
     * @throws GdrException If the component definition was found, but could not be loaded.
     * @throws IOException If the component definition could not be found.
     * @throws com.oracle.cie.common.dao.DataHandlerException If the data handler could not be created for the specified XML document.
     */
    public Component getComponent(MetaDataHome metaDataHome,
        LabelMap labelMap, ComponentReference ref, InstallerComponentInfo cinfo, Mode mode)
        throws GdrException, IOException, DataHandlerException
    {
        if (metaDataHome == null)
        {
            GdrException ex = new GdrException(
                "The meta-date home provided was null.");
            _log.throwing(ComponentHelper.class.getName(),
                "getComponent", ex);
            throw ex;
        }

        if (ref == null)
        {
            GdrException ex = new GdrException(
                "The component reference provided was null.");
            _log.throwing(ComponentHelper.class.getName(),
                "getComponent", ex);
            throw ex;
        }

        if (mode == null)
        {
            GdrException ex = new GdrException(
                "The mode provided was null.");
            _log.throwing(ComponentHelper.class.getName(),
                "getComponent", ex);
            throw ex;
        }

        Component component = null;

        // An archive home is read directly. No base lookup, extension merging or file-map target
        // validation takes place.
        if (metaDataHome.isArchive())
        {
            component = getComponentArchiveFromArchive(
                    metaDataHome.getComponentMetaDataHome(), ref);
            if (component == null)
            {
                FileNotFoundException ex = new FileNotFoundException("Unable to locate component definition for \"" + ref
                    + "\" in archive " + metaDataHome.getComponentMetaDataHome());
                _log.throwing(ComponentHelper.class.getName(), "getComponent", ex);
                throw ex;
            }

            return component;
        }

        boolean baseRequired = false;

        File baseInstallDir = null;
        File baseStageDir = null;

        // A label map redirects the lookup to base top-level directories only in install and
        // shiphome packaging modes, and only when the home is not a shiphome.
        if (labelMap != null && (mode.isInstallMode() || mode.isShiphomePackagingMode())
            && !metaDataHome.isShiphome())
        {
            Collection<File> baseTopLevelDirs = LabelMapHelper.getInstance(getClassLoader()).getBaseTopLevelDir(
                metaDataHome.getSrchome(), labelMap, ref);
            if (baseTopLevelDirs != null)
            {
                if (_log.isLoggable(Level.FINE))
                {
                    _log.fine("Base top level directories are " + baseTopLevelDirs);
                }

                for (File baseTopLevelDir : baseTopLevelDirs)
                {
                    baseInstallDir = getInstallDir(baseTopLevelDir);
                    baseStageDir = getStageDir(baseInstallDir);

                    // The first base directory that holds either a staged or a label definition is
                    // used. If none does, the last one examined remains selected.
                    if (getComponentArchiveDefinitionLocation(baseStageDir, ref).exists()
                        || getComponentDefinitionLabelLocation(baseInstallDir, ref).exists())
                    {
                        break;
                    }
                }
            }
            else
            {
                if (_log.isLoggable(Level.FINE))
                {
                    _log.fine(
                        "No base top level directory could not be located in the label map for component: " + ref);
                }
            }
            // Once a base directory has come from the label map, failing to load the component is
            // an error rather than a reason to fall back.
            baseRequired = baseInstallDir != null;
        }

        if (baseInstallDir == null)
        {
            baseInstallDir = metaDataHome.getInstallDir();
            if (_log.isLoggable(Level.FINEST))
            {
                _log.finest("No base install directory found, defaulting to " + baseInstallDir);
            }
        }

        if (baseStageDir == null)
        {
            baseStageDir = metaDataHome.getStageDir();
        }

        if (_log.isLoggable(Level.FINE))
        {
            _log.fine("Base install directory is " + baseInstallDir);
            _log.fine("Base stage directory is " + baseStageDir);
        }

        // Get the base component
        try
        {
            if (mode.isShiphomePackagingMode() || mode.isInstallMode() || mode.isDeInstallMode())
            {
                // Deinstall mode and shiphome homes use the shiphome archive layout. Other homes
                // use the staged label, which returns null when the definition is absent.
                if (mode.isDeInstallMode() || metaDataHome.isShiphome())
                {
                    component = getComponentArchiveFromShipHome(
                        metaDataHome.getComponentMetaDataHome(), ref, cinfo);
                }
                else
                {
                    component = getComponentArchiveFromLabel(baseStageDir, ref);
                }
            }

            // Component packaging falls back to the unexpanded label definition. Shiphome
            // packaging does so only when SHIPHOME_LOAD_UNEXPANDED_PROPERTY is set.
            if (component == null && (mode.isComponentPackagingMode()
                    || (mode.isShiphomePackagingMode()
                        && Boolean.getBoolean(SHIPHOME_LOAD_UNEXPANDED_PROPERTY))))
            {
                try
                {
                    component = getComponentFromLabel(baseInstallDir, ref);
                }
                catch (FileNotFoundException fne)
                {
                    if (_log.isLoggable(Level.FINEST))
                    {
                        _log.log(Level.FINEST, "Unable to locate base component definition for \""
                            + ref + "\" under directory: "  + baseInstallDir);
                    }
                }

                // In component packaging the home may already be a staged home, so the staged
                // location is tried last.
                if (component == null && mode.isComponentPackagingMode())
                {
                    // If the ORACLE_HOME provided is actually already a shiphome root or staged ORACLE_HOME then try that
                    component = getComponentArchiveFromLabel(baseStageDir, ref);
                }
            }

            if (component != null)
            {
                if (_log.isLoggable(Level.FINE))
                {
                    _log.fine("Located component definition for \"" + ref + "\" at " + component.getCompDefLocation());
                }
            }
        }
        catch (FileNotFoundException fne)
        {
            // Ignored here; a missing component is reported below.
            if (_log.isLoggable(Level.FINEST))
            {
                _log.log(Level.FINEST, "Unable to locate base component definition for \""
                    + ref + "\" under directory: "  + baseInstallDir);
            }
        }

        if (baseRequired && component == null)
        {
            FileNotFoundException ex = new FileNotFoundException(
                "Unable to locate base component definition for \"" + ref
                + "\" under the directory " + baseInstallDir);
            _log.throwing(ComponentHelper.class.getName(), "getComponent", ex);
            throw ex;
        }

        Collection<File> extInstallDirs = new ArrayList<File>();

        // Extensions are only gathered for packaging and install modes, and never for a shiphome.
        if ((mode.isPackagingMode() || mode.isInstallMode()) && !metaDataHome.isShiphome())
        {
            ArrayList<Component> extensions = new ArrayList<Component>();

            if (mode.isComponentPackagingMode())
            {
                Component extension = getComponentExtensionsFromLabel(baseInstallDir, ref);
                if (extension != null)
                {
                    extensions.add(extension);
                }
            }
            else if (mode.isShiphomePackagingMode() || mode.isInstallMode())
            {
                // Install and shiphome packaging read extensions from the staged archives of the
                // extension top-level directories in the label map. Without a label map, none are
                // found.
                if (labelMap != null)
                {
                    // find extension directories
                    Collection<File> extTopLevelDirs = LabelMapHelper.getInstance(getClassLoader()).getExtensionTopLevelDirs(
                        metaDataHome.getSrchome(), labelMap, ref);

                    for (File extTopLevelDir : extTopLevelDirs)
                    {
                        extInstallDirs.add(getInstallDir(extTopLevelDir));
                    }
                }

                if (!extInstallDirs.isEmpty())
                {
                    for (File extInstallDir : extInstallDirs)
                    {
                        Component extension = getComponentArchiveFromLabel(getStageDir(extInstallDir), ref);
                        if (extension != null)
                        {
                            extension.setExtension(true);
                            extensions.add(extension);
                        }
                    }
                }
            }

            if (!extensions.isEmpty()) {
                // Ensure every extension file-map defines at least one platform or locale.
                for (Component extComp : extensions)
                {
                    List<FileMap> filemaps = extComp.getFileMaps();
                    if (filemaps != null && !filemaps.isEmpty())
                    {
                        for (FileMap filemap : filemaps)
                        {
                            Set<String> platforms = filemap.getPlatforms();
                            Set<String> locales = filemap.getLocales();

                            // Every extension file map must name at least one platform or locale.
                            if (((locales == null || locales.isEmpty())
                                && (platforms == null || platforms.isEmpty())))
                            {
                                GdrException ex = new GdrException("Component extensions may not contain generic file-maps," +
                                    " all file-maps must have at least one platform and/or locale defined: " + extComp);
                                _log.throwing(FeatureSetHelper.class.getName(),
                                    "getComponent", ex);
                                throw ex;
                            }
                        }
                    }
                }

                if (component == null)
                {
                    // get from label failed, use first extension as base
                    component = extensions.remove(0);
                }

                if (!extensions.isEmpty())
                {
                    for (Component extComp : extensions)
                    {
                        // Every remaining extension must have exactly the base component's name
                        // and version.
                        if (!extComp.getName().equals(component.getName())
                            || !extComp.getVersion().equals(component.getVersion()))
                        {
                            GdrException ex = new GdrException(
                                "Component extension's name and version did not match. Expected: "
                                    + component.getName() + " " + component.getVersion()
                                    + " Found: " + extComp.getName() + " " + extComp.getVersion());
                            _log.throwing(FeatureSetHelper.class.getName(),
                                "getComponent", ex);
                            throw ex;
                        }
                    }

                    // merge out any file-maps defined in extensions from the base component definition when performing
                    // component packaging, as these would be added to the build list from the extensions anyways and
                    // would create a conflict on duplicates.
                    if (mode.isComponentPackagingMode() && component.isComponentArchive())
                    {
                        List<FileMap> baseFileMaps = component.getFileMaps();
                        boolean modified = false;
                        for (Component extComp : extensions)
                        {
                            List<FileMap> extFileMaps = extComp.getFileMaps();
                            if (extFileMaps != null && !extFileMaps.isEmpty())
                            {

                                for (FileMap extFileMap : extFileMaps)
                                {
                                    Set<String> extPlatforms = extFileMap.getPlatforms();
                                    Set<String> extLocales = extFileMap.getLocales();

                                    String extSymbol = extFileMap.getSymbol();

                                    // A base file map is dropped when it has the extension's
                                    // symbol and either covers all of the extension's platforms
                                    // (if any are listed) or all of its locales (if any are
                                    // listed).
                                    Iterator<FileMap> it = baseFileMaps.iterator();
                                    while (it.hasNext())
                                    {
                                        FileMap baseFileMap = it.next();
                                        if (extSymbol.equals(baseFileMap.getSymbol())
                                            && (!extPlatforms.isEmpty() && baseFileMap.getPlatforms().containsAll(extPlatforms)
                                                || (!extLocales.isEmpty() && baseFileMap.getLocales().containsAll(extLocales))))
                                        {
                                            it.remove();
                                            modified = true;
                                        }
                                    }
                                }
                            }
                        }

                        if (modified)
                        {
                            component.setFileMaps(baseFileMaps);
                        }
                    }
                }
                // An extension promoted to base was removed from this list, so it is not attached
                // to itself.
                component.setComponentExtensions(extensions);
            }
        }

        if (component == null)
        {
            if (extInstallDirs.isEmpty())
            {
                // The error lists the label paths searched. When there are no extension dirs, this
                // is the base install dir alone.
                extInstallDirs.add(baseInstallDir);
            }

            Collection<String> compDirs = new ArrayList<String>();
            for (File installDir : extInstallDirs)
            {
                compDirs.add(installDir + File.separator + getComponentLabelDir() + File.separator
                    + getFormattedName(ref.getName()) + File.separator + "...");
            }

            FileNotFoundException ex = new FileNotFoundException(
                "Unable to locate a component definition (" + getComponentDefFileName()
                    + ") for \"" + ref + "\" under the following area(s) "
                    + compDirs);
            _log.throwing(ComponentHelper.class.getName(), "getComponent", ex);
            throw ex;
        }

        // Packaging also checks that every platform and locale in the component and its extensions
        // is supported.
        if (mode.isPackagingMode())
        {
            validateComponentFileMapTargets(component);
        }

        return component;
    }

    /**
     * Validates the target attributes of the file maps in the component including extensions.
     *
     * @param component The component to validate.
     *
     * @throws GdrException If one of the platforms or locales in the file maps are invalid
     */
    public void validateComponentFileMapTargets(Component component) throws GdrException
    {
        if (component != null)
        {
            List<Component> components = new ArrayList<Component>();
            components.add(component);
            if (component.hasComponentExtensions())
            {
                components.addAll(component.getComponentExtensions());
            }

            for (Component c : components)
            {
                List<FileMap> fileMaps = c.getFileMaps();
                if (fileMaps != null && !fileMaps.isEmpty())
                {
                    for (FileMap fileMap : fileMaps)
                    {
                        try
                        {
                            // Called for the validation it performs. The returned platforms are
                            // not used here.
                            fileMap.getPlatforms(true, true);
                        }
                        catch (GdrException e)
                        {
                            GdrException ex = new GdrException("Encountered unsupported platform value in component " + c, e);
                            _log.throwing(ComponentInfoHelper.class.getName(), "validateComponentFileMapTargets", ex);
                            throw ex;
                        }

                        Set<String> locales = fileMap.getLocales();
                        if (locales != null && !locales.isEmpty())
                        {
                            for (String l : locales)
                            {
                                if (!LocaleInfoHelper.getInstance().isSupportedLocale(l))
                                {
                                    GdrException ex = new GdrException("Encountered unsupported locale value " + l + " in component " + c);
                                    _log.throwing(ComponentInfoHelper.class.getName(), "validateComponentFileMapTargets", ex);
                                    throw ex;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Performs string substitutions within the target component installation files using the stringsubs template located at
     * <code>component-location</code>/stringsubs/<code>template-filename</code>.
     * Variable substitutions will be done against the entries found within the namespace of the exported symbol map for the file.
     * If the variables in the entries represent an external component symbol, then those entries will be resolved to their locations
     * carrbs then to allow the template substitution to work within each component target location.
     * Note: any variables not defined in the current shiphome structure will still cause errors
     *
     * @param component The component being processed.
     * @param variableResolver The variable resolver to be used to substitute properties from if the given map is not null,
     *                                 otherwise the variable service should have all values used filled in.
     *
     * @throws GdrException If the string substitutions failed.
     */
    public void stringsub(Component component, VariableResolverService variableResolver) throws GdrException
    {
        stringsub(component, variableResolver, null, null);
    }

    /**
     * Performs string substitutions within the target component installation files using the stringsubs template located at
     * <code>component-location</code>/stringsubs/<code>template-filename</code>.
     * Variable substitutions will be done against the entries found within the namespace of the exported symbol map for the file.
     * If the variables in the entries represent an external component symbol, then those entries will be resolved to their locations
     * carrbs then to allow the template substitution to work within each component target location.
     * Note: any variables not defined in the current shiphome structure will still cause errors
     *
     * @param component The component being processed.
     * @param variableResolver The variable resolver to be used to substitute properties from if the given map is not null,
     *                                 otherwise the variable service should have all values used filled in.
     * @param backupLocation The location where backups of modified files should be stored if any,
     *                                 otherwise null if it should be stored with the modified file.
     * @param backupPrefix The prefix to be added to file names when saving them in the backup location if it is not null.
     *
     * @return The map of original file locations mapping to the new backup file locations.
     * @throws GdrException If the string substitutions failed.
     */
    public Map<String, String> stringsub(Component component,
        VariableResolverService variableResolver, File backupLocation, String backupPrefix) throws GdrException
    {
        Map<String, String> backupFiles = null;
        if (component != null)
        {
            // When the system property ComponentHelper.disable.stringsubs is true, the method
            // returns null without touching any file.
            if (Boolean.getBoolean("ComponentHelper.disable.stringsubs"))
            {
                _log.finer("Skipping string subs of component " + component
                    + " due to \"ComponentHelper.disable.stringsubs\" system property being set.");
                return backupFiles;
            }

            if (variableResolver == null)
            {
                variableResolver = VariableResolverService.getVariableResolverService();
            }

            Stringsubs stringsubs = component.getStringsubs();
            if (stringsubs != null)
            {
                try
                {
                    List<StringsubsGroup> groups = stringsubs.getGroups();
                    if (groups != null && !groups.isEmpty())
                    {
                        List<StringsubsGroupRef> groupRefs = new ArrayList<StringsubsGroupRef>();
                        // One stringsubs component is built that references every group by id, so
                        // all groups are applied.
                        for (StringsubsGroup group : groups)
                        {
                            groupRefs.add(new StringsubsGroupRef(group.getId()));
                        }

                        StringsubsComponent subsComp = new StringsubsComponent(component.toString());
                        subsComp.setGroupRefs(groupRefs);

                        List<StringsubsComponent> subsComps = new ArrayList<StringsubsComponent>();
                        subsComps.add(subsComp);

                        StringsubsDefinition subsDef = new StringsubsDefinition(component.getName(), component.getVersion());
                        subsDef.setComponents(subsComps);
                        subsDef.setGroups(groups);
                        subsDef.setChangePairs(stringsubs.getChangePairs());

                        StringsubsEngine engine = new StringsubsEngine((
                            com.oracle.cie.common.xml.stringsubs.StringsubsDefinition) subsDef.getDataHandler().getObject());
                        engine.setFileBackups(backupLocation, backupPrefix);
                        // Variable values come from the component's namespace in the resolver.
                        engine.execute(variableResolver.getObjectStore(component.getNamespace()));
                        backupFiles = engine.getBackupFiles();
                    }
                }
                catch (StringsubsEngine.StringsubsEngineException e)
                {
                    throw new GdrException(e);
                }
            }
        }

        // backupFiles is null when disabled, when there are no stringsubs, or when there are no
        // groups.
        if (backupFiles == null || backupFiles.size() == 0)
        {
            _log.fine("The templates map is null or empty.");
        }

        return backupFiles;
    }

    /**
     * Gets the standard component based variables used.
     *
     * @param component The component to have its target directories for substitution returned.
     * @param varService The object store where variables should be detected from (with no namespace).
     *
     * @return the standard component based variables used.
     */
    public Map<String, String> getComponentVariables(Component component, VariableResolverService varService)
    {
        Map<String, String> variables = getComponentSymbolVariables(component, varService);

        if (component != null)
        {
            String componentVersion = component.getVersion();
            // releaseVersion is the shortened form, so "12.2.1.4.0-x" becomes "12.2.1".
            variables.put("component.version", componentVersion);
            variables.put("component.releaseVersion", getShortenedVersion(componentVersion));
            variables.put("component.name", component.getName());
        }

        return variables;
    }

    /**
     * Gets the standard component symbols used as the locations of every component target within it.
     *
     * @param component The component to have its target directories for substitution returned.
     * @param varService The object store where variables should be detected from (with no namespace).
     *
     * @return the standard symbol variables used to provide the locations of every component target within the component.
     */
    public Map<String, String> getComponentSymbolVariables(Component component, VariableResolverService varService)
    {
        Map<String, String> variables = new HashMap<String, String>();
        if (component != null)
        {
            Collection<ComponentTarget> targets = component.getComponentTargets();
            if (targets != null && !targets.isEmpty())
            {
                for (ComponentTarget target : targets)
                {
                    // Targets with a blank location add no variables.
                    String location = target.getLocation();
                    if (!StringUtil.isNullOrEmpty(location, true))
                    {
                        String symbol = target.getSymbol();
                        variables.put(symbol, location);

                        String oh = varService.get("ORACLE_HOME");
                        if (oh == null)
                        {
                            oh = "";
                        }

                        // ORACLE_HOME "/u01/oh" with location "lib" gives "/u01/oh" +
                        // File.separator + "lib". A trailing slash on ORACLE_HOME means no
                        // separator is added. An unset ORACLE_HOME gives a value starting with the
                        // separator.
                        if (!oh.replace("\\", "/").endsWith("/"))
                        {
                            location = File.separator + location;
                        }
                        variables.put(symbol + ".path", oh + location);
                    }
                }
            }
        }

        return variables;
    }

    /**
     * Gets the component for the specified name and version contained in the list.
     *
     * @param components The components to be searched for the given component reference.
     * @param compRef The component reference to be matched against name and version of the components in the collection.
     *
     * @return The first component with a name and version matching the given component reference or null if not found.
     */
    public Component getComponent(Collection<Component> components, Reference compRef)
    {
        if (compRef != null)
        {
            return getComponent(components, compRef.getName(), compRef.getVersion());
        }

        return null;
    }

    /**
     * Gets the component for the specified name and version contained in the list.
     *
     * @param components The components to be searched for the given component.
     * @param compName The component name to be matched.
     * @param compVer The component version to be matched.
     *
     * @return The first component with a name and version matching the given component name and version or null if not found.
     */
    public Component getComponent(Collection<Component> components, String compName, String compVer)
    {
        Component comp = null;

        if (components != null)
        {
            for (Component c : components)
            {
                // Returns the first component whose name and version both match exactly.
                if (c.getName().equals(compName) && c.getVersion().equals(compVer))
                {
                    comp = c;
                    break;
                }
            }
        }

        return comp;
    }

    /**
     * Gets all components sorted by the disk number in ascending disk order.
     *
     * @param components The components to be sorted.
     *
     * @return the components sorted by ascending disk number, or the same collection if empty.
     */
    public Collection<Component> getSortedByDiskOrder(Collection<Component> components)
    {
        if (components != null && !components.isEmpty())
        {
            // Build the map of disk number -> components
            Map<Integer, List<Component>> map = new HashMap<Integer, List<Component>>();
            for (Component component : components)
            {
                int disk = component.getDisk();
                // Disk numbers below 1 are treated as disk 1.
                if (disk < 1)
                {
                    disk = 1;
                }

                List<Component> comps = map.get(disk);
                if (comps == null)
                {
                    comps = new ArrayList<Component>();
                    map.put(disk, comps);
                }

                comps.add(component);
            }

            // Build the ordered components and add them
            Set<Component> ordered = new LinkedHashSet<Component>();
            // Use a sorted set so we know that the numbers go in numerical order
            TreeSet<Integer> sortedSet = new TreeSet<Integer>(map.keySet());
            // Within one disk, components keep their input order. Components that are equal appear
            // only once.
            for (Integer i : sortedSet)
            {
                // Add the components in the same order
                ordered.addAll(map.get(i));
            }

            return ordered;
        }

        return components;
    }

    /**
     * Gets the set of bootstrap component targets for the components provided.
     *
     * @param components The components to have their bootstrap component targets returned.
     * @return The collection of component targets for the given components that are tagged as bootstrap, or contain
     *         file targets which are bootstrap.
     * @throws GdrException If there the component definitions could not be parsed.
     */
    public Collection<ComponentTarget> getBootstrapComponentTargets(Set<Component> components) throws GdrException
    {
        Collection<ComponentTarget> bootstrapTargets = new ArrayList<ComponentTarget>();

        if (components != null && !components.isEmpty())
        {
            for (Component component : components)
            {
                Collection<ComponentTarget> targets = component.getComponentTargets();
                if (targets != null && !targets.isEmpty())
                {
                    for (ComponentTarget target : targets)
                    {
                        if (target.isBootstrap() || target.hasBootstrapFileTargets())
                        {
                            bootstrapTargets.add(target);
                        }
                    }
                }
            }
        }

        return bootstrapTargets;
    }

    /**
     * Gets the set of components whose targets are tagged as bootstrap for different platforms or as a component level
     * item which is reported into the boot strap entries.
     *
     * @param components The components to be searched for bootstrap components.
     * @return The set of bootstrap components among the given components.
     * @throws GdrException If the bootstrap component targets could not be gathered.
     */
    public Set<Component> getBootstrapComponents(Set<Component> components) throws GdrException
    {
        // Each component appears once, in the order its first bootstrap target was found.
        Set<Component> bootstrapComponents = new LinkedHashSet<Component>();
        Collection<ComponentTarget> targets = getBootstrapComponentTargets(components);

        if (targets != null && !targets.isEmpty())
        {
            for (ComponentTarget target : targets)
            {
                bootstrapComponents.add(target.getComponent());
            }
        }

        return bootstrapComponents;
    }

    /**
     * Configures the launcher bootstrap JAR files based on the bootstrap component targets and file targets for each
     * platform.  This information is then put into the launcher.properties file in the specified directory.
     *
     * @param dir The root directory where the launcher.properties file should exist if any.
     * @param components The components to be searched for bootstrap object store targets.
     * @param directoryMap The component targets to directory map so that the installed location of every component target can be resolved..
     *
     * @throws IOException If the launcher properties file could not be read or written.
     * @throws GdrException If the bootstrap component targets could not be gathered.
     */
    public void createLauncherProperties(File dir, Set<Component> components, DirectoryMap directoryMap)
        throws IOException, GdrException
    {
        // Nothing is written unless dir, components and directoryMap are all given and at least
        // one bootstrap target exists.
        if (dir != null && components != null && !components.isEmpty() && directoryMap != null)
        {
            Collection<ComponentTarget> bootstrapTargets = getBootstrapComponentTargets(components);
            if (!bootstrapTargets.isEmpty())
            {
                Map<String, String> platformMap = new HashMap<String, String>();

                for (ComponentTarget target : bootstrapTargets)
                {
                    // This is the target's data file inside the stage, for example
                    // "stage/Components/<name>/<version>/DataFiles/<source>", using the raw
                    // component name.
                    String boostrapJarPath = getStageDir() + "/"
                    	+ getShipHomePath() + "/"
                    	+ target.getComponent().getName() + "/"
                    	+ target.getComponent().getVersion()
                    	+ "/" + getDataFilesDir() + "/" + target.getSource();

                    // If we are looking at the entire JAR for this component target,
                    // then put in the path to the JAR.
                    // If we have specific file targets, then iterate them and add
                    // properties entries for each.
                    List<String> entries = new ArrayList<String>();

                    // A target marked bootstrap contributes its whole JAR. Otherwise each
                    // bootstrap file target adds "<jar>!/<dest>".
                    if (target.isBootstrap()) {
                        entries.add(boostrapJarPath);
                    } else if (target.hasBootstrapFileTargets()) {
                        for (FileTarget fileTarget : target.getBootstrapFileTargets()) {
                            entries.add(boostrapJarPath + "!/" + fileTarget.getDest());
                        }
                    }

                    String location = target.getLocation();
                    if (location == null)
                    {
                        GdrException ex = new GdrException(
                            "The location was not set for the component target: " + target);
                        _log.throwing(this.getClass().getName(),
                            "createLauncherProperties", ex);
                        throw ex;
                    }
                    // A blank location means the home root and is written as ".".
                    if (location.trim().isEmpty())
                    {
                        location = ".";
                    }

                    String boostrapEntry = null;

                    for (String entry : entries)
                    {
                        if (boostrapEntry == null)
                        {
                            boostrapEntry = entry;
                        }
                        else
                        {
                            boostrapEntry += ("," + entry);
                        }

                        // Each entry carries its location, for example
                        // "stage/Components/foo/1.0/DataFiles/a.jar:lib".
                        boostrapEntry += (":" + location);
                    }

                    Set<String> platforms = target.getPlatforms();
                    if (platforms == null)
                    {
                        platforms = new HashSet<String>();
                    }
                    // Targets without platforms go under ALL_PLATFORMS, which is written to the
                    // plain oracle.launcher.bootstrap key. Other platforms get the key suffixed
                    // with ".<platform>".
                    if (platforms.isEmpty())
                    {
                        platforms.add("ALL_PLATFORMS");
                    }

                    for (String platform : platforms)
                    {
                        String bootstrapEntries = platformMap.get(platform);
                        // Entries from several targets for the same platform are joined with ",".
                        if (bootstrapEntries != null)
                        {
                            bootstrapEntries += ",";
                        }
                        else
                        {
                            bootstrapEntries = "";
                        }

                        bootstrapEntries += boostrapEntry;
                        platformMap.put(platform, bootstrapEntries);
                    }
                }

                File propertiesFile = new File(dir, LAUNCHER_PROPERTIES_FILENAME);
                Properties properties = new Properties();
                // Existing properties are kept. Only the bootstrap keys computed here are
                // overwritten.
                if (propertiesFile.exists())
                {
                    FileReader fr = new FileReader(propertiesFile);
                    properties.load(fr);
                    fr.close();
                }

                for (String platform : platformMap.keySet())
                {
                    String bootstrapEntries = platformMap.get(platform);
                    if ("ALL_PLATFORMS".equals(platform))
                    {
                        properties.setProperty(LAUNCHER_BOOTSTRAP_PROPERTY, bootstrapEntries);
                    }
                    else
                    {
                        properties.setProperty(LAUNCHER_BOOTSTRAP_PROPERTY + "." + platform, bootstrapEntries);
                    }
                }

                dir.mkdirs();
                FileWriter fw = new FileWriter(propertiesFile);
                properties.store(fw, null);
                fw.close();
            }
        }
    }

    /**
     * Gets the shortened 0.0.0 format version of the provided.
     * This is used for replacing component variables.
     *
     * @param version The version to strip off qualifiers or extra bits from.
     *
     * @return the shortened version of the provided.
     */
    public static String getShortenedVersion(String version)
    {
        // "12.2.1.4.0" gives "12.2.1", "1.2-beta" gives "1.2.0", "3" gives "3.0.0", and null gives
        // "0.0.0".
        String shortVersion = "";

        // first strip off everything after the first '-'
        if (version != null)
        {
            int index = version.indexOf("-");
            if (index > -1)
            {
                version = version.substring(0, index);
            }
        }
        String[] split = version != null ? version.split("\\.") : new String[0];
        for (int x = 0; x < 3; x++)
        {
            if (x > 0)
            {
                shortVersion += ".";
            }

            if (split.length > x)
            {
                shortVersion += split[x];
            }
            else
            {
                shortVersion += "0";
            }
        }
        return shortVersion;
    }

    /**
     * Initializes the component definitions based on changes found by applying component patches.  This is recorded
     * in a diff tree file for each component in a patches directory relative to the original component definition.
     *
     * @param home The home to have its component patches processed.
     *
     * @return The components affected by each patch that was not yet applied, keyed by patch id.
     *
     * @throws com.oracle.cie.gdr.utils.GdrException If the component patches could not be processed.
     * @throws java.io.IOException If the component definitions could not be saved.
     * @throws com.oracle.cie.common.dao.DataHandlerException If a component definition could not be parsed.
     */
    public Map<String, Set<Component>> processComponentPatches(Home home) throws GdrException, IOException, DataHandlerException
    {
        if (home == null)
        {
            GdrException ex = new GdrException("The home specified was null.");
            _log.throwing(ComponentHelper.class.getName(), "processComponentPatches", ex);
            throw ex;
        }

        Map<String, Collection<Component>> notAppliedPatchComponents = new LinkedHashMap<String, Collection<Component>>();

        Set<String> removedPatches = new LinkedHashSet<String>();

        Map<String, Set<Component>> affectedComponents = new LinkedHashMap<String, Set<Component>>();

        File componentsDir = new File(home.getMetaDataHome().getComponentMetaDataHome(), getShipHomePath());
        if (componentsDir.exists())
        {
            File[] componentNameDirs = componentsDir.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    return pathname.isDirectory();
                }
            });

            if (componentNameDirs != null && componentNameDirs.length > 0)
            {
                for (File componentNameDir : componentNameDirs)
                {
                    File[] componentVersionDirs = componentNameDir.listFiles(new FileFilter()
                    {
                        @Override
                        public boolean accept(File pathname)
                        {
                            return pathname.isDirectory();
                        }
                    });

                    if (componentVersionDirs != null && componentVersionDirs.length > 0)
                    {
                        for (File componentVersionDir : componentVersionDirs)
                        {
                            File componentPatchDir = new File(componentVersionDir, COMPONENT_PATCHES_DIR);
                            if (componentPatchDir.exists())
                            {
                                PatchTrackerService tracker = PatchTrackerService.getPatchApplicationTrackerService(
                                    componentPatchDir);

                                // Only patch directories whose tracked statuses changed are
                                // rebuilt.
                                if (tracker.statusChanged())
                                {
                                    // Statuses are copied before resetStatuses, so the decisions
                                    // below use the state from before this run.
                                    Map<String, PatchTrackerService.PatchStatus> originalPatchStatuses = new LinkedHashMap<String,
                                        PatchTrackerService.PatchStatus>(tracker.getPatchStatuses());

                                    File mergedCompDefFile = new File(componentPatchDir, getComponentDefFileName());
                                    File origCompDefFile = new File(componentVersionDir, getComponentDefFileName());

                                    // The original definition is parsed before the cached merged
                                    // file is removed. The diffs are then applied to it in memory.
                                    Component originalCompDef = getRootWrapper(origCompDefFile);

                                    tracker.resetStatuses();

                                    // The old merged definition is deleted so a rebuild never
                                    // starts from stale content. If nothing is written below,
                                    // getComponentArchiveFromShipHome falls back to the original
                                    // definition.
                                    if (mergedCompDefFile.exists())
                                    {
                                        if (!mergedCompDefFile.delete())
                                        {
                                            throw new IOException(
                                                "Unable to delete patched component definition cache xml file "
                                                    + mergedCompDefFile);
                                        }
                                    }

                                    Collection<File> xmlDiffs = new ArrayList<File>();
                                    Map<String, File> patchCompDefFiles = new LinkedHashMap<String, File>();
                                    Set<String> patchIds = tracker.getPatchIds();
                                    for (String patchId : patchIds)
                                    {
                                        // Removed patches contribute no diffs or file maps and are
                                        // recorded for remove-script handling.
                                        if (!tracker.isPatchRemoved(patchId))
                                        {
                                            File patchIdDir = tracker.getPatchIdDir(patchId);
                                            if (patchIdDir.exists())
                                            {
                                                File[] xmlDiffFiles = patchIdDir.listFiles(new FileFilter()
                                                {
                                                    @Override
                                                    public boolean accept(File pathname)
                                                    {
                                                        return pathname.isFile() && pathname.getName().endsWith(".xdiff");
                                                    }
                                                });
                                                
                                                if (xmlDiffFiles != null && xmlDiffFiles.length > 0)
                                                {
                                                    Collections.addAll(xmlDiffs, xmlDiffFiles);
                                                }
                                                
                                                File patchCompDef = new File(patchIdDir, getComponentDefFileName());
                                                if (patchCompDef.exists())
                                                {
                                                    patchCompDefFiles.put(patchId, patchCompDef);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            removedPatches.add(patchId);
                                        }
                                    }

                                    if (!xmlDiffs.isEmpty())
                                    {
                                        // All .xdiff files from all remaining patches are merged
                                        // into one tree before it is applied, in patch-id order
                                        // and then file-listing order.
                                        XmlDiffTree[] xmlDiffTrees = new XmlDiffTree[xmlDiffs.size()];
                                        int x = 0;
                                        for (File xmlDiffFile : xmlDiffs)
                                        {
                                            xmlDiffTrees[x] = XmlDiffTree.load(xmlDiffFile, getClassLoader());
                                            x++;
                                        }

                                        try
                                        {
                                        	XmlDiffTree mergedDiffTree = xmlDiffTrees.length == 1 ?
                                                    xmlDiffTrees[0] : XmlDiffTree.merge(xmlDiffTrees);
                                        	if (_log.isLoggable(Level.FINEST))
                                        	{
                                        		_log.finest("Applying merged diff tree to " 
                                                		+ originalCompDef
                                                		+ " component : " + mergedDiffTree);
                                        	}
                                        	// The default filter keeps file-map elements and
                                        	// library size attributes out of the diff. If building
                                        	// it fails, a warning is logged and the diff is
                                        	// applied with a null filter.
                                        	XmlDiffTreeFilter xmldiffTreeFilter = null;
                                        	try {
                                        		xmldiffTreeFilter = getDefaultXmlDiffTreeFilter(null);
                                        	}catch (GdrException e){
                                        		_log.log(Level.WARNING, e.getMessage(), e);
                                        	}
                                            XmlDiffApplicator.applyDiff(originalCompDef.getDataHandler(), mergedDiffTree, xmldiffTreeFilter);
                                        }
                                        catch (XmlDiffException e)
                                        {
                                            throw new GdrException("Failed to apply xml diff to component definition "
                                                + origCompDefFile, e);
                                        }

                                        // The patched definition is written to
                                        // patches/compDef.xml, which
                                        // getComponentArchiveFromShipHome prefers over the
                                        // original.
                                        save(originalCompDef, mergedCompDefFile);
                                    }

                                    Component mergedCompDef = null;

                                    // Patch definitions contribute file maps. They are appended to
                                    // the diffed definition if one was written, otherwise to the
                                    // original, and the result is saved as the merged file.
                                    if (!patchCompDefFiles.isEmpty())
                                    {
                                        List<FileMap> patchFileMaps = new ArrayList<FileMap>();

                                        for (Map.Entry<String, File> entry : patchCompDefFiles.entrySet())
                                        {
                                            String patchId = entry.getKey();
                                            File patchCompDefFile = entry.getValue();
                                            Component patchCompDef = getRootWrapper(patchCompDefFile);

                                            for (FileMap fileMap : patchCompDef.getFileMaps())
                                            {
                                                patchFileMaps.add(fileMap);
                                            }

                                            // Definitions of patches not yet applied are collected
                                            // for replacement-in-use script generation.
                                            if (originalPatchStatuses.get(patchId).isNotApplied())
                                            {
                                                Collection<Component> components = notAppliedPatchComponents.get(patchId);
                                                if (components == null)
                                                {
                                                    components = new ArrayList<Component>();
                                                    notAppliedPatchComponents.put(patchId, components);
                                                }

                                                components.add(patchCompDef);
                                            }
                                        }

                                        if (!patchFileMaps.isEmpty())
                                        {
                                            if (mergedCompDefFile.exists())
                                            {
                                                mergedCompDef = getRootWrapper(mergedCompDefFile);
                                            }
                                            else
                                            {
                                                mergedCompDef = getRootWrapper(origCompDefFile);
                                            }

                                            List<FileMap> mergedFileMaps = mergedCompDef.getFileMaps();
                                            mergedFileMaps.addAll(patchFileMaps);
                                            mergedCompDef.setFileMaps(mergedFileMaps);
                                            save(mergedCompDef, mergedCompDefFile);
                                        }
                                    }

                                    for (Map.Entry<String, PatchTrackerService.PatchStatus> entry :
                                        originalPatchStatuses.entrySet())
                                    {
                                        // Every patch whose earlier status was not applied is
                                        // mapped to the definition now in effect: the merged one
                                        // if built, otherwise the original.
                                        if (!entry.getValue().isApplied())
                                        {
                                            String patchId = entry.getKey();
                                            Set<Component> affected = affectedComponents.get(patchId);
                                            if (affected == null)
                                            {
                                                affected = new LinkedHashSet<Component>();
                                                affectedComponents.put(entry.getKey(), affected);
                                            }

                                            if (mergedCompDef != null)
                                            {
                                                affected.add(mergedCompDef);
                                            }
                                            else
                                            {
                                                affected.add(originalCompDef);
                                            }
                                        }
                                    }

                                    // Marks the tracked patches as applied, but only after the
                                    // rebuilt definitions are saved.
                                    tracker.patchesApplied();
                                }
                            }
                        }
                    }
                }
            }
        }

        // Runs after all components are scanned, even when no patch directory changed.
        processReplacementInUsePatches(home, notAppliedPatchComponents, removedPatches);

        return affectedComponents;
    }

    /**
     * Processes any patch recovery scripts which may need to be generated from patches that were applied while some files
     * were in use or removed patch recovery scripts for patches that were removed.
     *
     * @param home The home to have its component patches processed.
     * @param appliedPatches The set of patches applied in the current session.
     * @param removedPatches The set of patches removed in the current session.
     *
     * @throws com.oracle.cie.gdr.utils.GdrException If the patch scripts could not be processed.
     * @throws java.io.IOException If the patch scripts could not be registered.
     */
    private void processReplacementInUsePatches(Home home, Map<String, Collection<Component>> appliedPatches,
        Set<String> removedPatches) throws GdrException, IOException
    {
        if (appliedPatches != null && !appliedPatches.isEmpty())
        {
            for (Map.Entry<String, Collection<Component>> entry : appliedPatches.entrySet())
            {
                String patchId = entry.getKey();
                List<FileTarget> filesTargets = new ArrayList<FileTarget>();
                for (Component component : entry.getValue())
                {
                    // Targets are rebuilt in DEINSTALL mode from the merged directory maps of
                    // every installed distribution of the component.
                    Collection<DistributionTarget> distributionTargets = home.getInstalledDistributions(
                        new ComponentReference(component.getName(), component.getVersion()));
                    if (distributionTargets != null && !distributionTargets.isEmpty())
                    {
                        List<DirectoryMap> directoryMaps = new ArrayList<DirectoryMap>();
                        for (DistributionTarget distributionTarget : distributionTargets)
                        {
                            if (distributionTarget.getDirectoryMap() != null)
                            {
                                directoryMaps.add(distributionTarget.getDirectoryMap());
                            }
                        }

                        DirectoryMap directoryMap =
                            DistributionHelper.getInstance(getClassLoader()).mergeDirectoryMaps(directoryMaps);

                        Collection<ComponentTarget> componentTargets =
                            FeatureSetHelper.getInstance(getClassLoader()).getComponentTargets(Mode.DEINSTALL, component,
                                directoryMap, new ServiceHolder(), null);

                        for (ComponentTarget componentTarget : componentTargets)
                        {
                            // Only targets of the file map tied to this patch id count, and among
                            // them only file targets whose strategy is replacement-in-use.
                            if (componentTarget.getComponentFileMap().isPatch()
                                && componentTarget.getComponentFileMap().getPatch().equals(patchId))
                            {
                                List<FileTarget> fileTargets = componentTarget.getFileTargets();
                                for (FileTarget fileTarget : fileTargets)
                                {
                                    if (fileTarget.isFile())
                                    {
                                        Strategy strategy = Strategy.getStrategy(fileTarget.getAction());
                                        if (strategy != null && strategy.isReplacementInUse())
                                        {
                                            filesTargets.add(fileTarget);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (!filesTargets.isEmpty())
                {
                    PatchScriptHandler patchScriptGenerator = new PatchScriptHandler(home.getHome(), patchId);
                    patchScriptGenerator.generate(filesTargets);
                    patchScriptGenerator.registerApplyScript();
                }
            }
        }

        if (removedPatches != null && !removedPatches.isEmpty())
        {
            for (String patchId : removedPatches)
            {
                PatchScriptHandler patchScriptGenerator = new PatchScriptHandler(home.getHome(), patchId);
                // Remove scripts are registered only when they exist on disk.
                if (patchScriptGenerator.getRemoveScript().exists())
                {
                    patchScriptGenerator.registerRemoveScript();
                }
            }
        }
    }

    /**
     * Marks a patch as being removed and processes the component patches for all components in the home where the patch id was applied.
     *
     * @param home The home to have its component patches reprocessed.
     * @param patchId The patch id to be removed.
     *
     * @throws com.oracle.cie.gdr.utils.GdrException If the arguments were invalid or the component patches could not be processed.
     * @throws java.io.IOException If the component definitions could not be saved.
     * @throws com.oracle.cie.common.dao.DataHandlerException If a component definition could not be parsed.
     */
    public void removeComponentPatch(Home home, String patchId)
        throws GdrException, IOException, DataHandlerException
    {
        if (home == null)
        {
            GdrException ex = new GdrException("The home specified was null.");
            _log.throwing(ComponentHelper.class.getName(), "removeComponentPatch", ex);
            throw ex;
        }

        if (StringUtil.isNullOrEmpty(patchId))
        {
            GdrException ex = new GdrException("The patch id specified was null or empty.");
            _log.throwing(ComponentHelper.class.getName(), "removeComponentPatch", ex);
            throw ex;
        }

        boolean patchRemoved = false;

        File componentsDir = new File(home.getMetaDataHome().getComponentMetaDataHome(), getShipHomePath());
        if (componentsDir.exists())
        {
            File[] componentNameDirs = componentsDir.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    return pathname.isDirectory();
                }
            });

            if (componentNameDirs != null && componentNameDirs.length > 0)
            {
                for (File componentNameDir : componentNameDirs)
                {
                    File[] componentVersionDirs = componentNameDir.listFiles(new FileFilter()
                    {
                        @Override
                        public boolean accept(File pathname)
                        {
                            return pathname.isDirectory();
                        }
                    });

                    if (componentVersionDirs != null && componentVersionDirs.length > 0)
                    {
                        for (File componentVersionDir : componentVersionDirs)
                        {
                            File componentPatchDir = new File(componentVersionDir, COMPONENT_PATCHES_DIR);
                            if (componentPatchDir.exists())
                            {
                                // Deletes patches/<patchId> under every component version. Patches
                                // are reprocessed only if something was deleted.
                                File patchDir = new File(componentPatchDir, patchId);
                                if (patchDir.exists())
                                {
                                    Delete.delete(patchDir);
                                    patchRemoved = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (patchRemoved)
        {
            processComponentPatches(home);
        }
    }

    /**
     * Gets file targets mapped by its destination for the file entries of the given component and file map.
     *
     * @param component The component to be read.
     * @param fileMap The file map to be read.
     *
     * @return The file targets mapped by destination for the file entries of the given component and file map.
     *
     * @throws CarbDiffException If the file entry sources could not be read properly.
     */
    public Map<String, FileTarget> getCarbDiffFileTargets(Component component, FileMap fileMap)
        throws CarbDiffException
    {
        Map<String, FileTarget> fileTargetMap = new HashMap<String, FileTarget>();

        try
        {
            // Targets are computed in PACKAGE_SHIPHOME mode with a fresh service holder. A later
            // target with the same dest replaces an earlier one.
            List<FileTarget> fileTargets =
                new PackagerComponentTarget(component, fileMap, new ServiceHolder(), Mode.PACKAGE_SHIPHOME).getFileTargets();
            if (fileTargets != null && !fileTargets.isEmpty())
            {
                for (FileTarget ft : fileTargets)
                {
                    fileTargetMap.put(ft.getDest(), ft);
                }
            }
        }
        catch (GdrException e)
        {
            throw new CarbDiffException(e);
        }

        return fileTargetMap;
    }

    /**
     * Checks if there are language packs to be installed on the component.
     *
     * @param comp Component to check
     * @param home the currently installing/deinstalling home
     *
     * @return if there are language packs to be installed.
     */
    public boolean hasLanguageToInstall(Component comp, Home home)
    {
        boolean res = false;
        ComponentInfo cInfo = home.getRegistryHelper().getComponentInfoFromDist(
                        home.getRegistry().getDistributions(),
                        comp.getName(), comp.getVersion());
        Iterator<ComponentTarget> targets = comp.getComponentTargets().iterator();
        // A component not found in the registry's distributions reports false.
        if (cInfo != null)
        {
            // If there are any targets without a match, a language must be checked
            while (targets.hasNext())
            {
                ComponentTarget target = targets.next();
                boolean installed = false;
                for (TargetInfo installedTarget : cInfo.getTargets())
                {
                    // A target counts as installed when any registered target has the same source.
                    // An uninstalled target with locales means a language pack is still to be
                    // installed.
                    if (target.getSource().equals(installedTarget.getSource()))
                    {
                        installed = true;
                    }
                }
                if (!installed && target.getLocales() != null &&
                        !target.getLocales().isEmpty())
                {
                    res = true;
                }
            }
        }

        return res;
    }
    
    /**
     * Returns an XmlDiffTreeFilter that contains all the default exclude rules for this component.
     * @param existingFilter Existing filter for the xmlDiff. null otherwise.
     * @return an XmlDiffTreeFilter containing all the default exclude rules.
     * @throws GdrException If the filter rules could not be created.
     */
    public XmlDiffTreeFilter getDefaultXmlDiffTreeFilter(XmlDiffTreeFilter existingFilter) throws GdrException {
    	
    	// When ComponentHelper.disable.default.diff.tree.filter is true, the given filter, or a
    	// new one, is returned without added rules.
    	XmlDiffTreeFilter xmlDiffFilter = existingFilter != null ? existingFilter : new XmlDiffTreeFilter();
    	
        // Exclude file-map elements and the library size attribute from diffs
    	
    	
    	if (!Boolean.getBoolean("ComponentHelper.disable.default.diff.tree.filter")) {
    		
    		try {
    		
    			// Whole file-map elements, and the size attribute of library elements, are
    			// excluded from diffs.
    			xmlDiffFilter.addExclude(new XmlDiffRule("file-map"));
        		ObjectFactory objectFactory = new ObjectFactory();
				XmlDiffRuleType ruleType = objectFactory.createXmlDiffRuleType();
    			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// The attribute exclude is expressed as a library element template carrying the
				// size attribute.
				Element ruleElement = factory.newDocumentBuilder().newDocument().createElement("library");
				ruleElement.setAttribute("size", "");
				ruleType.setAny(ruleElement);
	            xmlDiffFilter.addAttributeExclude(new XmlDiffRule(ruleType));				
    		}
    		
    		catch (Exception e) {
    			throw new GdrException("Failed to populate XML Diff Tree Filter.", e);
    		}
    	}
    	
    	return xmlDiffFilter;
    	
    }
}
