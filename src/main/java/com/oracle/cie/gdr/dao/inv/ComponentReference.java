/*
 * Builds one component element of an inventory: it is created through the inventory helper, given
 * name and version attributes, and holds the patches group as its single patches child.
 */
package com.oracle.cie.gdr.dao.inv;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InventoryHelper;

/**
 * An installed component and its installed patches.
 */
public class ComponentReference extends AbstractDataHandlerWrapper
{
    public ComponentReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public ComponentReference(String name, String version, PatchGroupReference patches)
    {
        this(InventoryHelper.getInstance().create("component"));

        setAttribute("name", name);
        setAttribute("version", version);
        // The patch group must be built before the component that holds it.
        setSingleOccuranceComplexValueWrapped("patches", patches);
    }
}
