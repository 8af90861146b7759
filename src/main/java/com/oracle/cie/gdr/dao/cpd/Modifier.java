package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * A modifier type applied to the entries of a directory that the selection matches.
 */
public class Modifier extends SelectionRefId
{
    public Modifier(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getType()
    {
        return getStringAttribute("type");
    }
}
