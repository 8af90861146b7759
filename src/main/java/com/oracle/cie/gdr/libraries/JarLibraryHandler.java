/*
 * Turns library keys into work orders queued with LibraryProcessorManager: one order per jar
 * location, each carrying a map from entry file to its include names. The home and installer
 * wrapper must be set before processing. The wrapper lets a feature library include feature
 * libraries of other feature sets when no component library of its own matches. Paths are built by
 * joining the home or product home with "/" and the location relative to it.
 */
package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.LibraryEntry;
import com.oracle.cie.gdr.dao.cpd.Selection;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureLibraryInclude;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates manifest and merged-jar libraries. A component library holds the component's entries;
 * a feature library holds the component libraries of the feature set its includes name (all of
 * them for an empty name), or, when none of the feature set has that name, the feature library of
 * that name of another feature set.
 */
public class JarLibraryHandler implements LibraryHandler
{
    /**
     * Takes precedence over the wrapper's home directory whenever it is set.
     */
    private Home _home;
    /**
     * Needed to look up other feature sets; when it is null that fallback is skipped.
     */
    private LibraryInstallerWrapper _installerWrapper;

    public void setHome(Home home)
    {
        _home = home;
    }

    public void setInstallerWrapper(LibraryInstallerWrapper installerWrapper)
    {
        _installerWrapper = installerWrapper;
    }

    /**
     * @return The paths of the library of the target, based on the home directory: callers put the
     *         product home in front of what follows the home.
     */
    public List<String> getAbsoluteComponentJarPaths(LibraryKey key, LibraryTarget target)
    {
        return getHomeBasedPaths(target.getLibraryJarLocations());
    }

    /**
     * @return The paths of the feature library, based on the home directory as above.
     */
    public List<String> getAbsoluteFeaturesetJarPaths(LibraryKey key, LibraryTargetHolder holder)
    {
        return getHomeBasedPaths(holder.getFeaturesetJarLocations(key));
    }

    /**
     * @return The component library jars (with their target) or other feature libraries (without)
     *         the feature library of the key holds, by their path relative to the home.
     */
    public Collection<LibraryEntryLocation> getFeatureLibraryEntryLocations(LibraryTargetHolder holder, LibraryKey key)
        throws GdrException
    {
        List<LibraryEntryLocation> locations = new ArrayList<LibraryEntryLocation>();
        for (FeatureLibraryInclude include : holder.getFeatureLibrary(key).getIncludes())
        {
            // A null include name is treated as empty, which matches every generated component
            // library of the feature set.
            String name = include.getName() != null ? include.getName() : "";
            boolean found = false;
            for (LibraryKey componentKey : holder.getLibraryKeys())
            {
                if ((name.isEmpty() || name.equals(componentKey.getName())) && isGenerated(componentKey))
                {
                    for (LibraryTarget target : holder.getLibraryTargets(componentKey))
                    {
                        found = true;
                        // Only the first jar location of each target is used, and it is resolved
                        // with a null mode.
                        locations.add(new LibraryEntryLocation(target.getProductHome(null) + "/"
                            + target.getLibraryJarLocations().get(0), target));
                    }
                }
            }
            // Another feature set's libraries are searched only when nothing in this holder
            // matched and the include names a library.
            if (!found && !name.isEmpty() && _installerWrapper != null)
            {
                locations.addAll(getOtherFeatureLibraries(holder, name));
            }
        }
        return locations;
    }

