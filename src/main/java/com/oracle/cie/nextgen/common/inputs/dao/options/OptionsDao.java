package com.oracle.cie.nextgen.common.inputs.dao.options;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * An &lt;options prefix="..." resource="..."&gt; block: options published under the prefix, with
 * help texts in the resource bundle under the keys prefix + help-id.
 */
public class OptionsDao extends AbstractDataHandlerWrapper {
    public OptionsDao(IDataHandler dataHandler) {
        super(dataHandler);
    }

    public String getPrefix() {
        return getStringAttribute("prefix");
    }

    public String getResource() {
        return getStringAttribute("resource");
    }

    public List<OptionDao> getOptionDao() {
        return getComplexValueWrappedList("option", OptionDao.class);
    }
}
