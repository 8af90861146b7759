/*
 * Reads one feature set group: its localization keys, the feature-set-ref children it lists
 * directly, and its nested feature-set-group children. Reaching every reference in a group
 * therefore means recursing through getFeatureSetGroups.
 */
package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * A group of feature set references of a distribution; groups nest.
 */
public class FeatureSetGroup extends AbstractDataHandlerWrapper
{
    public FeatureSetGroup(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getDisplayNameKey()
    {
        return getStringAttribute("display-name-key");
    }

    public String getDescriptionKey()
    {
        return getStringAttribute("description-key");
    }

    /**
     * Only direct feature-set-ref children; references inside nested groups are not included.
     */
    public List<FeatureSetReference> getFeatures()
    {
        return getComplexValueWrappedList("feature-set-ref", FeatureSetReference.class);
    }

    public List<FeatureSetGroup> getFeatureSetGroups()
    {
        return getComplexValueWrappedList("feature-set-group", FeatureSetGroup.class);
    }
}
