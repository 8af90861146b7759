package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;

import java.util.List;

/**
 * A component installed in a home, with the targets (file maps) installed.
 */
public class ComponentInfo extends Reference
{
    public ComponentInfo(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public List<TargetInfo> getTargets()
    {
        return getComplexValueWrappedList("target", TargetInfo.class);
    }
}
