package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * Root of the installer info of a shiphome: the packaging state of the components of each
 * distribution it holds.
 */
public class InstallerInfo extends AbstractDataHandlerWrapper
{
    public InstallerInfo(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public List<InstallerDistributionInfo> getDistributions()
    {
        return getComplexValueWrappedList("distribution", InstallerDistributionInfo.class);
    }
}
