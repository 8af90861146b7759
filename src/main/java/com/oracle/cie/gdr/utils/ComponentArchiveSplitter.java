package com.oracle.cie.gdr.utils;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyFileType;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Builds carb artifacts from component directories found under stage directories. Each component
 * gets one base carb, or one carb per target identifier when targeted carbs are enabled. The carbs
 * can then be packaged, and poms, component infos and a consolidated artifact manifest can be
 * written for them.
 */
public class ComponentArchiveSplitter
{
    private static final Logger _log = Logger.getLogger(ComponentArchiveSplitter.class.getName());

    private Map<Reference, File>    _components;
    private File                    _outputDir;
    private String                  _versionQualifier;
    private boolean                 _createJars = true;
    private boolean                 _outputDirRepositoryLayout = false;
    private boolean                 _createTargetedCarbs = false;
    private boolean                 _disableBaseCarb = false;
    private boolean                 _createComponentInfo = false;
    private boolean                 _createCarbPoms = true;
    private String                  _patchId = null;
    private File                    _createdCarbsFile;
    private DependencyFileType      _createdCarbsFileType = DependencyFileType.pom;
    private Set<String> selectedLocales = new HashSet<String>();

    public ComponentArchiveSplitter(File stageDir, File outputDir) throws IOException
    {
        this(stageDir, outputDir, null);
    }

    public ComponentArchiveSplitter(File stageDir, File outputDir,
            String versionQualifier) throws IOException
    {
        this(ComponentArchiveUtils.createComponentLocationMap(stageDir),
                outputDir, versionQualifier);
    }

    public ComponentArchiveSplitter(Collection<Component> components,
            File outputDir, String versionQualifier)
    {
        this(ComponentArchiveUtils.createComponentLocationMap(components),
                outputDir, versionQualifier);
    }

    public ComponentArchiveSplitter(Component component,
            File outputDir, String versionQualifier)
    {
        this(ComponentArchiveUtils.createComponentLocationMap(component),
                outputDir, versionQualifier);
    }

    /**
     * Rejects a null or empty component map and a null output directory. A null version qualifier
     * is allowed. The map is kept as given rather than copied, so later changes to it are seen by
     * split().
     */
    public ComponentArchiveSplitter(Map<Reference, File> components,
            File outputDir, String versionQualifier)
    {
        if(components == null || components.isEmpty())
            throw new IllegalArgumentException("No components were provided.");
        if(outputDir == null)
            throw new NullPointerException("The output directory specified was null.");
        _components = components;
        _outputDir = outputDir;
        _versionQualifier = versionQualifier;
    }

    public File getOutputDir()
    {
        return _outputDir;
    }

    public String getVersionQualifier()
    {
        return _versionQualifier;
    }

    public boolean isCreateJars()
    {
        return _createJars;
    }

    public void setCreateJars(boolean createJars)
    {
        _createJars = createJars;
    }

    public boolean isOutputDirRepositoryLayout()
    {
        return _outputDirRepositoryLayout;
    }

    public void setOutputDirRepositoryLayout(boolean outputDirRepositoryLayout)
    {
        this._outputDirRepositoryLayout = outputDirRepositoryLayout;
    }

    public boolean isCreateTargetedCarbs()
    {
        return _createTargetedCarbs;
    }

    public void setCreateTargetedCarbs(boolean createTargetedCarbs)
    {
        _createTargetedCarbs = createTargetedCarbs;
    }

    public boolean isDisableBaseCarb()
    {
        return _disableBaseCarb;
    }

    public void setDisableBaseCarb(boolean disableBaseCarb)
    {
        this._disableBaseCarb = disableBaseCarb;
    }

    public boolean isCreateComponentInfo()
    {
        return _createComponentInfo;
    }

    public void setCreateComponentInfo(boolean createComponentInfo)
    {
        this._createComponentInfo = createComponentInfo;
    }

    public boolean isCreateCarbPoms()
    {
        return _createCarbPoms;
    }

