/*
 * Reads the structure section of an options descriptor. It exposes the operations element and the
 * lists of mutually exclusive, mutually dependent, modifier and aggregate option groups, each
 * wrapped in its own DAO type.
 */
package com.oracle.cie.nextgen.common.inputs.dao.options;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * The &lt;structure&gt; of an options descriptor: operations, option groups and the options each
 * operation accepts (its modifier group).
 */
public class StructureDao extends AbstractDataHandlerWrapper {
    public StructureDao(IDataHandler dataHandler) {
        super(dataHandler);
    }

    public OperationsDao getOperations() {
        // Operations occur once per structure, hence the single-occurrence lookup instead of a
        // list.
        return getSingleOccuranceComplexValueWrapped("operations", OperationsDao.class);
    }

    public List<MutuallyExclusiveOptionsDao> getMutuallyExclusiveOptions() {
        return getComplexValueWrappedList("mutually-exclusive-options", MutuallyExclusiveOptionsDao.class);
    }

    public List<MutuallyDependentOptionsDao> getMutuallyDependentOptions() {
        return getComplexValueWrappedList("mutually-dependent-options", MutuallyDependentOptionsDao.class);
    }

    /**
     * Modifier and aggregate groups are both returned as GroupDao, and only the child element name
     * tells them apart, so callers must use the right getter.
     */
    public List<GroupDao> getModifierOptions() {
        return getComplexValueWrappedList("modifier-options", GroupDao.class);
    }

    public List<GroupDao> getAggregateOptions() {
        return getComplexValueWrappedList("aggregate-options", GroupDao.class);
    }
}
