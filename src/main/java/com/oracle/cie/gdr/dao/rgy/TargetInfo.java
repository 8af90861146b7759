package com.oracle.cie.gdr.dao.rgy;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * An installed target of a component, known by the source it was installed from.
 */
public class TargetInfo extends AbstractDataHandlerWrapper
{
    public TargetInfo(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getSource()
    {
        return getStringAttribute("source");
    }
}
