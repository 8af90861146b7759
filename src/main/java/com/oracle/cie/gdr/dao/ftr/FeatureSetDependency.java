package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.dependency.dao.Dependency;
import com.oracle.cie.gdr.dao.cmn.Reference;

/**
 * Dependencies that stand in for those of the named feature set.
 */
public class FeatureSetDependency extends Reference
{
    public FeatureSetDependency(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Dependency getDependency(boolean create)
    {
        return getSingleOccuranceComplexValueWrapped("dependencies", Dependency.class, create);
    }
}
