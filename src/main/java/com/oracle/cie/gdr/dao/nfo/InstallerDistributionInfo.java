package com.oracle.cie.gdr.dao.nfo;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;

import java.util.List;

/**
 * The installer info of one distribution: for each of its feature sets, a "feature-set" child
 * holding the component infos.
 */
public class InstallerDistributionInfo extends Reference
{
    public InstallerDistributionInfo(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public List<Reference> getFeatureSets()
    {
        return getComplexValueWrappedList("feature-set", Reference.class);
    }
}
