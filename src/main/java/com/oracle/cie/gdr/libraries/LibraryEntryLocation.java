package com.oracle.cie.gdr.libraries;

/**
 * One entry of a library: a file by its path relative to the home, with the component library
 * it belongs to (null for an entry that is another feature set's library).
 */
public class LibraryEntryLocation
{
    private final String _fullPath;
    private final LibraryTarget _libraryTarget;

    public LibraryEntryLocation(String fullPath, LibraryTarget libraryTarget)
    {
        _fullPath = fullPath;
        _libraryTarget = libraryTarget;
    }

    public String getFullPath()
    {
        return _fullPath;
    }

    public LibraryTarget getLibraryTarget()
    {
        return _libraryTarget;
    }

    @Override
    public String toString()
    {
        return _fullPath;
    }
}