    public void setCreateCarbPoms(boolean createCarbPoms)
    {
        this._createCarbPoms = createCarbPoms;
    }

    public File getCreatedCarbsFile()
    {
        return _createdCarbsFile;
    }

    public void setCreatedCarbsFile(File createdCarbsFile)
    {
        this._createdCarbsFile = createdCarbsFile;
    }

    public DependencyFileType getCreatedCarbsFileType()
    {
        return _createdCarbsFileType;
    }

    public void setCreatedCarbsFileType(DependencyFileType createdCarbsFileType)
    {
        this._createdCarbsFileType = createdCarbsFileType;
    }

    /**
     * A patch id that StringUtil reports as null or empty means this is not a patch build.
     */
    public boolean isPatch()
    {
        return !StringUtil.isNullOrEmpty(_patchId, true);
    }

    public String getPatchId()
    {
        return _patchId;
    }

    public void setPatchId(String patchId)
    {
        this._patchId = patchId;
    }

    /**
     * Generates carb files for each component in staging directory.
     *
     * @return the list of carb directories/files created
     *
     * @throws IOException              on failure to parse a component definition or on failure to write a carb file
     * @throws DataHandlerException     on failure to parse a component definition
     * @throws GdrException             on error parsing component information
     * @throws DependencyManagementException on failure to create dependency management pom
     */
    public Map<Artifact, File> split()
        throws IOException, DataHandlerException, GdrException, DependencyManagementException
    {
        return split(false, (String)null);
    }

    /**
     * Generates carb files for each component in staging directory.
     *
     * @param keepExistingCarb if true, does not regenerate carb file if it already exists
     *
     * @return the list of carb directories/files created
     *
     * @throws IOException              on failure to parse a component definition or on failure to write a carb file
     * @throws DataHandlerException     on failure to parse a component definition
     * @throws GdrException             on error parsing component information
     * @throws DependencyManagementException on failure to create dependency management pom
     */
    public Map<Artifact, File> split(boolean keepExistingCarb)
        throws IOException, DataHandlerException, GdrException, DependencyManagementException
    {
        return split(keepExistingCarb, (String)null);
    }

    /**
     * Generates carb files for each component in staging directory.
     *
     * @param keepExistingCarb if true, does not regenerate carb file if it already exists
     * @param manifestBuildInfo adds build info to the archive's manifest
     *
     * @return the list of carb directories/files created
     *
     * @throws IOException              on failure to parse a component definition or on failure to write a carb file
     * @throws DataHandlerException     on failure to parse a component definition
     * @throws GdrException             on error parsing component information
     * @throws DependencyManagementException on failure to create dependency management pom
     */
    public Map<Artifact, File> split(boolean keepExistingCarb, String manifestBuildInfo)
        throws IOException, DataHandlerException, GdrException, DependencyManagementException
    {
        // Manifest entries stay null when no build info is given. Otherwise they hold the single
        // "Build-Info" entry.
        Map<String, String> manifestEntries = null;
        if(!StringUtil.isNullOrEmpty(manifestBuildInfo, true))
        {
            manifestEntries = new HashMap<String, String>();
            manifestEntries.put("Build-Info", manifestBuildInfo);
        }

        return split(keepExistingCarb, manifestEntries);
    }

