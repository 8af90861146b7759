package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

/**
 * An include of a library entry: the jar entries of the entry that belong to the library.
 */
public class Include extends Selection
{
    public Include(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Include()
    {
        this(ComponentHelper.getInstance().create("include"));
    }
}
