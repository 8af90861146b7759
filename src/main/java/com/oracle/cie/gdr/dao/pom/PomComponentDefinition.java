package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * A POM of a component for its files (locations), one of its libraries (library-ref) or the
 * repository files with an id (refid).
 */
public class PomComponentDefinition extends PomArtifact
{
    public PomComponentDefinition(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public List<PomFile> getLocations()
    {
        return getComplexValueWrappedList("location", PomFile.class);
    }

    public String getRefId()
    {
        return getStringAttribute("refid");
    }

    public boolean getIncludeInAggregatePom()
    {
        return getBooleanAttribute("include-in-aggregate-pom");
    }
}
