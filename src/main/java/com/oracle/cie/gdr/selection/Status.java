package com.oracle.cie.gdr.selection;

/**
 * Whether a feature set, component or component target is installed in a home.
 */
public enum Status
{
    notinstalled,
    installed;

    public boolean isInstalled()    { return this == installed; }
    public boolean isNotInstalled() { return this == notinstalled; }
}
