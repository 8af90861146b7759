/*
 * Wraps a version-range element, reading and writing its min, max and inclusivity attributes
 * through the data handler; VersionHelper uses these to test versions.
 */
package com.oracle.cie.dependency.dao;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A range of versions; an absent bound leaves that side open. Unless set otherwise the minimum is
 * inclusive and the maximum exclusive.
 */
public class VersionRange extends AbstractDataHandlerWrapper
{
    public VersionRange(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getMin()
    {
        return getStringAttribute("min");
    }

    public void setMin(String min)
    {
        setAttribute("min", min);
    }

    public String getMax()
    {
        return getStringAttribute("max");
    }

    public void setMax(String max)
    {
        setAttribute("max", max);
    }

    public boolean isMinInclusive()
    {
        // An absent min-inclusive attribute counts as inclusive. isMaxInclusive, by contrast,
        // returns getBooleanAttribute directly, with no such default.
        return getStringAttribute("min-inclusive") == null || getBooleanAttribute("min-inclusive");
    }

    public void setMinInclusive(boolean minInclusive)
    {
        // Once set, the explicit attribute replaces the absent-means-inclusive default.
        setAttribute("min-inclusive", minInclusive);
    }

    public boolean isMaxInclusive()
    {
        return getBooleanAttribute("max-inclusive");
    }

    public void setMaxInclusive(boolean maxInclusive)
    {
        setAttribute("max-inclusive", maxInclusive);
    }
}
