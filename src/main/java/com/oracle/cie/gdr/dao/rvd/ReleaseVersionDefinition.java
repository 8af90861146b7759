package com.oracle.cie.gdr.dao.rvd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A release version definition document (release-version-def): the values of the version tokens
 * of a release.
 */
public class ReleaseVersionDefinition extends AbstractDataHandlerWrapper
{
    public ReleaseVersionDefinition(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public ReleaseVersions getReleaseVersions()
    {
        return getSingleOccuranceComplexValueWrapped("release-versions", ReleaseVersions.class);
    }
}
