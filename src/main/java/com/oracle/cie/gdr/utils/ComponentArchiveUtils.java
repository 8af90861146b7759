package com.oracle.cie.gdr.utils;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.DirectoryCopy;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyFileType;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.dependency.mgmt.DependencyManagementHelper;
import com.oracle.cie.dependency.mgmt.Module;
import com.oracle.cie.dependency.mgmt.Version;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpi.ComponentInfo;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.ComponentInfoHelper;
import com.oracle.cie.gdr.helpers.LocaleInfoHelper;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.locale.LocaleInfoHolder;
import com.oracle.cie.gdr.services.EncodingService;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestException;
import com.oracle.cie.rest.RestFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Builds component archives (carbs) from staged components and reads them back. A carb holds the
 * staged component under nginstall/stage/Components/&lt;name&gt;/&lt;version&gt;. A targeted carb
 * holds only the file maps of one target (platforms and locales), named by its target identifier
 * such as "p_1_7.l_2" (platform and locale ids); it is published under the group of the base carb
 * followed by "." and the identifier.
 */
public class ComponentArchiveUtils
{
    public static final String CARB_TYPE = "carb";
    public static final String COMPONENT_INFO_GROUP = "com.oracle.cie.gdr.carb.info";

    private ComponentArchiveUtils()
    {
    }

    /**
     * @return the components staged under stageDir/Components/&lt;name&gt;/&lt;version&gt;, each
     * with the stage directory.
     * @throws FileNotFoundException if the stage directory has no Components directory.
     */
    public static Map<Reference, File> createComponentLocationMap(File stageDir) throws IOException
    {
        File componentsDir = new File(stageDir, ComponentHelper.COMPONENT_SHIPHOME_DIR);
        File[] nameDirs = componentsDir.listFiles(File::isDirectory);
        if (nameDirs == null)
        {
            throw new FileNotFoundException("No components directory under the stage directory " + stageDir);
        }
        Map<Reference, File> components = new LinkedHashMap<Reference, File>();
        java.util.Arrays.sort(nameDirs);
        for (File nameDir : nameDirs)
        {
            File[] versionDirs = nameDir.listFiles(dir -> new File(dir, ComponentHelper.COMPONENT_DEF_FILE_NAME).isFile());
            java.util.Arrays.sort(versionDirs);
            for (File versionDir : versionDirs)
            {
                components.put(new QuickReference(nameDir.getName(), versionDir.getName()), stageDir);
            }
        }
        return components;
    }

    /**
     * @return each component with the stage directory its definition was read from.
     */
    public static Map<Reference, File> createComponentLocationMap(Collection<Component> components)
    {
        Map<Reference, File> locations = new LinkedHashMap<Reference, File>();
        for (Component component : components)
        {
            // compDef.xml is in <stage>/Components/<name>/<version>
            File stageDir = component.getCompDefLocation().getAbsoluteFile().getParentFile().getParentFile().getParentFile().getParentFile();
            locations.put(new QuickReference(component.getName(), component.getVersion()), stageDir);
        }
        return locations;
    }

    public static Map<Reference, File> createComponentLocationMap(Component component)
    {
        return createComponentLocationMap(Collections.singleton(component));
    }

    /**
     * @param platforms platform or group names, or "p_" id lists.
     * @param locales locale names, or "l_" id lists.
     * @return "p_&lt;ids&gt;", "l_&lt;ids&gt;" or both joined by ".", ids sorted and joined by "_";
     * null when neither names anything but the generic platform group or all locales.
     */
    public static String getTargetIdentifier(Set<String> platforms, Set<String> locales)
    {
        Set<Integer> platformIds = new TreeSet<Integer>();
        for (String platform : platforms != null ? platforms : Collections.<String>emptySet())
        {
            if (platform.startsWith("p_"))
            {
                platformIds.addAll(EncodingService.decode(platform.substring(2)));
            }
            else if (PlatformInfoHelper.getInstance().getId(platform) != null)
            {
                platformIds.add(PlatformInfoHelper.getInstance().getId(platform));
            }
        }
        Set<Integer> localeIds = new TreeSet<Integer>();
        for (String locale : locales != null ? locales : Collections.<String>emptySet())
        {
            for (LocaleInfoHolder holder : LocaleInfoHelper.getInstance().getLocaleInfoHoldersFromTarget(locale))
            {
                localeIds.add(holder.getId());
            }
        }
        platformIds.remove(PlatformInfoHelper.GENERIC_ID);
        localeIds.remove(LocaleInfoHelper.ALL_LOCALES_ID);
        String id = join("p_", platformIds);
        String localeId = join("l_", localeIds);
        return id == null ? localeId : localeId == null ? id : id + "." + localeId;
    }

