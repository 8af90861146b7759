/*
 * Wraps or builds a patches element of an inventory; the list constructor creates it through the
 * inventory helper and writes each reference as a patch child in list order.
 */
package com.oracle.cie.gdr.dao.inv;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InventoryHelper;

import java.util.List;

/**
 * The installed patches of a component.
 */
public class PatchGroupReference extends AbstractDataHandlerWrapper
{
    public PatchGroupReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public PatchGroupReference(List<PatchReference> patches)
    {
        this(InventoryHelper.getInstance().create("patches"));

        setComplexValueWrappedList("patch", patches);
    }
}
