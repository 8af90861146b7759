package com.oracle.cie.nextgen.common.inputs.dao.variables;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * An element of the variables descriptor that names a variable or a group, by its name attribute.
 */
public class ReferenceDao extends AbstractDataHandlerWrapper {
    public ReferenceDao(IDataHandler dataHandler) {
        super(dataHandler);
    }

    public String getName() {
        return getStringAttribute("name");
    }
}
