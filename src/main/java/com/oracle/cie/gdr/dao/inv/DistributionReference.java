/*
 * Builds one distribution element of an inventory: it is created through the inventory helper,
 * given name and version attributes, and holds its feature set group as the single feature-sets
 * child.
 */
package com.oracle.cie.gdr.dao.inv;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.InventoryHelper;

/**
 * An installed distribution and its installed feature sets.
 */
public class DistributionReference extends AbstractDataHandlerWrapper
{
    public DistributionReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public DistributionReference(String name, String version, FeatureSetGroupReference featureSets)
    {
        this(InventoryHelper.getInstance().create("distribution"));

        setAttribute("name", name);
        setAttribute("version", version);
        // The feature set group must be complete before this constructor runs.
        setSingleOccuranceComplexValueWrapped("feature-sets", featureSets);
    }
}
