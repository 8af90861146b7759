package com.oracle.cie.gdr.external.builder;

/**
 * An include or exclude of a file map directory.
 */
public interface IncludeExcludeBuilder {
}
