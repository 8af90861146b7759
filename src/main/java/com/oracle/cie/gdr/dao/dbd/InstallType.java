/*
 * Reads and writes one install-type element of a distribution. The name constructor creates a
 * fresh element through the distribution helper. The default flag can be changed afterwards, while
 * the custom flag and localization keys are only read here. The full feature list is read as
 * wrapped references and replaced as a whole by setFullFeatures.
 */
package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * An install type of a distribution: a name, the default and custom flags and the feature sets it
 * installs in full.
 */
public class InstallType extends AbstractDataHandlerWrapper
{
    public InstallType(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public InstallType(String name)
    {
        this(DistributionHelper.getInstance().create("install-type"));

        // The name is set once here; there is no setter, so it cannot be renamed later.
        setAttribute("name", name);
    }

    public String getName()
    {
        return getStringAttribute("name");
    }

    public boolean isDefault()
    {
        return getBooleanAttribute("default");
    }

    public void setDefault(boolean isDefault)
    {
        setAttribute("default", isDefault);
    }

    public boolean isCustom()
    {
        return getBooleanAttribute("custom");
    }

    public String getExternalNameKey()
    {
        return getStringAttribute("external-name-key");
    }

    public String getDescriptionKey()
    {
        return getStringAttribute("description-key");
    }

    public List<FeatureSetReference> getFullFeatures()
    {
        return getComplexValueWrappedList("full-feature", FeatureSetReference.class);
    }

    /**
     * Holds copies of the references, so the references stay where they are.
     */
    public void setFullFeatures(Set<FeatureSetReference> fullFeatures)
    {
        // Each copy is a new data handler, so the caller's references keep their place in the tree
        // they came from.
        List<IDataHandler> copies = new ArrayList<IDataHandler>();
        for (FeatureSetReference ref : fullFeatures)
        {
            copies.add(ref.getDataHandler().copy());
        }
        // All copies are written in one call, in the set's iteration order, so a set without a
        // fixed order gives no fixed child order.
        getDataHandler().setComplexValue("full-feature", copies.toArray(new IDataHandler[copies.size()]));
    }
}
