/*
 * Wraps or builds a components element of an inventory tree; the list constructor creates it
 * through the inventory helper and writes each reference as a component child in list order.
 */
package com.oracle.cie.gdr.dao.inv;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InventoryHelper;

import java.util.List;

/**
 * The installed components of a feature set.
 */
public class ComponentGroupReference extends AbstractDataHandlerWrapper
{
    public ComponentGroupReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public ComponentGroupReference(List<ComponentReference> components)
    {
        this(InventoryHelper.getInstance().create("components"));

        setComplexValueWrappedList("component", components);
    }
}
