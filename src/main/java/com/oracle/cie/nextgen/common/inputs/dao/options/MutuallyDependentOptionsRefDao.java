package com.oracle.cie.nextgen.common.inputs.dao.options;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * A &lt;mutually-dependent-options-ref name="..."/&gt; reference to a mutually dependent options group.
 */
public class MutuallyDependentOptionsRefDao extends ReferenceDao {
    public MutuallyDependentOptionsRefDao(IDataHandler dataHandler) {
        super(dataHandler);
    }
}
