/*
 * Builds and edits a compatible feature element, identified by name and version, that the feature
 * set helper creates. Version ranges and the reciprocal flag are written straight to its data
 * handler, and this class has no getters for them.
 */
package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.dependency.dao.VersionRange;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;

import java.util.List;

/**
 * A feature set that a feature set is compatible with, by name and version or version ranges.
 */
public class FeatureReference extends Reference
{
    public FeatureReference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public FeatureReference(String name, String version)
    {
        this(FeatureSetHelper.getInstance().create("feature"));

        setName(name);
        setVersion(version);
    }

    public void setVersionRanges(List<VersionRange> versionRanges)
    {
        // Writes the given ranges as the version-range children of this element.
        setComplexValueWrappedList("version-range", versionRanges);
    }

    public void setReciprocal(boolean reciprocal)
    {
        setAttribute("reciprocal", reciprocal);
    }
}
