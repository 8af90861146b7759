package com.oracle.cie.nextgen.common.inputs.dao.variables;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * A &lt;include-variables-group name="..."/&gt; reference to an aggregate variables group.
 */
public class IncludeVariablesGroupRefDao extends ReferenceDao {
    public IncludeVariablesGroupRefDao(IDataHandler dataHandler) {
        super(dataHandler);
    }
}
