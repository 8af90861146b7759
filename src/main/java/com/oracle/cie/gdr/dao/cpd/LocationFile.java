package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A location file written at path under the home of symbol, naming the installed file content.
 */
public class LocationFile extends AbstractDataHandlerWrapper
{
    public LocationFile(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getSymbol()
    {
        return getStringAttribute("symbol");
    }

    public String getPath()
    {
        return getStringAttribute("path");
    }

    public String getContent()
    {
        return getStringAttribute("content");
    }
}
