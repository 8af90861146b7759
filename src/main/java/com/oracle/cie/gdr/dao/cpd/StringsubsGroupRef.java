package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

/**
 * A reference by id to a string substitution group, in a stringsubs definition.
 */
public class StringsubsGroupRef extends AbstractDataHandlerWrapper
{
    public StringsubsGroupRef(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public StringsubsGroupRef(String id)
    {
        this(ComponentHelper.getInstance().create(ComponentHelper.STRINGSUBS_NAMESPACE, "group-ref"));
        setAttribute("id", id);
    }
}