    private static String join(String prefix, Set<Integer> ids)
    {
        if (ids.isEmpty())
        {
            return null;
        }
        StringBuilder id = new StringBuilder(prefix);
        for (Integer value : ids)
        {
            id.append(id.length() > prefix.length() ? "_" : "").append(value);
        }
        return id.toString();
    }

    private static Artifact getCarbArtifact(String group, String name, String baseVersion, String qualifier)
    {
        return qualifier != null && !qualifier.trim().isEmpty()
            ? DependencyManagementFactory.getInstance().getArtifact(group, name, baseVersion, CARB_TYPE, qualifier)
            : DependencyManagementFactory.getInstance().getArtifact(group, name, baseVersion, CARB_TYPE);
    }

    /**
     * @return the file of a packaged carb: under its repository path in the repository layout,
     * where a targeted carb is under the group "&lt;group&gt;.&lt;classifier&gt;"; otherwise directly
     * in outDir with the classifier in its name.
     */
    private static File getCarbFile(String group, String name, String baseVersion, File outDir, String qualifier,
                                    boolean repoLayout, String classifier)
    {
        boolean targeted = classifier != null && !classifier.trim().isEmpty();
        if (repoLayout)
        {
            return new File(outDir, getCarbArtifact(targeted ? group + "." + classifier : group, name, baseVersion, qualifier).getRepoPath());
        }
        Artifact artifact = getCarbArtifact(group, name, baseVersion, qualifier);
        artifact.setClassifier(classifier);
        return new File(outDir, artifact.getFileName());
    }

    /**
     * @return true if the carb was already packaged in outDir (in the repository layout, under any
     * group: a targeted carb under a group ending with its target identifier).
     */
    public static boolean carbExists(String name, String baseVersion, File outDir, String qualifier, boolean repoLayout,
                                     String classifier) throws IOException
    {
        if (!repoLayout)
        {
            return getCarbFile(null, name, baseVersion, outDir, qualifier, false, classifier).isFile();
        }
        if (!outDir.isDirectory())
        {
            return false;
        }
        // the path below the group: name/version/file
        Path tail = new File(getCarbArtifact(null, name, baseVersion, qualifier).getRepoPath()).toPath();
        try (Stream<Path> files = Files.walk(outDir.toPath()))
        {
            return files.map(file -> outDir.toPath().relativize(file)).anyMatch(file -> file.getNameCount() > tail.getNameCount()
                && file.endsWith(tail) && isTargetGroup(file.subpath(0, file.getNameCount() - tail.getNameCount()), classifier));
        }
    }

    /**
     * @return true if the trailing target parts (p_..., l_...) of the group path make up exactly
     * the classifier, or there are none and the classifier is null.
     */
    private static boolean isTargetGroup(Path group, String classifier)
    {
        String target = null;
        for (int i = group.getNameCount() - 1; i >= 0 && group.getName(i).toString().matches("[pl]_.*"); i--)
        {
            target = group.getName(i) + (target == null ? "" : "." + target);
        }
        return target == null ? classifier == null : target.equals(classifier);
    }

