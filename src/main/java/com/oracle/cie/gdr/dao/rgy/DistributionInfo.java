package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;

import java.util.List;

/**
 * A distribution installed in a home, with the components it installed.
 */
public class DistributionInfo extends Reference
{
    public DistributionInfo(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public List<ComponentInfo> getComponents()
    {
        return getComplexValueWrappedList("component", ComponentInfo.class);
    }
}
