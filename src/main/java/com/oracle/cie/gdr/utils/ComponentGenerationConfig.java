/*
 * Reads the settings of a jar's generated component from a set of manifest attributes. Each getter
 * looks up one attribute through the shared static helpers get, getList and getMap. The Attributes
 * object is read again on every call. An absent or blank attribute falls back to a default: the
 * jar base name, a version or library constant, null, or false.
 */
package com.oracle.cie.gdr.utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;

/**
 * The settings of the component definition generated for a jar, from the "component" section of
 * its manifest: Component-Name, Version, Description-Key, Description, Replicable, Singleton,
 * Pom-Gen, Variables (name=value, comma separated), Library-Name, Library-Type, Symbol, Bootstrap,
 * Platforms and Locales (comma separated). The name defaults to the jar's base name.
 */
public class ComponentGenerationConfig
{
    public static final String DEFAULT_VERSION = "1.0.0.0.0";
    public static final String DEFAULT_LIBRARY_TYPE = "manifest";
    public static final String DEFAULT_SYMBOL = "ORACLE_HOME";

    private final String _jarBaseName;
    private final Attributes _attributes;

    public ComponentGenerationConfig(String jarBaseName)
    {
        this(jarBaseName, new Attributes());
    }

    public ComponentGenerationConfig(String jarBaseName, Attributes attributes)
    {
        _jarBaseName = jarBaseName;
        _attributes = attributes;
    }

    /**
     * Yields the trimmed value, or defaultValue when the attribute is missing or only whitespace;
     * "  x " gives "x", and "   " gives defaultValue.
     */
    static String get(Attributes attributes, String name, String defaultValue)
    {
        String value = attributes.getValue(name);
        return value != null && !value.trim().isEmpty() ? value.trim() : defaultValue;
    }

    /**
     * Splits at commas, trims each item and drops empty ones. The LinkedHashSet keeps first-seen
     * order and removes repeats, so " a, b,,a" gives [a, b]. A missing attribute gives an empty
     * set.
     */
    static Set<String> getList(Attributes attributes, String name)
    {
        Set<String> values = new LinkedHashSet<String>();
        for (String value : Arrays.asList(get(attributes, name, "").split(",")))
        {
            if (!value.trim().isEmpty())
            {
                values.add(value.trim());
            }
        }
        return values;
    }

    static Map<String, String> getMap(Attributes attributes, String name, String separator)
    {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String entry : getList(attributes, name))
        {
            // Splits each item at its first separator only, and index + 1 assumes a one-character
            // separator. With "=", "X=1=2" gives key X and value "1=2", and "Y" gives key Y with
            // value "". A later item with the same key replaces the earlier value.
            int index = entry.indexOf(separator);
            map.put(index < 0 ? entry : entry.substring(0, index).trim(), index < 0 ? "" : entry.substring(index + 1).trim());
        }
        return map;
    }

    public String getComponentName()
    {
        return get(_attributes, "Component-Name", _jarBaseName);
    }

    public String getVersion()
    {
        return get(_attributes, "Version", DEFAULT_VERSION);
    }

    public String getDescriptionKey()
    {
        return get(_attributes, "Description-Key", null);
    }

    public String getDescription()
    {
        return get(_attributes, "Description", null);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case; a missing, blank or other value
     * gives false.
     */
    public boolean isReplicable()
    {
        return Boolean.parseBoolean(get(_attributes, "Replicable", null));
    }

    public boolean isSingleton()
    {
        return Boolean.parseBoolean(get(_attributes, "Singleton", null));
    }

    public boolean isPomGen()
    {
        return Boolean.parseBoolean(get(_attributes, "Pom-Gen", null));
    }

    public Map<String, String> getVariables()
    {
        return getMap(_attributes, "Variables", "=");
    }

    /**
     * Defaults to the component name, which itself defaults to the jar base name.
     */
    public String getLibraryName()
    {
        return get(_attributes, "Library-Name", getComponentName());
    }

    public String getLibraryType()
    {
        return get(_attributes, "Library-Type", DEFAULT_LIBRARY_TYPE);
    }

    public String getSymbol()
    {
        return get(_attributes, "Symbol", DEFAULT_SYMBOL);
    }

    public boolean isBootstrap()
    {
        return Boolean.parseBoolean(get(_attributes, "Bootstrap", null));
    }

    public Set<String> getPlatforms()
    {
        return getList(_attributes, "Platforms");
    }

    public Set<String> getLocales()
    {
        return getList(_attributes, "Locales");
    }
}