    public void process(LibraryTargetHolder holder, LibraryKey key, Mode mode) throws GdrException
    {
        // Any library type other than manifest is merged, meaning component library contents are
        // copied in rather than referenced.
        boolean merged = !key.getType().isManifest();
        FeatureLibrary featureLibrary = holder.getFeatureLibrary(key);
        if (featureLibrary == null)
        {
            // Without a feature library the key names a component library, and each of its targets
            // is written from its own entries.
            for (LibraryTarget target : holder.getLibraryTargets(key))
            {
                Map<File, List<String>> entries = new LinkedHashMap<File, List<String>>();
                addEntries(target, entries);
                for (String location : target.getLibraryJarLocations())
                {
                    // Every jar location gets its own work order with the same entry map; the flag
                    // is whether the library lists classpath jars.
                    LibraryProcessorManager.addWorkOrder(getFile(target.getProductHome(mode) + "/" + location), key,
                        target.getLibrary().getClasspathJars() != null, entries, target.getComponent(), mode);
                }
            }
            return;
        }
        Map<File, List<String>> entries = new LinkedHashMap<File, List<String>>();
        for (LibraryEntryLocation location : getFeatureLibraryEntryLocations(holder, key))
        {
            // A merged library takes the component library's own entries and their includes. A
            // manifest library, or a library from another feature set, is referenced as a whole
            // jar with null includes.
            if (merged && location.getLibraryTarget() != null)
            {
                addEntries(location.getLibraryTarget(), entries);
            }
            else
            {
                entries.put(getFile(location.getFullPath()), null);
            }
        }
        for (String location : holder.getFeaturesetJarLocations(key))
        {
            LibraryProcessorManager.addWorkOrder(getFile(holder.getProductHome(featureLibrary, mode) + "/" + location), key,
                featureLibrary.getClasspathJars() != null, entries, holder.getFeature(), mode);
        }
    }

    private void addEntries(LibraryTarget target, Map<File, List<String>> entries)
    {
        for (LibraryEntry entry : target.getLibrary().getEntries())
        {
            // Null includes means the whole entry, which is also the case for an empty include
            // list.
            List<String> includes = null;
            if (entry.getIncludes() != null && !entry.getIncludes().isEmpty())
            {
                includes = new ArrayList<String>();
                for (Selection include : entry.getIncludes())
                {
                    includes.add(include.getName());
                }
            }
            // A later entry with the same file replaces the includes of an earlier one.
            entries.put(getFile(entry.getName()), includes);
        }
    }

    private List<LibraryEntryLocation> getOtherFeatureLibraries(LibraryTargetHolder holder, String name) throws GdrException
    {
        List<LibraryEntryLocation> locations = new ArrayList<LibraryEntryLocation>();
        Map<FeatureSet, LibraryTargetHolder> holders;
        try
        {
            holders = _installerWrapper.getLibraryTargets();
        }
        catch (GdrException e)
        {
            // GdrException passes through unchanged; other failures are wrapped as
            // LibraryHandlerException.
            throw e;
        }
        catch (Exception e)
        {
            throw new LibraryHandlerException(e);
        }
        for (LibraryTargetHolder other : holders.values())
        {
            // The holder being processed is skipped, since its own libraries were searched
            // already.
            if (other == holder)
            {
                continue;
            }
            for (LibraryKey otherKey : other.getFeatureLibraryKeys())
            {
                if (name.equals(otherKey.getName()) && isGenerated(otherKey))
                {
                    // As with component libraries, only the first jar location of the matching
                    // feature library is used.
                    locations.add(new LibraryEntryLocation(other.getProductHome(other.getFeatureLibrary(otherKey), null)
                        + "/" + other.getFeaturesetJarLocations(otherKey).get(0), null));
                }
            }
        }
        return locations;
    }

    static boolean isGenerated(LibraryKey key)
    {
        // A key counts as generated only if neither its type is none or runtime nor its visibility
        // is none.
        return !key.getType().isNone() && !key.getType().isRuntime() && !key.getVisibility().isNone();
    }

    private File getHomeDir()
    {
        // Without a home, the installer wrapper must be set or this throws a NullPointerException.
        return _home != null ? _home.getHome() : _installerWrapper.getHomeDir();
    }

    private File getFile(String homeRelativePath)
    {
        return new File(getHomeDir(), homeRelativePath);
    }

    private List<String> getHomeBasedPaths(List<String> locations)
    {
        List<String> paths = new ArrayList<String>();
        for (String location : locations)
        {
            paths.add(getHomeDir().getPath() + "/" + location);
        }
        return paths;
    }
}