    /**
     * Generates carb files for each component in staging directory.
     *
     * @param keepExistingCarb if true, does not regenerate carb file if it already exists
     * @param manifestEntries adds the key-value pairs to the archive's manifest
     *
     * @return the list of carb directories/files created
     *
     * @throws IOException              on failure to parse a component definition or on failure to write a carb file
     * @throws DataHandlerException     on failure to parse a component definition
     * @throws GdrException             on error parsing component information
     * @throws DependencyManagementException on failure to create dependency management pom
     */
    public Map<Artifact, File> split(boolean keepExistingCarb, Map<String, String> manifestEntries)
        throws IOException, DataHandlerException, GdrException, DependencyManagementException
    {
        // Checked before any work, so no carb directory is written when the flags conflict.
        // Without targeted carbs, every component yields only a base carb, so disabling it would
        // leave nothing to build.
        if(!isCreateTargetedCarbs() && isDisableBaseCarb())
            throw new GdrException("Base carb creation can only be disabled when building targeted carbs.");

        // create carb-dirs
        Map<Artifact, File> carbDirs = new LinkedHashMap<Artifact, File>();
        // Patch carbs get their own group. For example, patch id "123" gives
        // "com.oracle.cie.gdr.patch.carb.123".
        String groupId;
        if(isPatch())
            groupId = "com.oracle.cie.gdr.patch.carb." + getPatchId();
        else
            groupId = "com.oracle.cie.gdr.carb";
        for(Reference compRef : _components.keySet())
        {
            // Each component is validated only when reached. If a later component fails, carb
            // directories for earlier ones have already been split into the output directory.
            File stageDir = _components.get(compRef);
            if(stageDir == null)
                throw new NullPointerException("The stage directory specified was null.");
            if(!stageDir.exists())
                throw new FileNotFoundException("The stage directory specified did not exist: " + stageDir);

            // ensure the component directory exists
            String name = compRef.getName();
            String version = compRef.getVersion();
            // Expected layout is <stageDir>/Components/<name>/<version>/compDef.xml.
            File compDir = new File(stageDir + File.separator + "Components" + File.separator + name + File.separator + version);
            if(!compDir.exists())
                throw new FileNotFoundException("Unable to locate component under stage directory: " + compRef + ":" + stageDir);
            File compDefXml = new File(compDir, "compDef.xml");
            if(!compDefXml.exists())
                throw new FileNotFoundException("Component directory missing component definition: " + compDefXml);

            // build the list of artifacts to create along w/ their associated components
            Map<Artifact, Component> carbArtifacts = new LinkedHashMap<Artifact, Component>();
            if(isCreateTargetedCarbs())
            {
                // get component from stage
                Component component =
                        ComponentHelper.getInstance().getComponentArchiveFromLabel(stageDir, compRef);
                List<FileMap> fileMaps = component.getFileMaps();

                Map<String, List<FileMap>> idToFileMap = new LinkedHashMap<String, List<FileMap>>();
                if(fileMaps != null && !fileMaps.isEmpty())
                {
                    for(FileMap fileMap : fileMaps)
                    {
                        // get target identifier and add the filemap to the map accordingly
                        Set<String> locales = fileMap.getLocales();
                        // isLocaleGeneric looks only at the selected locales, not at this file
                        // map's. So either every file map passes, or only those sharing at least
                        // one locale with the selection.
                        if(!isLocaleGeneric(locales) && !areLocalesSelected(locales))
                            continue;
                        String id = ComponentArchiveUtils.
                                getTargetIdentifier(fileMap.getPlatforms(true, false), locales);
                        // File maps without a target identifier are grouped together under
                        // "generic".
                        if(id == null)
                            id = "generic";
                        List<FileMap> idFileMaps = idToFileMap.get(id);
                        if(idFileMaps == null)
                        {
                            idFileMaps = new ArrayList<FileMap>();
                            idToFileMap.put(id, idFileMaps);
                        }
                        idFileMaps.add(fileMap);
                    }
                }

                // No targeted file maps means a single base carb, exactly as when targeted carbs
                // are off.
                if(idToFileMap.isEmpty() ||
                        (idToFileMap.size() == 1 && idToFileMap.containsKey("generic")))
                {
                    if(isDisableBaseCarb())
                    {
                        // the file-map list is empty or only contains a generic set of mappings
                        // and base carb creation is disabled so skip the component
                        _log.warning(
                                "Skipping component because it contains no targeted file maps "
                              + "and base carb creation is disabled: " + component);
                        continue;
                    }

                    // there weren't any targeted mappings so we'll treat this as a single generic artifact
                    Artifact artifact = DependencyManagementFactory.getInstance().
                            getArtifact(groupId, name, version, "carb", getVersionQualifier());
                    carbArtifacts.put(artifact, null);
                }
                else
                {
                    // the file-map list contains a combination of targeted
                    // and generic sets of mappings - generate a separate artifact for each
                    for(String id : idToFileMap.keySet())
                    {
                        Artifact artifact = DependencyManagementFactory.getInstance().
                                getArtifact(groupId, name, version, "carb", getVersionQualifier());

                        // if the identifier is generic create a plain carb, otherwise
                        // alter the artifact name and generate a carb with classifier
                        if(!id.equals("generic"))
                        {
                            // create a targeted carb
                            artifact.setGroup(groupId + "." + id);
                            artifact.setClassifier(id);
                        }
                        else
                        {
                            // generate a base carb
                            if(isDisableBaseCarb())
                            {
                                // base carb creation is disabled so skip this file-map
                                _log.warning(
                                        "Skipping file-map because it contains no target "
                                      + "and base carb creation is disabled: " + component);
                                continue;
                            }
                        }

                        // add the artifact and associated component copy to the list of
                        // artifacts to generate
                        Component componentCopy = component.copy();
                        componentCopy.setFileMaps(idToFileMap.get(id));
                        carbArtifacts.put(artifact, componentCopy);
                    }
                }
            }
            else
            {
                // add this as a single generic carb
                Artifact artifact = DependencyManagementFactory.getInstance().
                        getArtifact(groupId, name, version, "carb", getVersionQualifier());
                carbArtifacts.put(artifact, null);
            }

            // generate the carb(s)
            if(!carbArtifacts.isEmpty())
            {
                for(Artifact artifact : carbArtifacts.keySet())
                {
                    // A carb skipped here is also left out of the returned map, and so out of the
                    // poms, infos and manifest.
                    if(keepExistingCarb)
                    {
                        // check if the carb already exists and if so skip adding it
                        String carbName = artifact.getName();
                        String carbVersion = artifact.getBaseVersion();
                        if(ComponentArchiveUtils.carbExists(
                                    carbName, carbVersion, _outputDir, getVersionQualifier(), _outputDirRepositoryLayout, artifact.getClassifier()))
                        {
                            continue;
                        }
                    }

                    // split the component
                    File carbDir = ComponentArchiveUtils.splitComponentDir(artifact,
                            carbArtifacts.get(artifact), _outputDir, stageDir, getVersionQualifier());
                    carbDirs.put(artifact, carbDir);
                }
            }
        }

        // package the carb-dirs into .carb files if requested
        Map<Artifact, File> createdCarbs = new LinkedHashMap<Artifact, File>();
        for(Map.Entry<Artifact, File> entry : carbDirs.entrySet())
        {
            Artifact artifact = entry.getKey();
            File carbDir = entry.getValue();

            // The classifier is removed from the artifact object itself and passed to packageCarb
            // separately. When jars are created, the returned keys therefore carry no classifier.
            if(isCreateJars())
            {
                // generate the actual carb file
                String classifier = artifact.getClassifier();
                if(!StringUtil.isNullOrEmpty(classifier, true))
                    artifact.setClassifier(null);
                createdCarbs.put(artifact, ComponentArchiveUtils.packageCarb(
                        groupId, artifact.getName(), artifact.getBaseVersion(), carbDir, _outputDir,
                        getVersionQualifier(), manifestEntries, _outputDirRepositoryLayout, classifier));
            }
            else
            {
                // no need to package the carb so add the directory
                createdCarbs.put(artifact, carbDir);
            }
        }

        // create poms for the created carbs
        Map<Artifact, File> createdPoms = new LinkedHashMap<Artifact, File>();
        // Poms are built from createdCarbs, so they point at packaged files or at directories
        // depending on isCreateJars().
        if(isCreateCarbPoms())
        {
            createdPoms.putAll(ComponentArchiveUtils.createCarbConsumptionFiles(
                    createdCarbs, _outputDir, _outputDirRepositoryLayout));
        }

        // create component infos for the created carbs
        Map<Artifact, File> createdInfos = new LinkedHashMap<Artifact, File>();
        // Component infos need both flags. Without targeted carbs they are never written, even if
        // requested.
        if(isCreateComponentInfo() && isCreateTargetedCarbs())
        {
            createdInfos.putAll(ComponentArchiveUtils.createComponentInfos(
                    createdCarbs, _outputDir, getVersionQualifier(), _outputDirRepositoryLayout));
        }

        // A HashMap loses the creation order. A pom or info keyed by an artifact equal to a carb's
        // replaces that carb's entry.
        Map<Artifact, File> created = new HashMap<Artifact, File>(createdCarbs);
        created.putAll(createdPoms);
        created.putAll(createdInfos);

        // create a consolidated artifact pom manifest if a target file is specified
        if(getCreatedCarbsFile() != null)
        {
            // The manifest lists every artifact in the combined map, carbs, poms and infos alike,
            // at version "1.0.0" with the qualifier applied.
            ComponentArchiveUtils.createArtifactManifest(getCreatedCarbsFile(), created.keySet(),
                    "com.oracle.cie.gdr.carb.artifacts", "created-carbs",  
                    DependencyManagementFactory.getInstance().getVersion("1.0.0", getVersionQualifier()), getCreatedCarbsFileType());
        }

        return created;
    }

