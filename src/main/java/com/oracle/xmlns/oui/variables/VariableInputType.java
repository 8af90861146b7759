package com.oracle.xmlns.oui.variables;

/**
 * The input type of a variable, as written in the type attribute of the variables descriptor.
 */
public enum VariableInputType {
    STRING, BOOLEAN, NUMBER, DATETIME, PATH, FILE, PATH_EXISTS, FILE_EXISTS,
    STRING_LIST, PATH_LIST, FILE_LIST, PATH_LIST_EXISTS, FILE_LIST_EXISTS
}
