/*
 * Wraps one variable element, reading its name, type, default value, help id, class names and
 * boolean flags from attributes; only the value can be overwritten. Equality and hashing use the
 * name alone, so a set or map of these keeps one entry per variable name.
 */
package com.oracle.cie.nextgen.common.inputs.dao.variables;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.xmlns.oui.variables.VariableInputType;

import java.util.Objects;

/**
 * A &lt;variable&gt; declaration: name, type (a VariableInputType name, STRING when not given),
 * value (the default), help-id and the flags of the variable. Two variables are equal when their
 * names are.
 */
public class VariableDao extends AbstractDataHandlerWrapper {
    public VariableDao(IDataHandler dataHandler) {
        super(dataHandler);
    }

    public String getName() {
        return getStringAttribute("name");
    }

    public VariableInputType getType() {
        // When the type attribute is missing the type falls back to STRING. Any other text must
        // match an enum constant name exactly, because valueOf is case sensitive, so a lower-cased
        // constant name throws IllegalArgumentException.
        String type = getStringAttribute("type");
        return type == null ? VariableInputType.STRING : VariableInputType.valueOf(type);
    }

    public String getValue() {
        return getStringAttribute("value");
    }

    public void setValue(String value) {
        // Overwrites the attribute that getValue reads; the separate default-response-value
        // attribute is left as it was.
        setAttribute("value", value);
    }

    public String getDefaultResponseValue() {
        return getStringAttribute("default-response-value");
    }

    public String getHelpId() {
        return getStringAttribute("help-id");
    }

    public String getBaseClass() {
        return getStringAttribute("base-class");
    }

    public String getVarClass() {
        return getStringAttribute("var-class");
    }

    public boolean isDeprecated() {
        return getBooleanAttribute("deprecated");
    }

    public boolean isSecure() {
        return getBooleanAttribute("secure");
    }

    public boolean suppressOnSilent() {
        return getBooleanAttribute("suppress-on-silent");
    }

    public boolean calculate() {
        return getBooleanAttribute("calculate");
    }

    public boolean isAdvise() {
        return getBooleanAttribute("advise");
    }

    public boolean computeAtClone() {
        return getBooleanAttribute("compute-at-clone");
    }

    public boolean validate() {
        return getBooleanAttribute("validate");
    }

    public boolean generate() {
        return getBooleanAttribute("generate");
    }

    public boolean isPublish() {
        return getBooleanAttribute("publish");
    }

    @Override
    public boolean equals(Object o) {
        // Two variables whose names are both null count as equal, because Objects.equals treats
        // two nulls as equal.
        return o instanceof VariableDao && Objects.equals(getName(), ((VariableDao) o).getName());
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, which keeps hashCode consistent with equals for nameless
        // variables.
        return getName() == null ? 0 : getName().hashCode();
    }
}
