/*
 * Wraps or builds a feature-sets element of an inventory; the list constructor creates it through
 * the inventory helper and writes each reference as a feature-set child in list order.
 */
package com.oracle.cie.gdr.dao.inv;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InventoryHelper;

import java.util.List;

/**
 * The installed feature sets of a distribution.
 */
public class FeatureSetGroupReference extends AbstractDataHandlerWrapper
{
    public FeatureSetGroupReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public FeatureSetGroupReference(List<FeatureSetReference> featureSets)
    {
        this(InventoryHelper.getInstance().create("feature-sets"));

        setComplexValueWrappedList("feature-set", featureSets);
    }
}
