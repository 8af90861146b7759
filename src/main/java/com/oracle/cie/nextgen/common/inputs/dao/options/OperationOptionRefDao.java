package com.oracle.cie.nextgen.common.inputs.dao.options;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.xmlns.oui.options.ContextEnum;

/**
 * An &lt;option name="..." context="..."/&gt; of the operations: an operation option and the
 * install cycle it runs in (ALL when not given).
 */
public class OperationOptionRefDao extends ReferenceDao {
    public OperationOptionRefDao(IDataHandler dataHandler) {
        super(dataHandler);
    }

    public ContextEnum getContext() {
        String context = getStringAttribute("context");
        return context == null ? ContextEnum.ALL : ContextEnum.valueOf(context);
    }
}
