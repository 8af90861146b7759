/*
 * Builds one patch element of an inventory, created through the inventory helper, carrying the
 * patch id and the unique id as its two attributes.
 */
package com.oracle.cie.gdr.dao.inv;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InventoryHelper;

/**
 * An installed patch: its id and unique id.
 */
public class PatchReference extends AbstractDataHandlerWrapper
{
    public PatchReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public PatchReference(String patchId, String uniquePatchId)
    {
        this(InventoryHelper.getInstance().create("patch"));

        setAttribute("id", patchId);
        setAttribute("unique-id", uniquePatchId);
    }
}
