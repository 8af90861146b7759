/*
 * Wraps the root element of a variables descriptor, giving its name, its case-sensitivity flag,
 * its single structure child and its list of variables blocks. A new root can be created from a
 * name and a version, then filled through setVariables.
 */
package com.oracle.cie.nextgen.common.inputs.dao.variables;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;
import com.oracle.cie.nextgen.common.inputs.parser.VariablesParser;

import java.util.List;

/**
 * The root &lt;variables-info name="..." version="..." case-sensitive="..."&gt; of a variables
 * descriptor; a product-variables file is named after its distribution.
 */
public class VariablesInfoDao extends AbstractDataHandlerWrapper {
    public VariablesInfoDao(IDataHandler dataHandler) {
        super(dataHandler);
    }

    public VariablesInfoDao(String name, String version) throws InputHandlerException {
        // The root element comes from createInfo on the parser singleton. Any
        // InputHandlerException it raises passes straight to the caller before any attribute is
        // set.
        this(VariablesParser.getInstance().createInfo());
        setAttribute("name", name);
        setAttribute("version", version);
    }

    public String getName() {
        return getStringAttribute("name");
    }

    public boolean isCaseSensitive() {
        return getBooleanAttribute("case-sensitive");
    }

    public StructureDao getStructure() {
        return getSingleOccuranceComplexValueWrapped("structure", StructureDao.class);
    }

    public List<VariablesDao> getVariables() {
        return getComplexValueWrappedList("variables", VariablesDao.class);
    }

    public void setVariables(List<VariablesDao> variables) {
        // Uses the same child element name as getVariables, so the blocks written here are the
        // ones getVariables reads afterwards.
        setComplexValueWrappedList("variables", variables);
    }
}
