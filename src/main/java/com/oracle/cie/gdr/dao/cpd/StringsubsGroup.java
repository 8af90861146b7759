package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A group of files to which string substitutions apply.
 */
public class StringsubsGroup extends AbstractDataHandlerWrapper
{
    public StringsubsGroup(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getId()
    {
        return getStringAttribute("id");
    }
}
