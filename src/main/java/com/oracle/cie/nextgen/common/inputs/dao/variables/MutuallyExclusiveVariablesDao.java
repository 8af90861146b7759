package com.oracle.cie.nextgen.common.inputs.dao.variables;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * A named group of variables at most one of which may be passed.
 */
public class MutuallyExclusiveVariablesDao extends GroupDao {
    public MutuallyExclusiveVariablesDao(IDataHandler dataHandler) {
        super(dataHandler);
    }
}
