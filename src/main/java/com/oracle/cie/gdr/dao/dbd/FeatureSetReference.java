package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.DistributionHelper;

/**
 * A reference from a distribution to a feature set, with its flags. Visible and generic hold
 * unless set to false; required, external and selected only when set to true.
 */
public class FeatureSetReference extends Reference
{
    public FeatureSetReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public FeatureSetReference(ClassLoader classLoader)
    {
        this(DistributionHelper.getInstance(classLoader).create("feature-set-ref"));
    }

    public FeatureSetReference(String name, String version)
    {
        this((ClassLoader) null);

        setName(name);
        setVersion(version);
    }

    public boolean isVisible()
    {
        return getStringAttribute("visible") == null || getBooleanAttribute("visible");
    }

    public boolean isRequired()
    {
        return getBooleanAttribute("required");
    }

    public boolean isExternal()
    {
        return getBooleanAttribute("external");
    }

    public boolean isSelected()
    {
        return getBooleanAttribute("selected");
    }

    public boolean isGeneric()
    {
        return getStringAttribute("generic") == null || getBooleanAttribute("generic");
    }
}
