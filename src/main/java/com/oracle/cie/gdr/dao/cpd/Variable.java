/*
 * Wraps a variable element made of a name, a value and a global flag. The two-argument constructor
 * creates the element in the component namespace and fills in both strings, and isVariableEqual()
 * compares all three fields.
 */
package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.util.Objects;

/**
 * A variable of a component, in the component's namespace or global.
 */
public class Variable extends AbstractDataHandlerWrapper
{
    public Variable(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Variable(String name, String value)
    {
        // Name and value go through the setters, so a null argument is handled exactly as it would
        // be by setName or setValue.
        this(ComponentHelper.getInstance().create("variable"));
        setName(name);
        setValue(value);
    }

    public String getName()
    {
        return getStringAttribute("name");
    }

    public void setName(String name)
    {
        setAttribute("name", name);
    }

    public String getValue()
    {
        return getStringAttribute("value");
    }

    public void setValue(String value)
    {
        setAttribute("value", value);
    }

    public boolean isGlobal()
    {
        return getBooleanAttribute("global");
    }

    /**
     * @return true when both define the same name, value and scope.
     */
    public boolean isVariableEqual(Variable variable)
    {
        // Objects.equals treats two null names or two null values as equal; a null argument always
        // gives false, and a variable never equals one whose global flag differs.
        return variable != null && Objects.equals(getName(), variable.getName())
            && Objects.equals(getValue(), variable.getValue()) && isGlobal() == variable.isGlobal();
    }
}
