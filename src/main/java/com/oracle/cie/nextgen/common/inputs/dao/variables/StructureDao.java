package com.oracle.cie.nextgen.common.inputs.dao.variables;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * The &lt;structure&gt; of a variables descriptor: variable groups, and per operation the group of
 * variables that must be set (named after the operation).
 */
public class StructureDao extends AbstractDataHandlerWrapper {
    public StructureDao(IDataHandler dataHandler) {
        super(dataHandler);
    }

    public List<MutuallyExclusiveVariablesDao> getMutuallyExclusiveVariables() {
        return getComplexValueWrappedList("mutually-exclusive-variables", MutuallyExclusiveVariablesDao.class);
    }

    public List<GroupDao> getAggregateVariables() {
        return getComplexValueWrappedList("aggregate-variables", GroupDao.class);
    }

    public List<GroupDao> getOperationMandatoryVariables() {
        return getComplexValueWrappedList("operation-mandatory-variables", GroupDao.class);
    }
}
