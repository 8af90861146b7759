package com.oracle.cie.gdr.external.builder;

/**
 * A permission of a file map: the mode its files get.
 */
public interface PermissionBuilder {

    String getMode();
}
