/*
 * Wraps a library-ref element and gives read-only access to its type, name and version attributes;
 * a POM artifact reaches it through its library-ref child.
 */
package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A reference to a library by type, name and version.
 */
public class PomLibraryRef extends AbstractDataHandlerWrapper
{
    public PomLibraryRef(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getType()
    {
        return getStringAttribute("type");
    }

    public String getName()
    {
        return getStringAttribute("name");
    }

    public String getVersion()
    {
        return getStringAttribute("version");
    }
}
