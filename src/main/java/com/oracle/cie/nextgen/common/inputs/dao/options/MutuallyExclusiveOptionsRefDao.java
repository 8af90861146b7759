package com.oracle.cie.nextgen.common.inputs.dao.options;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * A &lt;mutually-exclusive-options-ref name="..."/&gt; reference to a mutually exclusive options group.
 */
public class MutuallyExclusiveOptionsRefDao extends ReferenceDao {
    public MutuallyExclusiveOptionsRefDao(IDataHandler dataHandler) {
        super(dataHandler);
    }
}
