package com.oracle.cie.dependency.dao;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * A condition over several required references, such as the "and" of a feature set's dependencies.
 */
public class ConditionalOp extends AbstractDataHandlerWrapper
{
    public ConditionalOp(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public List<DependencyRef> getRequires()
    {
        return getComplexValueWrappedList("requires", DependencyRef.class);
    }

    public void setRequires(List<DependencyRef> requires)
    {
        setComplexValueWrappedList("requires", requires);
    }
}
