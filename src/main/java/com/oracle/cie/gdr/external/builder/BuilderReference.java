package com.oracle.cie.gdr.external.builder;

/**
 * A reference to a component or feature set by name and version, optionally with a version range
 * (used for dependencies and compatibility).
 */
public interface BuilderReference {

    String getName();

    String getVersion();

    boolean isOptional();

    String getVersionRangeMin();

    String getVersionRangeMax();

    boolean isVersionRangeMinInclusiveSet();

    boolean isVersionRangeMinInclusive();

    boolean isVersionRangeMaxInclusiveSet();

    boolean isVersionRangeMaxInclusive();
}