    /**
     * @param locales Set of locales associated with File Map
     * @return True, if no locales were selected or all locales were selected.
     */
    private boolean isLocaleGeneric(Set<String> locales) {
        // True when no locales were selected or "ALL_LOCALES", in any case, is among them.
        // setLocales adds that value for null or empty input.
        if(selectedLocales == null || selectedLocales.size() == 0)
            return true;

        for(String loc: selectedLocales) {
            if(loc.equalsIgnoreCase("ALL_LOCALES"))
                return true;
        }
        return false;
    }

    /**
     * Exact, case-sensitive match against the selected locales, unlike the "ALL_LOCALES" check.
     */
    private boolean areLocalesSelected(Set<String> locales) {
        for(String loc: locales)
            if(selectedLocales.contains(loc))
                return true;

        return false;
    }

    /**
     * For manual execution and testing of the class.
     *
     * @param args arguments
     */
    public static void main(String[] args)
    {
        // Accepts 2 to 4 arguments. Exits with -1 on bad usage and -2 on any failure. Only a
        // fourth argument of "false", in any case, turns jar creation off.
        if(args.length < 2 || args.length > 4)
        {
            System.out.println(getUsage());
            System.exit(-1);
        }

        File stageDir = new File(args[0]);
        File outputDir = new File(args[1]);
        String versionQualifier = (args.length > 2 ? args[2] : null);
        boolean createJars = args.length <= 3 || !"false".equalsIgnoreCase(args[3]);
        try
        {
            ComponentArchiveSplitter splitter =
                new ComponentArchiveSplitter(stageDir, outputDir, versionQualifier);
            splitter.setCreateJars(createJars);
            splitter.split();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.exit(-2);
        }
    }

    public static String getUsage()
    {
        return "java " + ComponentArchiveSplitter.class.getSimpleName() +
            " <stage_dir> <output_dir> <version_qualifier> <true/false>";
    }

    /**
     * Adds to the current selection and never clears it. Entries are comma separated and trimmed,
     * so "en, fr" adds "en" and "fr". Null or empty input adds "ALL_LOCALES", which makes every
     * file map pass.
     */
    public void setLocales(String locs) {
        if(locs == null || locs.isEmpty())
            locs = "ALL_LOCALES";
        String[] locsArray = locs.split(",");
        
        for(int i = 0 ; i < locsArray.length ; i++)
            selectedLocales.add(locsArray[i].trim());
    }

}
