package com.oracle.xmlns.oui.options;

/**
 * The install cycle an operation runs in, as written in the context attribute of the options descriptor.
 */
public enum ContextEnum {
    ALL, POST_INSTALL
}
