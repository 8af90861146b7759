/*
 * Builds one feature-set element of an inventory: it is created through the inventory helper,
 * given name, version, type and sub-type attributes, and holds its component group as the single
 * components child.
 */
package com.oracle.cie.gdr.dao.inv;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InventoryHelper;

/**
 * An installed feature set, its type and sub-type and its installed components.
 */
public class FeatureSetReference extends AbstractDataHandlerWrapper
{
    public FeatureSetReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public FeatureSetReference(String name, String version, ComponentGroupReference components, String type, String subType)
    {
        this(InventoryHelper.getInstance().create("feature-set"));

        setAttribute("name", name);
        setAttribute("version", version);
        setAttribute("type", type);
        setAttribute("sub-type", subType);
        // The components child is set after all four attributes, so the component group must
        // already be built.
        setSingleOccuranceComplexValueWrapped("components", components);
    }
}
