package com.oracle.cie.gdr.dao.dei;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * The deinstall information recorded in the inventory of a home.
 */
public class DeInstallInfo extends AbstractDataHandlerWrapper
{
    public DeInstallInfo(IDataHandler dataHandler)
    {
        super(dataHandler);
    }
}
