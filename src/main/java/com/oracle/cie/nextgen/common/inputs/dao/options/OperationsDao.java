package com.oracle.cie.nextgen.common.inputs.dao.options;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * The &lt;operations default="..."&gt; element: the operation options and the operation run when
 * none is passed.
 */
public class OperationsDao extends AbstractDataHandlerWrapper {
    public OperationsDao(IDataHandler dataHandler) {
        super(dataHandler);
    }

    public String getDefault() {
        return getStringAttribute("default");
    }

    public List<OperationOptionRefDao> getOptions() {
        return getComplexValueWrappedList("option", OperationOptionRefDao.class);
    }
}
