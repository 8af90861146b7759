/*
 * Wraps the release-versions element of a release version definition and lists its release-version
 * children, each pairing one version token with its value.
 */
package com.oracle.cie.gdr.dao.rvd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

public class ReleaseVersions extends AbstractDataHandlerWrapper
{
    public ReleaseVersions(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public List<ReleaseVersion> getReleaseVersions()
    {
        return getComplexValueWrappedList("release-version", ReleaseVersion.class);
    }
}
