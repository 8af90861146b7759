/*
 * Describes one library of a feature set through its "library-type" data handler: type, name and
 * version, a comma-separated location list, generation and suppression flags, and nested include,
 * manifest, resolver, merged-classpath and POM-override elements. Identity uses name, version and
 * type in equals, hashCode and matches. The byte size is held only in memory and does not affect
 * identity.
 */
package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.LibraryResolvers;
import com.oracle.cie.gdr.dao.cmn.Manifest;
import com.oracle.cie.gdr.dao.cmn.MergedJarClasspath;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.pom.PomArtifact;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FeatureLibrary extends Reference
{
    
    /**
     * Splits the single "location" attribute into several locations.
     */
    private static final String LOCATION_SEPARATOR = ","; 
    
    public FeatureLibrary(IDataHandler dataHandler)
    {
        super(dataHandler);
    }
    
    public FeatureLibrary()
    {
        // Backs the library with a handler that FeatureSetHelper creates for the "library-type"
        // element.
        this(FeatureSetHelper.getInstance().create("library-type"));
    }

    public FeatureLibrary(String name, String type)
    {
        this();

        setName(name);
        setType(type);
    }

    public String getType()
    {
        return getStringAttribute("type");
    }

    public void setType(String type)
    {
        setAttribute("type", type);
    }

    /**
     * Builds a new set on each call, so changing it does not change the attribute. A missing
     * attribute gives an empty set. "a.jar,b.jar,a.jar" gives {a.jar, b.jar} because duplicates
     * collapse. Pieces are not trimmed, so "a.jar, b.jar" keeps " b.jar", and "a,,b" adds an empty
     * string.
     */
    public Set<String> getLocation()
    {
        Set<String> locations = new HashSet<String>();
        String location = getStringAttribute("location");
        if (location != null)
        {
            if (!location.contains(LOCATION_SEPARATOR))
            {
                locations.add(location);
            }
            else
            {
                // multiple locations are listed in one separated string
                for (String loc : location.split(LOCATION_SEPARATOR))
                {
                    locations.add(loc);
                }
            }
        }
        return locations;
    }

    public String getVisibility()
    {
        return getStringAttribute("visibility");
    }

    public Boolean getSuppressVersion()
    {
        return getBooleanAttribute("suppress-version");
    }

    public Boolean getSuppressPrefix()
    {
        return getBooleanAttribute("suppress-prefix");
    }

    public boolean getPomGen()
    {
        return getBooleanAttribute("pom-gen");
    }

    public void setPomGen(boolean pomGen)
    {
        setAttribute("pom-gen", pomGen);
    }

    public boolean getHK2Gen()
    {
        return getBooleanAttribute("hk2-gen");
    }

    public void setHK2Gen(boolean hk2Gen)
    {
        setAttribute("hk2-gen", hk2Gen);
    }

    /**
     * @return The location for the jar provided via hk2-location
     */
    public String getHK2Location()
    {
        return getStringAttribute("hk2-location");
    }
    
    public void setSymbol(String symbol)
    {
        setAttribute("symbol", symbol);
    }

    public String getSymbol()
    {
        return getStringAttribute("symbol");
    }

    public String getExtension()
    {
        return getStringAttribute("extension");
    }

    public List<FeatureLibraryInclude> getIncludes()
    {
        // Reads every "include" child element, each wrapped as a FeatureLibraryInclude.
        return getComplexValueWrappedList("include", FeatureLibraryInclude.class);
    }
    
    public void setIncludes(List<FeatureLibraryInclude> includes)
    {
        setComplexValueWrappedList("include", includes);
    }

    public Manifest getManifest()
    {
        // Each of these nested elements is read as a single occurrence and wrapped in its own
        // type.
        return getSingleOccuranceComplexValueWrapped("manifest", Manifest.class);
    }

    public LibraryResolvers getLibraryResolvers()
    {
        return getSingleOccuranceComplexValueWrapped("resolvers", LibraryResolvers.class);
    }

    public MergedJarClasspath getClasspathJars()
    {
        return getSingleOccuranceComplexValueWrapped("merged-jar-classpath", MergedJarClasspath.class);

    }

    public PomArtifact getDefaultPomOverride()
    {
        return getSingleOccuranceComplexValueWrapped("default-pom-override", PomArtifact.class);
    }

    public Boolean getIgnoreType()
    {
        return getBooleanAttribute("ignore-type");
    }

    public void setIgnoreType(Boolean ignoreType)
    {
        setAttribute("ignore-type", ignoreType);
    }

    public Boolean getIgnoreVersion()
    {
        return getBooleanAttribute("ignore-version");
    }

    public void setIgnoreVersion(Boolean ignoreVersion)
    {
        setAttribute("ignore-version", ignoreVersion);
    }

    /**
     * Stricter than equals. Type and name must be non-null and equal, and a null type or name
     * never matches, even against a library whose own value is null. Version matches when both are
     * null or both are equal. For a library of type "jar", name "x" and no version, matches("jar",
     * "x", null) is true, while matches("jar", "x", "1") and matches(null, "x", null) are false.
     */
    public boolean matches(String type, String name, String version)
    {
        String libType = getType();
        String libName = getName();
        String libVer = getVersion();

        return ( type != null && type.equals(libType) && 
            name != null && name.equals(libName) &&
            ( ( version == null && libVer == null) || (version != null && version.equals(libVer)) ) );
    }

    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so equal libraries share a hash code;
        // a null field adds 0.
        String thisName = getName();
        String thisVersion = getVersion();
        String thisType = getType();

        int result = (thisName != null ? thisName.hashCode() : 0);
        result = 31 * result + (thisVersion != null ? thisVersion.hashCode() : 0);
        result = 31 * result + (thisType != null ? thisType.hashCode() : 0);
        return result;
    }

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Compares exact classes, so a subclass instance is never equal to a plain FeatureLibrary.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        FeatureLibrary that = (FeatureLibrary)o;

        String thisName = getName();
        String thisVersion = getVersion();
        String thisType = getType();
        String thatName = that.getName();
        String thatVersion = that.getVersion();
        String thatType = that.getType();

        // Each field must be null on both sides or equal, so two libraries with null version and
        // type but the same name are equal.
        return  (thisName != null ? thisName.equals(thatName) : thatName == null) && (thisVersion != null ? thisVersion.equals(thatVersion) : thatVersion == null) && (thisType != null ? thisType.equals(thatType) : thatType == null);
    }

    /**
     * Held only in memory, not written to the data handler, and left out of equals and hashCode.
     */
    private long _size;

    public long getSize()
    {
        return _size;
    }

    public void setSize(long size)
    {
        _size = size;
    }
}
