package com.oracle.cie.gdr.selection;

/**
 * Whether a feature set or component is installed in the home.
 */
public enum Status
{
    notinstalled,
    installed;

    public boolean isInstalled()
    {
        return this == installed;
    }

    public boolean isNotInstalled()
    {
        return this == notinstalled;
    }
}
