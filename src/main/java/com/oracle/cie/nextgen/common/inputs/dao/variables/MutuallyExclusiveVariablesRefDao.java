package com.oracle.cie.nextgen.common.inputs.dao.variables;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * A &lt;mutually-exclusive-variables-ref name="..."/&gt; reference to a mutually exclusive variables group.
 */
public class MutuallyExclusiveVariablesRefDao extends ReferenceDao {
    public MutuallyExclusiveVariablesRefDao(IDataHandler dataHandler) {
        super(dataHandler);
    }
}
