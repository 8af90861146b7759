package com.oracle.cie.gdr.libraries;

/**
 * Who sees a library: a library of visibility none is not generated at all.
 */
public enum LibraryVisibility
{
    none,
    internal,
    external;

    /**
     * @return The visibility of the given name (case ignored); external for a blank or unknown name.
     */
    public static LibraryVisibility getLibraryVisibility(String visibility)
    {
        if (visibility != null)
        {
            for (LibraryVisibility value : values())
            {
                if (value.name().equalsIgnoreCase(visibility.trim()))
                {
                    return value;
                }
            }
        }
        return external;
    }

    public boolean isNone()
    {
        return this == none;
    }
}
