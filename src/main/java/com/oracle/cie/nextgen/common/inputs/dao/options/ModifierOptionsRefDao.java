package com.oracle.cie.nextgen.common.inputs.dao.options;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * A &lt;modifier-options-ref name="..."/&gt; reference to a modifier options group.
 */
public class ModifierOptionsRefDao extends ReferenceDao {
    public ModifierOptionsRefDao(IDataHandler dataHandler) {
        super(dataHandler);
    }
}
