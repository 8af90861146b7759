/*
 * Wraps the root element of an options descriptor. It exposes the case-sensitivity flag, the one
 * structure child and the list of options blocks, each as its own typed DAO.
 */
package com.oracle.cie.nextgen.common.inputs.dao.options;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * The root &lt;options-info case-sensitive="..."&gt; of an options descriptor.
 */
public class OptionsInfoDao extends AbstractDataHandlerWrapper {
    public OptionsInfoDao(IDataHandler dataHandler) {
        super(dataHandler);
    }

    public boolean isCaseSensitive() {
        return getBooleanAttribute("case-sensitive");
    }

    public StructureDao getStructure() {
        // Only one structure element is expected, so it is read as a single occurrence rather than
        // as a list.
        return getSingleOccuranceComplexValueWrapped("structure", StructureDao.class);
    }

    public List<OptionsDao> getOptions() {
        return getComplexValueWrappedList("options", OptionsDao.class);
    }
}
