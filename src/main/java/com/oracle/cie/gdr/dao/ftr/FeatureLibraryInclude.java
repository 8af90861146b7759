package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;

/**
 * Names a component library that a feature library includes; an empty name includes them all.
 */
public class FeatureLibraryInclude extends AbstractDataHandlerWrapper
{
    public FeatureLibraryInclude(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public FeatureLibraryInclude(String name)
    {
        this(FeatureSetHelper.getInstance().create("include"));

        setAttribute("name", name);
    }

    public String getName()
    {
        return getStringAttribute("name");
    }
}
