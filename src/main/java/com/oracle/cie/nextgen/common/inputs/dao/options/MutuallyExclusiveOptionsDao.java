package com.oracle.cie.nextgen.common.inputs.dao.options;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * A named group of options at most one of which may be passed.
 */
public class MutuallyExclusiveOptionsDao extends GroupDao {
    public MutuallyExclusiveOptionsDao(IDataHandler dataHandler) {
        super(dataHandler);
    }
}
