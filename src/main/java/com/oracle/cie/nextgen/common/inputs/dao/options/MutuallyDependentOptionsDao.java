package com.oracle.cie.nextgen.common.inputs.dao.options;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * A named group of options passed all together or not at all.
 */
public class MutuallyDependentOptionsDao extends GroupDao {
    public MutuallyDependentOptionsDao(IDataHandler dataHandler) {
        super(dataHandler);
    }
}
