/*
 * Wraps or builds a distributions element of an inventory; the list constructor creates it through
 * the inventory helper and writes each reference as a distribution child in list order.
 */
package com.oracle.cie.gdr.dao.inv;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InventoryHelper;

import java.util.List;

/**
 * The installed distributions of a home.
 */
public class DistributionGroupReference extends AbstractDataHandlerWrapper
{
    public DistributionGroupReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public DistributionGroupReference(List<DistributionReference> distributions)
    {
        this(InventoryHelper.getInstance().create("distributions"));

        setComplexValueWrappedList("distribution", distributions);
    }
}
