package com.oracle.cie.nextgen.common.inputs.dao.options;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * A &lt;include-option-group name="..."/&gt; reference to an aggregate options group.
 */
public class IncludeOptionGroupRefDao extends ReferenceDao {
    public IncludeOptionGroupRefDao(IDataHandler dataHandler) {
        super(dataHandler);
    }
}
