package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A POM file under the home of symbol, suppressed or taken as is (static).
 */
public class PomReference extends AbstractDataHandlerWrapper
{
    public PomReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getSymbol()
    {
        return getStringAttribute("symbol");
    }

    public String getFile()
    {
        return getStringAttribute("file");
    }
}
