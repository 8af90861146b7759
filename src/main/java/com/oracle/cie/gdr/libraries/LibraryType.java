package com.oracle.cie.gdr.libraries;

import java.lang.reflect.InvocationTargetException;

/**
 * The kinds of library a component or feature set may declare: a manifest library is a jar whose
 * manifest Class-Path lists the entries, a merged jar holds the contents of the entries. Runtime
 * libraries are no longer supported.
 */
public enum LibraryType
{
    none(null),
    manifest(JarLibraryHandler.class.getName()),
    mergedJar(JarLibraryHandler.class.getName()),
    runtime(null);

    private final String _handlerClass;

    private LibraryType(String handlerClass)
    {
        _handlerClass = handlerClass;
    }

    /**
     * @return The type of the given name (case ignored); none for a blank or unknown name.
     */
    public static LibraryType getLibraryType(String type)
    {
        if (type != null)
        {
            for (LibraryType libraryType : values())
            {
                if (libraryType.name().equalsIgnoreCase(type.trim()))
                {
                    return libraryType;
                }
            }
        }
        return none;
    }

    public boolean isNone()
    {
        return this == none;
    }

    public boolean isManifest()
    {
        return this == manifest;
    }

    public boolean isRuntime()
    {
        return this == runtime;
    }

    /**
     * @return A new handler for libraries of this type, or null for a type that has none.
     */
    public LibraryHandler getHandler() throws ClassNotFoundException, NoSuchMethodException,
        InvocationTargetException, IllegalAccessException, InstantiationException
    {
        if (_handlerClass == null)
        {
            return null;
        }
        return (LibraryHandler) Class.forName(_handlerClass).getConstructor().newInstance();
    }
}
