/*
 * Works out, for each selected file map of a patched component, which of its files differ from the
 * base component, and builds delta file maps from them. diff(File, File) reads both component
 * definitions out of their carbs and passes them to diff(Component, Component). That method clears
 * the shared delta list and pairs each patched file map with a base file map. It reads each
 * target's bytes out of the data files and asks isChanged about each one. Changed bytes are
 * written to disk before createDeltaFileMap and keepChanged prune a copy of the file map down to
 * them. The filterer and report given through setters are read during diff.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.JarDiff;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FileTarget;
import com.oracle.cie.gdr.carbdiff.handlers.PropertiesDiffHandler;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Directory;
import com.oracle.cie.gdr.dao.cpd.FileGroup;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.pad.TextFileDiffFilter;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.services.PlatformService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Diffs the file maps of a patched component against those of its base, file by file, comparing
 * the entries of their data files (jars by their entries, .properties files by their keys). The
 * delta of a file map keeps its changed and added files, sourced from copies under
 * &lt;delta&gt;/distPatched/&lt;name&gt;/&lt;version&gt; and marked with the strategy, and a
 * delete entry for each file the patch no longer has.
 */
public class DefaultCarbDiffHandler implements CarbDiffHandler
{
    /**
     * The action written on every file a delta keeps; when null, each kept file keeps its own
     * action. Removed files always get the delete action instead.
     */
    private final Strategy _strategy;
    /**
     * Root under which the changed files are copied, inside the distPatched directory.
     */
    private final File _deltaDestination;
    /**
     * Platform name that isSelected turns into an id.
     */
    private final String _platform;
    private final boolean _excludeGeneric;
    /**
     * Looked up by the name getDataFileName derives from a component and file map; a name with no
     * entry leaves that side without bytes.
     */
    private final Map<String, File> _baseDataFiles;
    private final Map<String, File> _patchedDataFiles;
    private TextFileDiffFilter _textFileDiffFilter;
    /**
     * Optional; when set, it is asked first and a false answer skips the file map.
     */
    private FileMapFilterer _fileMapFilterer;
    /**
     * Optional; receives an added, changed or removed entry per file, and is handed to JarDiff
     * when jars are compared.
     */
    private DiffReport _report;
    private boolean _includeParentClass;
    /**
     * Rebuilt by each call of diff(Component, Component); the getter returns this same list, so a
     * later diff clears what an earlier caller holds.
     */
    private final List<FileMap> _deltaFileMaps = new ArrayList<FileMap>();

    /**
     * @param platform the platform diffed: file maps for other platforms are left out; null for
     * all.
     * @param excludeGeneric true to leave out the file maps without platforms.
     * @param baseDataFiles the data files of the base carb, by file name.
     * @param patchedDataFiles the data files of the patched carb, by file name.
     */
    public DefaultCarbDiffHandler(Strategy strategy, File deltaDestination, String platform, boolean excludeGeneric,
                                  Map<String, File> baseDataFiles, Map<String, File> patchedDataFiles)
    {
        _strategy = strategy;
        _deltaDestination = deltaDestination;
        _platform = platform;
        _excludeGeneric = excludeGeneric;
        _baseDataFiles = baseDataFiles;
        _patchedDataFiles = patchedDataFiles;
    }

    public void setTextFileDiffFilter(TextFileDiffFilter textFileDiffFilter)
    {
        _textFileDiffFilter = textFileDiffFilter;
    }

    public void setFileMapFilterer(FileMapFilterer fileMapFilterer)
    {
        _fileMapFilterer = fileMapFilterer;
    }

    public void setDiffReport(DiffReport report)
    {
        _report = report;
    }

    public void setIncludeParentClass(boolean includeParentClass)
    {
        _includeParentClass = includeParentClass;
    }

    public List<FileMap> getDeltaFileMaps()
    {
        return _deltaFileMaps;
    }

    public boolean diff(File baseCarb, File patchCarb) throws CarbDiffException
    {
        try
        {
            return diff(CarbDiffUtils.getComponentFromCarb(baseCarb), CarbDiffUtils.getComponentFromCarb(patchCarb));
        }
        catch (IOException | DataHandlerException e)
        {
            throw new CarbDiffException("Unable to read the component of " + baseCarb + " or " + patchCarb, e);
        }
    }

