package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A reference to a component POM group, with the version range for its POMs.
 */
public class PomGroupRef extends AbstractDataHandlerWrapper
{
    public PomGroupRef(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getName()
    {
        return getStringAttribute("name");
    }

    public String getVersion()
    {
        return getStringAttribute("version");
    }

    public String getDependencyVersion()
    {
        return getStringAttribute("dependency-version");
    }

    @Override
    public String toString()
    {
        return getName() + " " + getVersion();
    }
}
