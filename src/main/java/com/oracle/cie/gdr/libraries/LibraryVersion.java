/*
 * Wraps a version string so that versions compare by exact text; two null versions are equal, and
 * toString() returns the text unchanged, possibly null.
 */
package com.oracle.cie.gdr.libraries;

import java.util.Objects;

/**
 * The version of a library, as written in its file name.
 */
public class LibraryVersion
{
    private final String _version;

    public LibraryVersion(String version)
    {
        _version = version;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof LibraryVersion && Objects.equals(_version, ((LibraryVersion) o)._version);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(_version);
    }

    @Override
    public String toString()
    {
        return _version;
    }
}