    public boolean diff(Component baseComponent, Component patchComponent) throws CarbDiffException
    {
        // Starts from an empty list so the deltas of an earlier run do not mix with this one.
        _deltaFileMaps.clear();
        // For example, component "foo" at version "1.2" gets its changed files copied under
        // <delta>/distPatched/foo/1.2.
        File patchedDir = new File(_deltaDestination, CarbDiff.DIST_PATCHED + File.separator + patchComponent.getName()
            + File.separator + patchComponent.getVersion());
        try
        {
            for (FileMap fileMap : patchComponent.getFileMaps())
            {
                if (!isSelected(fileMap))
                {
                    continue;
                }
                // The base may have no matching file map; its targets are then empty and every
                // patched file counts as added.
                FileMap baseFileMap = getFileMap(baseComponent, fileMap);
                Map<String, FileTarget> patchTargets = ComponentHelper.getInstance().getCarbDiffFileTargets(patchComponent, fileMap);
                Map<String, FileTarget> baseTargets = baseFileMap != null
                    ? ComponentHelper.getInstance().getCarbDiffFileTargets(baseComponent, baseFileMap)
                    : Collections.<String, FileTarget>emptyMap();
                // A missing data file gives null, so read returns null and the target is skipped.
                File patchJar = _patchedDataFiles.get(getDataFileName(patchComponent, fileMap));
                File baseJar = baseFileMap != null ? _baseDataFiles.get(getDataFileName(baseComponent, baseFileMap)) : null;

                Map<String, File> changed = new LinkedHashMap<String, File>();
                for (FileTarget target : patchTargets.values())
                {
                    // Directories, and targets with no entry in the patch data file, are skipped
                    // and never reported.
                    byte[] patched = target.isFile() ? read(patchJar, target) : null;
                    if (patched == null)
                    {
                        continue;
                    }
                    // Targets are paired by dest; a base target that is absent leaves original
                    // null, which the default isChanged treats as added.
                    FileTarget baseTarget = baseTargets.get(target.getDest());
                    byte[] original = baseTarget != null ? read(baseJar, baseTarget) : null;
                    if (isChanged(target.getDest(), original, patched))
                    {
                        // The copy keeps the dest's relative path, for example dest "lib/a.jar"
                        // becomes <patchedDir>/lib/a.jar; the parent directories are created
                        // first.
                        File copy = new File(patchedDir, target.getDest());
                        copy.getParentFile().mkdirs();
                        Files.write(copy.toPath(), patched);
                        // Keyed by dest, the same full relative path that keepChanged rebuilds
                        // from the group tree when it looks files up.
                        changed.put(target.getDest(), copy);
                        report(target.getDest(), original == null ? "added" : "changed");
                    }
                }
                List<String> removed = new ArrayList<String>();
                // A base file whose dest is not a key of the patch targets is one the patch
                // dropped. It gets a delete entry in the delta.
                for (FileTarget target : baseTargets.values())
                {
                    if (target.isFile() && !patchTargets.containsKey(target.getDest()))
                    {
                        removed.add(target.getDest());
                        report(target.getDest(), "removed");
                    }
                }
                // A file map with neither changes nor removals adds nothing to the delta.
                if (!changed.isEmpty() || !removed.isEmpty())
                {
                    _deltaFileMaps.add(createDeltaFileMap(fileMap, changed, removed));
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including writing the copies, is wrapped with the patched component
            // named.
            throw new CarbDiffException("Unable to diff the file maps of " + patchComponent, e);
        }
        // True when at least one file map yielded a delta.
        return !_deltaFileMaps.isEmpty();
    }

    /**
     * @return whether the file differs from the base; a jar is compared by its entries.
     */
    protected boolean isChanged(String dest, byte[] original, byte[] patched) throws Exception
    {
        // The checks run from cheapest to dearest. A file the base lacks is new, equal bytes are
        // unchanged, and other differing non-jar files are changed. Only jars whose bytes differ
        // reach JarDiff.
        if (original == null)
        {
            return true;
        }
        if (Arrays.equals(original, patched))
        {
            return false;
        }
        if (!dest.endsWith(".jar"))
        {
            return true;
        }
        // JarDiff works on files, so both byte arrays are written to temporary jars first.
        File originalJar = File.createTempFile("carbdiff", ".jar");
        File patchedJar = File.createTempFile("carbdiff", ".jar");
        try
        {
            Files.write(originalJar.toPath(), original);
            Files.write(patchedJar.toPath(), patched);
            // With no report set, a throwaway report collects the JarDiff findings.
            DiffReport report = _report != null ? _report : new DiffReport();
            // The result is JarDiff's answer, with .properties entries compared by key. So two
            // jars whose bytes differ can still count as unchanged.
            return new JarDiff(report, new PropertiesDiffHandler(report)).diff(originalJar, patchedJar);
        }
        finally
        {
            // The temporary jars are deleted even when the comparison throws.
            originalJar.delete();
            patchedJar.delete();
        }
    }

    private void report(String dest, String description)
    {
        if (_report != null)
        {
            _report.addDiff(dest, description, null);
        }
    }

    private boolean isSelected(FileMap fileMap)
    {
        if (_fileMapFilterer != null && !_fileMapFilterer.accept(fileMap))
        {
            return false;
        }
        // File maps without platforms are generic. They are kept unless excludeGeneric is set,
        // whatever the platform.
        if (fileMap.getPlatforms().isEmpty())
        {
            return !_excludeGeneric;
        }
        // A null id, from no platform or a name the helper gives no id for, selects the file map.
        // Otherwise its platforms must be supported for that one id.
        Integer id = _platform != null ? PlatformInfoHelper.getInstance().getId(_platform) : null;
        return id == null || PlatformService.getPlatformService(Collections.singleton(id)).isSupported(fileMap.getPlatforms());
    }

    private static FileMap getFileMap(Component component, FileMap fileMap)
    {
        for (FileMap candidate : component.getFileMaps())
        {
            // Patch file maps are skipped, so a patched map is only ever paired with a base map
            // that is not a patch. Symbol, platforms and locales must all match.
            if (candidate.getSymbol().equals(fileMap.getSymbol()) && candidate.getPlatforms().equals(fileMap.getPlatforms())
                && candidate.getLocales().equals(fileMap.getLocales()) && !candidate.isPatch())
            {
                return candidate;
            }
        }
        return null;
    }

    private static String getDataFileName(Component component, FileMap fileMap)
    {
        // Only the component and file map decide the source name; the other arguments are left
        // null.
        return new ComponentTarget(component, fileMap, null, null, null, null, null).getSource();
    }

    /**
     * @return the bytes of the target's entry (named by its source, else its dest) in the data
     * file, null if there is none.
     */
    private static byte[] read(File dataFile, FileTarget target) throws IOException
    {
        if (dataFile == null)
        {
            return null;
        }
        JarHelper jar = new JarHelper(dataFile);
        try
        {
            // The source name is tried first and the dest is the fallback. The first one present
            // as a jar entry is read in full.
            for (String name : new String[] { target.getSource(), target.getDest() })
            {
                if (name != null && jar.getJarEntry(name) != null)
                {
                    try (InputStream in = jar.getInputStream(name))
                    {
                        return in.readAllBytes();
                    }
                }
            }
            return null;
        }
        finally
        {
            jar.close();
        }
    }

    /**
     * @return a copy of the file map with only its changed files, sourced from their copies and
     * marked with the strategy, and a delete entry for each removed file.
     */
    private FileMap createDeltaFileMap(FileMap fileMap, Map<String, File> changed, List<String> removed)
    {
        // The delta is built on copy() of the file map's data handler and then pruned. Only dests
        // found in changed survive.
        FileMap delta = new FileMap(fileMap.getDataHandler().copy());
        // An empty parent path, since top-level dests are keyed without a leading directory.
        keepChanged(delta, "", changed);
        for (String dest : removed)
        {
            // Fully qualified because java.io.File is imported under the same simple name.
            com.oracle.cie.gdr.dao.cpd.File file = new com.oracle.cie.gdr.dao.cpd.File();
            file.setDest(dest);
            // Removed files always get the delete action, whatever _strategy is.
            file.setAction(Strategy.Delete.getXmlName());
            delta.addFile(file);
        }
        return delta;
    }

    private boolean keepChanged(FileGroup group, String parentPath, Map<String, File> changed)
    {
        // Adds a slash only when needed. For example, parent "lib" and file "a.jar" give
        // "lib/a.jar", while the empty top-level path gives just "a.jar".
        String prefix = parentPath.isEmpty() || parentPath.endsWith("/") ? parentPath : parentPath + "/";
        List<com.oracle.cie.gdr.dao.cpd.File> files = group.getFiles();
        for (Iterator<com.oracle.cie.gdr.dao.cpd.File> it = files.iterator(); it.hasNext();)
        {
            com.oracle.cie.gdr.dao.cpd.File file = it.next();
            File copy = changed.get(prefix + file.getDest());
            if (copy == null)
            {
                it.remove();
                continue;
            }
            // The source now points at the copy's absolute path and the jar entry is cleared. The
            // file is then taken from the copy, not from the data file.
            file.setSource(copy.getAbsolutePath());
            file.setJarEntry(null);
            if (_strategy != null)
            {
                file.setAction(_strategy.getXmlName());
            }
        }
        // The list was pruned in place through the iterator and is then set back on the group.
        group.setFiles(files);
        List<Directory> dirs = group.getDirectories();
        for (Iterator<Directory> it = dirs.iterator(); it.hasNext();)
        {
            Directory dir = it.next();
            // Recursive; a directory with no dest adds nothing to the path. A directory left with
            // neither files nor subdirectories is removed.
            if (!keepChanged(dir, prefix + (dir.getDest() != null ? dir.getDest() : ""), changed))
            {
                it.remove();
            }
        }
        group.setDirectories(dirs);
        // True when the group still holds something, which tells the caller whether to keep it.
        return !files.isEmpty() || !dirs.isEmpty();
    }
}
