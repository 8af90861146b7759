/*
 * Names a library for lookups and queues: equality and hashing come from the type, name and
 * version only, so visibility and the POM flag travel along without splitting keys.
 */
package com.oracle.cie.gdr.libraries;

import java.util.Objects;

/**
 * Identifies a library by type, name and version; it also carries the library's visibility and
 * whether a POM is generated for it.
 */
public class LibraryKey
{
    private final LibraryType _type;
    private final String _name;
    private final String _version;
    private final LibraryVisibility _visibility;
    private final boolean _pomGen;

    public LibraryKey(LibraryType type, String name, String version, LibraryVisibility visibility, boolean pomGen)
    {
        _type = type;
        _name = name;
        _version = version;
        _visibility = visibility;
        _pomGen = pomGen;
    }

    public LibraryType getType()
    {
        return _type;
    }

    public String getName()
    {
        return _name;
    }

    public String getVersion()
    {
        return _version;
    }

    public LibraryVisibility getVisibility()
    {
        return _visibility;
    }

    public boolean getPomGen()
    {
        return _pomGen;
    }

    /**
     * Two keys for the manifest library foo 1.0 are equal even when one is internal and the other
     * external, so in a keyed map such as LibraryTargetHolder's the key stored first keeps its
     * visibility and POM flag.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof LibraryKey))
        {
            return false;
        }
        LibraryKey key = (LibraryKey) o;
        return _type == key._type && Objects.equals(_name, key._name) && Objects.equals(_version, key._version);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_type, _name, _version);
    }

    @Override
    public String toString()
    {
        return _type + " library " + _name + " " + _version;
    }
}
