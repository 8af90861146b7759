package com.oracle.xmlns.oui.variables;

/**
 * The kind of a variables group, as written in the type attribute of the variables descriptor.
 */
public enum VariablesType {
    INSTALLER, PRODUCT, COMPONENT;

    public String value() {
        return name();
    }
}
