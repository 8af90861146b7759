package com.oracle.cie.gdr.dao.pch;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * The metadata of a patch applied to components.
 */
public class Patch extends AbstractDataHandlerWrapper
{
    public Patch(IDataHandler dataHandler)
    {
        super(dataHandler);
    }
}
