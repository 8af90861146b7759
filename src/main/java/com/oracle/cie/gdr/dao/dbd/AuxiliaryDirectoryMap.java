package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * A named directory map of a distribution that an installation may choose instead of the main one.
 */
public class AuxiliaryDirectoryMap extends DirectoryMap
{
    public AuxiliaryDirectoryMap(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getName()
    {
        return getStringAttribute("name");
    }
}
