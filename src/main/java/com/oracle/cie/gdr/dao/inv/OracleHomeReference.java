/*
 * Builds the root home element of an inventory tree: a path attribute and a single distributions
 * child. Each constructor in this package takes its finished children, so the tree is built from
 * the patches upward and this element comes last.
 */
package com.oracle.cie.gdr.dao.inv;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InventoryHelper;

/**
 * Root of an inventory dump: the home path and its installed distributions.
 */
public class OracleHomeReference extends AbstractDataHandlerWrapper
{
    public OracleHomeReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public OracleHomeReference(String homePath, DistributionGroupReference distributions)
    {
        this(InventoryHelper.getInstance().create("oracle-home"));

        setAttribute("path", homePath);
        setSingleOccuranceComplexValueWrapped("distributions", distributions);
    }
}
