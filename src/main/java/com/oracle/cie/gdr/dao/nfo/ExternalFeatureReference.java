package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;

/**
 * A feature set that a distribution takes from another, installed distribution.
 */
public class ExternalFeatureReference extends Reference
{
    public ExternalFeatureReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }
}
