package com.oracle.cie.dependency.dao;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * The dependencies of a feature set (element dependencies): either one required reference, or an
 * "and" of several.
 * <pre>
 * &lt;dependencies pom-gen="true"&gt;
 *   &lt;and&gt;
 *     &lt;requires name="a" version="1.0"/&gt;
 *     &lt;requires name="b"&gt;&lt;version-range min="1.0" max="2.0"/&gt;&lt;/requires&gt;
 *   &lt;/and&gt;
 * &lt;/dependencies&gt;
 * </pre>
 */
public class Dependency extends AbstractDataHandlerWrapper
{
    public Dependency(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public boolean isSetRequires()
    {
        return getSingleOccuranceComplexValue("requires") != null;
    }

    public DependencyRef getRequires()
    {
        return getSingleOccuranceComplexValueWrapped("requires", DependencyRef.class);
    }

    /**
     * @param requires The reference, or null to remove it.
     */
    public void setRequires(DependencyRef requires)
    {
        setSingleOccuranceComplexValueWrapped("requires", requires);
    }

    public ConditionalOp getAnd()
    {
        return getSingleOccuranceComplexValueWrapped("and", ConditionalOp.class);
    }

    public void setAnd(ConditionalOp and)
    {
        setSingleOccuranceComplexValueWrapped("and", and);
    }

    /**
     * @return Whether the POMs generated for the feature set depend on these dependencies.
     */
    public boolean hasPomGen()
    {
        return getBooleanAttribute("pom-gen");
    }
}
