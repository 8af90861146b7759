package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * The string substitutions of a component: groups of files and the change pairs applied to them.
 */
public class Stringsubs extends AbstractDataHandlerWrapper
{
    public Stringsubs(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public List<StringsubsGroup> getGroups()
    {
        return getComplexValueWrappedList("group", StringsubsGroup.class);
    }

    public IDataHandler[] getChangePairs()
    {
        return getDataHandler().getComplexValue("change-pair");
    }
}