    /**
     * Copies the staged component into a carb directory outDir/&lt;name&gt;-&lt;version&gt;[-&lt;classifier&gt;].
     *
     * @param component the file maps to keep (with its data files), null to copy the staged
     * component as it is.
     * @return the carb directory.
     */
    public static File splitComponentDir(Artifact artifact, Component component, File outDir, File stageDir,
                                         String qualifier) throws IOException, DataHandlerException
    {
        String fileName = artifact.getFileName();
        File carbDir = new File(outDir, fileName.substring(0, fileName.length() - CARB_TYPE.length() - 1));
        File source = ComponentHelper.getInstance().getComponentArchiveDir(stageDir, artifact.getName(), artifact.getBaseVersion());
        File dest = new File(carbDir, ComponentHelper.getInstance().getComponentArchiveCarbPath(artifact.getName(), artifact.getBaseVersion()));
        if (component == null)
        {
            DirectoryCopy.copy(source, dest, null);
            return carbDir;
        }
        List<String> dataFiles = new ArrayList<String>();
        for (FileMap fileMap : component.getFileMaps())
        {
            dataFiles.add(new ComponentTarget(component, fileMap, null, null, null, null, null).getSource());
        }
        File dataFilesDir = new File(source, ComponentHelper.getDataFilesDir());
        DirectoryCopy.copy(source, dest, file -> !file.getName().equals(ComponentHelper.COMPONENT_DEF_FILE_NAME)
            && (!file.getParentFile().equals(dataFilesDir) || dataFiles.contains(file.getName())));
        ComponentHelper.getInstance().save(component, new File(dest, ComponentHelper.COMPONENT_DEF_FILE_NAME));
        return carbDir;
    }

    /**
     * Packages a carb directory into its carb file (see the class comment for where it goes).
     *
     * @param manifestEntries main attributes of the carb's manifest, may be null.
     */
    public static File packageCarb(String group, String name, String baseVersion, File carbDir, File outDir, String qualifier,
                                   Map<String, String> manifestEntries, boolean repoLayout, String classifier)
        throws IOException
    {
        File carb = getCarbFile(group, name, baseVersion, outDir, qualifier, repoLayout, classifier);
        carb.getParentFile().mkdirs();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (manifestEntries != null)
        {
            for (Map.Entry<String, String> entry : manifestEntries.entrySet())
            {
                manifest.getMainAttributes().putValue(entry.getKey(), entry.getValue());
            }
        }
        JarHelper jar = new JarHelper(carb, 1, manifest);
        try
        {
            jar.append(carbDir, false);
        }
        finally
        {
            jar.close();
        }
        return carb;
    }

