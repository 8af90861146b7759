/*
 * Reads the settings of a jar's generated feature set from manifest attributes. It reuses the
 * lookup helpers and the version and library-type defaults of ComponentGenerationConfig, so both
 * configs trim and default values alike. A missing or blank string gives null unless a fallback is
 * named, and a missing flag gives false.
 */
package com.oracle.cie.gdr.utils;

import java.util.Map;
import java.util.jar.Attributes;

import static com.oracle.cie.gdr.utils.ComponentGenerationConfig.get;

/**
 * The settings of the feature set generated for a jar, from the "featureSet" section of its
 * manifest: Feature-Name, Version, Display-Name, Display-Name-Key, Description, Description-Key,
 * Type, Sub-Type, Consumption-Type, Singleton, Pom-Gen, Multi-Version, Third-Party, Library-Name,
 * Library-Type and Requires (name:version, comma separated). The name defaults to the jar's base
 * name.
 */
public class FeatureSetGenerationConfig
{
    private final String _jarBaseName;
    private final Attributes _attributes;

    public FeatureSetGenerationConfig(String jarBaseName)
    {
        this(jarBaseName, new Attributes());
    }

    /**
     * The attributes are kept by reference and read on every getter call.
     */
    public FeatureSetGenerationConfig(String jarBaseName, Attributes attributes)
    {
        _jarBaseName = jarBaseName;
        _attributes = attributes;
    }

    public String getFeatureName()
    {
        return get(_attributes, "Feature-Name", _jarBaseName);
    }

    public String getVersion()
    {
        return get(_attributes, "Version", ComponentGenerationConfig.DEFAULT_VERSION);
    }

    /**
     * Falls back to the feature name and, through it, to the jar base name; getLibraryName chains
     * the same way.
     */
    public String getDisplayName()
    {
        return get(_attributes, "Display-Name", getFeatureName());
    }

    public String getDisplayNameKey()
    {
        return get(_attributes, "Display-Name-Key", null);
    }

    public String getDescription()
    {
        return get(_attributes, "Description", null);
    }

    public String getDescriptionKey()
    {
        return get(_attributes, "Description-Key", null);
    }

    public String getType()
    {
        return get(_attributes, "Type", null);
    }

    public String getSubType()
    {
        return get(_attributes, "Sub-Type", null);
    }

    public String getConsumptionType()
    {
        return get(_attributes, "Consumption-Type", null);
    }

    /**
     * Only "true", in any case, sets a flag, so "yes" or "1" gives false.
     */
    public boolean isSingleton()
    {
        return Boolean.parseBoolean(get(_attributes, "Singleton", null));
    }

    public boolean isPomGen()
    {
        return Boolean.parseBoolean(get(_attributes, "Pom-Gen", null));
    }

    public boolean isMultiVersion()
    {
        return Boolean.parseBoolean(get(_attributes, "Multi-Version", null));
    }

    public boolean isThirdParty()
    {
        return Boolean.parseBoolean(get(_attributes, "Third-Party", null));
    }

    public String getLibraryName()
    {
        return get(_attributes, "Library-Name", getFeatureName());
    }

    public String getLibraryType()
    {
        return get(_attributes, "Library-Type", ComponentGenerationConfig.DEFAULT_LIBRARY_TYPE);
    }

    /**
     * Splits each comma-separated item at its first colon: "core:12.2, util" maps core to 12.2 and
     * util to an empty string. A repeated name keeps its last version.
     */
    public Map<String, String> getRequires()
    {
        return ComponentGenerationConfig.getMap(_attributes, "Requires", ":");
    }
}
