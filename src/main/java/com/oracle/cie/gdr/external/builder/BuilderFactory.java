/*
 * Static entry points that create component and feature set builders for a name and version, and a
 * fixed builder reference. Each builder call returns a new implementation instance. The reference
 * is an anonymous object holding only the name and version it captured.
 */
package com.oracle.cie.gdr.external.builder;

import com.oracle.cie.gdr.external.builder.impl.ComponentBuilderImpl;
import com.oracle.cie.gdr.external.builder.impl.FeatureSetBuilderImpl;

/**
 * Creates the builders of component and feature set definitions.
 */
public class BuilderFactory {

    private BuilderFactory() {
    }

    /**
     * Any BuilderException here comes from the constructor of the builder implementation.
     */
    public static ComponentBuilder getComponentBuilder(String name, String version) throws BuilderException {
        return new ComponentBuilderImpl(name, version);
    }

    public static FeatureSetBuilder getFeatureSetBuilder(String name, String version) throws BuilderException {
        return new FeatureSetBuilderImpl(name, version);
    }

    /**
     * @return A required reference to that exact name and version.
     */
    public static BuilderReference getBuilderReference(final String name, final String version) {
        // The reference pins an exact version: it is never optional, has no range bounds, and
        // reports both inclusive flags as unset and false, so only getVersion carries version
        // information.
        return new BuilderReference() {
            public String getName() {
                return name;
            }

            public String getVersion() {
                return version;
            }

            public boolean isOptional() {
                return false;
            }

            public String getVersionRangeMin() {
                return null;
            }

            public String getVersionRangeMax() {
                return null;
            }

            public boolean isVersionRangeMinInclusiveSet() {
                return false;
            }

            public boolean isVersionRangeMinInclusive() {
                return false;
            }

            public boolean isVersionRangeMaxInclusiveSet() {
                return false;
            }

            public boolean isVersionRangeMaxInclusive() {
                return false;
            }
        };
    }
}
