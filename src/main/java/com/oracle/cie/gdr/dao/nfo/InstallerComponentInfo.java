package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;

/**
 * The packaging state of a component in a shiphome: whether it was packaged, and on which disk
 * (1 unless given).
 */
public class InstallerComponentInfo extends Reference
{
    public InstallerComponentInfo(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public boolean isPackaged()
    {
        return getBooleanAttribute("packaged");
    }

    public int getDisk()
    {
        return getNumberAttribute("disk", Integer.class, 1);
    }
}
