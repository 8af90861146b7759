package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.cpd.LibraryEntry;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A library of one component, placed under the product home of the component target its symbol
 * names (the first target when it names none).
 */
public class LibraryTarget
{
    private final Component _component;
    private final Library _library;
    private ComponentTarget _componentTarget;

    public LibraryTarget(Component component, Library library)
    {
        _component = component;
        _library = library;
        Collection<ComponentTarget> targets = component.getComponentTargets();
        if (targets != null)
        {
            for (ComponentTarget target : targets)
            {
                if (_componentTarget == null)
                {
                    _componentTarget = target;
                }
                if (library.getSymbol() != null && library.getSymbol().equals(target.getSymbol()))
                {
                    _componentTarget = target;
                    break;
                }
            }
        }
    }

    public Component getComponent()
    {
        return _component;
    }

    public Library getLibrary()
    {
        return _library;
    }

    /**
     * @return The library's own version, else the shortened version of its component.
     */
    public LibraryVersion getVersion()
    {
        return new LibraryVersion(_library.getVersion() != null ? _library.getVersion()
            : ComponentHelper.getShortenedVersion(_component.getVersion()));
    }

    public LibraryKey getKey()
    {
        return new LibraryKey(LibraryType.getLibraryType(_library.getType()), _library.getName(), getVersion().toString(),
                              LibraryVisibility.getLibraryVisibility(_library.getVisibility()), _library.getPomGen());
    }

    /**
     * @return The product home directory, relative to the home: the location of the component target.
     */
    public String getProductHome(Mode mode)
    {
        String location = _componentTarget != null ? _componentTarget.getLocation() : null;
        return location != null ? location : "";
    }

    /**
     * @return The library file at each of its locations, relative to the product home.
     */
    public List<String> getLibraryJarLocations()
    {
        return getJarLocations(_library.getLocation(), getLibraryFileName(_library.getName(), getVersion().toString(),
                               _library.getSuppressVersion(), _library.getExtension()));
    }

    /**
     * @return The entries of the library; packaging names each by the path it installs to in the home.
     */
    public Collection<LibraryEntryLocation> getEntryLocations(Mode mode)
    {
        List<LibraryEntryLocation> locations = new ArrayList<LibraryEntryLocation>();
        for (LibraryEntry entry : _library.getEntries())
        {
            locations.add(new LibraryEntryLocation(entry.getName(), this));
        }
        return locations;
    }

    static String getLibraryFileName(String name, String version, Boolean suppressVersion, String extension)
    {
        return name + (Boolean.TRUE.equals(suppressVersion) ? "" : "_" + version) + "." + (extension != null ? extension : "jar");
    }

    static List<String> getJarLocations(Set<String> locations, String fileName)
    {
        List<String> jarLocations = new ArrayList<String>();
        for (String location : locations)
        {
            jarLocations.add(location.trim() + "/" + fileName);
        }
        if (jarLocations.isEmpty())
        {
            jarLocations.add(fileName);
        }
        return jarLocations;
    }

    @Override
    public String toString()
    {
        return _library.getName() + " of " + _component;
    }
}
