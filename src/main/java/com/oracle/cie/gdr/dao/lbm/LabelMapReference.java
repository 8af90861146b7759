package com.oracle.cie.gdr.dao.lbm;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;

/**
 * A component of a label map mapping; without a version it stands for every version.
 */
public class LabelMapReference extends Reference
{
    public LabelMapReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }
}
