package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

/**
 * An include or exclude of a file group, optionally bound to an OS family.
 */
public class IncludeExclude extends Selection
{
    public IncludeExclude(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public IncludeExclude()
    {
        this(ComponentHelper.getInstance().create("include"));
    }

    public String getOsFamily()
    {
        return getStringAttribute("os-family");
    }
}