    private static File getOutputFile(Artifact artifact, File outDir, boolean repoLayout)
    {
        File file = new File(outDir, repoLayout ? artifact.getRepoPath() : artifact.getFileName());
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Writes a pom for each carb, so that repositories can resolve it.
     *
     * @return the poms, by their artifacts.
     */
    public static Map<Artifact, File> createCarbConsumptionFiles(Map<Artifact, File> carbs, File outDir, boolean repoLayout)
        throws IOException, DependencyManagementException
    {
        Map<Artifact, File> poms = new LinkedHashMap<Artifact, File>();
        for (Artifact carb : carbs.keySet())
        {
            Module module = DependencyManagementFactory.getInstance().getModule(carb.getGroup(), carb.getName(), carb.getVersion(), CARB_TYPE);
            Artifact pom = DependencyManagementFactory.getInstance().getArtifact(carb.getGroup(), carb.getName(), carb.getVersion(),
                                                                                 DependencyFileType.pom.name());
            pom.setClassifier(carb.getClassifier());
            File file = getOutputFile(pom, outDir, repoLayout);
            DependencyManagementFactory.getInstance().getDependencyFileHandler(DependencyFileType.pom).writeDependenciesFile(module, file);
            poms.put(pom, file);
        }
        return poms;
    }

    /**
     * Writes the component info of each component of the carbs: generic when it has a base carb,
     * with a file-map target for each targeted carb (known by its classifier, or by the target
     * identifier its group ends with).
     *
     * @return the component infos, by their artifacts (group com.oracle.cie.gdr.carb.info, type xml).
     */
    public static Map<Artifact, File> createComponentInfos(Map<Artifact, File> carbs, File outDir, String qualifier, boolean repoLayout)
        throws DataHandlerException
    {
        Map<String, ComponentInfo> infos = new LinkedHashMap<String, ComponentInfo>();
        Map<String, Artifact> artifacts = new LinkedHashMap<String, Artifact>();
        for (Artifact carb : carbs.keySet())
        {
            String key = carb.getName() + ":" + carb.getBaseVersion();
            ComponentInfo info = infos.get(key);
            if (info == null)
            {
                info = ComponentInfoHelper.getInstance().getRootWrapper();
                info.getDataHandler().setAttributeValue("name", carb.getName());
                info.getDataHandler().setAttributeValue("version", carb.getBaseVersion());
                info.getDataHandler().setAttributeValue("generic", "false");
                info.getDataHandler().addComplexValue("file-map-targets");
                infos.put(key, info);
                artifacts.put(key, qualifier != null && !qualifier.trim().isEmpty()
                    ? DependencyManagementFactory.getInstance().getArtifact(COMPONENT_INFO_GROUP, carb.getName(), carb.getBaseVersion(), "xml", qualifier)
                    : DependencyManagementFactory.getInstance().getArtifact(COMPONENT_INFO_GROUP, carb.getName(), carb.getBaseVersion(), "xml"));
            }
            String id = getTargetIdentifier(carb);
            if (id == null)
            {
                info.getDataHandler().setAttributeValue("generic", "true");
                continue;
            }
            IDataHandler target = info.getDataHandler().getComplexValue("file-map-targets")[0].addComplexValue("file-map-target");
            for (String part : id.split("\\."))
            {
                for (Integer value : EncodingService.decode(part.substring(2)))
                {
                    String name = part.startsWith("p_") ? PlatformInfoHelper.getInstance().getPlatformInfoHolder(value).getName()
                        : LocaleInfoHelper.getInstance().getLocaleInfoHolderById(value).getLocale().toString();
                    target.addComplexValue(part.startsWith("p_") ? "platform" : "locale").setAttributeValue("name", name);
                }
            }
        }
        Map<Artifact, File> files = new LinkedHashMap<Artifact, File>();
        for (Map.Entry<String, ComponentInfo> entry : infos.entrySet())
        {
            Artifact artifact = artifacts.get(entry.getKey());
            File file = getOutputFile(artifact, outDir, repoLayout);
            ComponentInfoHelper.getInstance().save(entry.getValue(), file);
            files.put(artifact, file);
        }
        return files;
    }

    private static String getTargetIdentifier(Artifact carb)
    {
        if (carb.getClassifier() != null)
        {
            return carb.getClassifier();
        }
        String id = null;
        String[] parts = carb.getGroup().split("\\.");
        for (int i = parts.length - 1; i >= 0 && (parts[i].startsWith("p_") || parts[i].startsWith("l_")); i--)
        {
            id = id == null ? parts[i] : parts[i] + "." + id;
        }
        return id;
    }

    /**
     * Writes a dependency file (pom or ivy) of the given coordinates that depends on the artifacts.
     */
    public static void createArtifactManifest(File file, Set<Artifact> artifacts, String group, String name, Version version,
                                              DependencyFileType type) throws IOException, DependencyManagementException
    {
        Module module = DependencyManagementFactory.getInstance().getModule(group, name, version, type.name());
        module.setDependencies(DependencyManagementHelper.convertToDependencies(artifacts, true));
        if (file.getAbsoluteFile().getParentFile() != null)
        {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        DependencyManagementFactory.getInstance().getDependencyFileHandler(type).writeDependenciesFile(module, file);
    }

    /**
     * Retrieves the carbs from the repositories (or their cache) and extracts them into outputDir,
     * giving the nginstall/stage structure of their components.
     */
    public static void extractCarbs(Set<Artifact> carbs, File outputDir, List<Repository> repositories)
        throws RestException, IOException
    {
        for (Artifact carb : carbs)
        {
            File file = RestFactory.getRestHandler().retrieveArtifact(carb, repositories, true);
            JarHelper jar = new JarHelper(file);
            try
            {
                jar.extract(outputDir, entry -> !entry.getPath().contains("META-INF"));
            }
            finally
            {
                jar.close();
            }
        }
    }

    /**
     * Writes, for each component, a definition without file maps in the nginstall/stage structure
     * under outputDir, for components that have nothing for the targets consumed.
     */
    public static void createEmptyComponents(Collection<Reference> components, File outputDir) throws DataHandlerException
    {
        for (Reference ref : components)
        {
            File dir = new File(outputDir, ComponentHelper.getInstance().getComponentArchiveCarbPath(ref.getName(), ref.getVersion()));
            dir.mkdirs();
            ComponentHelper.getInstance().save(new Component(ref.getName(), ref.getVersion()), new File(dir, ComponentHelper.COMPONENT_DEF_FILE_NAME));
        }
    }
}
