package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The libraries of one feature set: those of its components, by key, and its own feature
 * libraries, placed under the directory their symbol maps to in the directory map.
 */
public class LibraryTargetHolder
{
    private final FeatureSet _feature;
    private final DirectoryMap _directoryMap;
    private final Map<LibraryKey, List<LibraryTarget>> _libraryTargets = new LinkedHashMap<LibraryKey, List<LibraryTarget>>();
    private final Map<LibraryKey, FeatureLibrary> _featureLibraries = new LinkedHashMap<LibraryKey, FeatureLibrary>();

    public LibraryTargetHolder(FeatureSet feature, DirectoryMap directoryMap)
    {
        _feature = feature;
        _directoryMap = directoryMap;
    }

    public void addLibraryTarget(LibraryTarget target)
    {
        _libraryTargets.computeIfAbsent(target.getKey(), key -> new ArrayList<LibraryTarget>()).add(target);
    }

    public void addFeatureLibrary(FeatureLibrary library)
    {
        _featureLibraries.put(new LibraryKey(LibraryType.getLibraryType(library.getType()), library.getName(),
            getVersion(library), LibraryVisibility.getLibraryVisibility(library.getVisibility()), library.getPomGen()), library);
    }

    public FeatureSet getFeature()
    {
        return _feature;
    }

    /**
     * @return The keys of the component libraries.
     */
    public Collection<LibraryKey> getLibraryKeys()
    {
        return _libraryTargets.keySet();
    }

    public Collection<LibraryKey> getLibraryKeys(LibraryType type, String name, LibraryVersion version)
    {
        List<LibraryKey> keys = new ArrayList<LibraryKey>();
        for (LibraryKey key : _libraryTargets.keySet())
        {
            if (key.getType() == type && key.getName().equals(name) && version.equals(new LibraryVersion(key.getVersion())))
            {
                keys.add(key);
            }
        }
        return keys;
    }

    public List<LibraryTarget> getLibraryTargets(LibraryKey key)
    {
        return _libraryTargets.get(key);
    }

    public Collection<LibraryKey> getFeatureLibraryKeys()
    {
        return _featureLibraries.keySet();
    }

    /**
     * @return The feature library of the key, null for a component library key.
     */
    public FeatureLibrary getFeatureLibrary(LibraryKey key)
    {
        return _featureLibraries.get(key);
    }

    /**
     * @return The directory, relative to the home, that the library's symbol maps to; "" when it
     *         maps to none.
     */
    public String getProductHome(FeatureLibrary library, Mode mode) throws GdrException
    {
        if (library.getSymbol() == null || _directoryMap == null)
        {
            return "";
        }
        Collection<String> dirs = DistributionHelper.getInstance().getRootDirsForSymbol(_directoryMap, library.getSymbol());
        return dirs.isEmpty() ? "" : dirs.iterator().next();
    }

    /**
     * @return The feature library file at each of its locations, relative to its product home.
     */
    public List<String> getFeaturesetJarLocations(LibraryKey key)
    {
        FeatureLibrary library = _featureLibraries.get(key);
        return LibraryTarget.getJarLocations(library.getLocation(), LibraryTarget.getLibraryFileName(library.getName(),
            key.getVersion(), library.getSuppressVersion(), library.getExtension()));
    }

    private String getVersion(FeatureLibrary library)
    {
        return library.getVersion() != null ? library.getVersion() : ComponentHelper.getShortenedVersion(_feature.getVersion());
    }
}
