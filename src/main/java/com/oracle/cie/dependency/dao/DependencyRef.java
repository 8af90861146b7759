package com.oracle.cie.dependency.dao;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * A required feature set, by name and either an exact version or version ranges.
 */
public class DependencyRef extends AbstractDataHandlerWrapper
{
    public DependencyRef(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getName()
    {
        return getStringAttribute("name");
    }

    public void setName(String name)
    {
        setAttribute("name", name);
    }

    public String getVersion()
    {
        return getStringAttribute("version");
    }

    public void setVersion(String version)
    {
        setAttribute("version", version);
    }

    public List<VersionRange> getVersionRanges()
    {
        return getComplexValueWrappedList("version-range", VersionRange.class);
    }

    public void setVersionRanges(List<VersionRange> versionRanges)
    {
        setComplexValueWrappedList("version-range", versionRanges);
    }

    /**
     * @return Whether the POMs generated for the feature set depend on this one.
     */
    public boolean hasPomGen()
    {
        return getBooleanAttribute("pom-gen");
    }

    @Override
    public String toString()
    {
        return getName() + " " + getVersion();
    }
}
