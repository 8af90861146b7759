/*
 * Wraps a variables block of one VariablesType, reading and replacing its variable children. A
 * block can also be built from scratch with a type and a resource name.
 */
package com.oracle.cie.nextgen.common.inputs.dao.variables;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.nextgen.common.inputs.impl.InputHandlerException;
import com.oracle.cie.nextgen.common.inputs.parser.VariablesParser;
import com.oracle.xmlns.oui.variables.VariablesType;

import java.util.List;

/**
 * A &lt;variables type="..." resource="..."&gt; block: variables of one VariablesType, with help
 * texts in the resource bundle under their help ids.
 */
public class VariablesDao extends AbstractDataHandlerWrapper {
    public VariablesDao(IDataHandler dataHandler) {
        super(dataHandler);
    }

    public VariablesDao(String type, String resource) throws InputHandlerException {
        // The parser singleton supplies a fresh variables element. this() must be the first
        // statement, so the attributes can only be set after it returns.
        this(VariablesParser.getInstance().create("variables"));
        setAttribute("type", type);
        setAttribute("resource", resource);
    }

    public VariablesType getType() {
        // An attribute read as null makes valueOf throw NullPointerException. Text that matches no
        // constant throws IllegalArgumentException.
        return VariablesType.valueOf(getStringAttribute("type"));
    }

    public String getResource() {
        return getStringAttribute("resource");
    }

    public List<VariableDao> getVariableDao() {
        return getComplexValueWrappedList("variable", VariableDao.class);
    }

    public void setVariables(List<VariableDao> variables) {
        setComplexValueWrappedList("variable", variables);
    }
}
