package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * The registry of a home: its platform and the distributions installed in it.
 */
public class Registry extends AbstractDataHandlerWrapper
{
    public Registry(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    /**
     * @return the platform id of the home, null if not recorded.
     */
    public Integer getPlatform()
    {
        return getNumberAttribute("platform", Integer.class);
    }

    public List<DistributionInfo> getDistributions()
    {
        return getComplexValueWrappedList("distribution", DistributionInfo.class);
    }
}
