/*
 * Wraps one release-version element, reading the token attribute that names a version token and
 * the value attribute set for that token; neither can be changed here.
 */
package com.oracle.cie.gdr.dao.rvd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * The value of one version token.
 */
public class ReleaseVersion extends AbstractDataHandlerWrapper
{
    public ReleaseVersion(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getToken()
    {
        return getStringAttribute("token");
    }

    public String getValue()
    {
        return getStringAttribute("value");
    }
}
