package com.oracle.cie.gdr;

/**
 * What the metadata is loaded for: packaging a component or a ship home, installing or
 * deinstalling.
 */
public enum Mode
{
    PACKAGE_COMPONENT,
    PACKAGE_SHIPHOME,
    INSTALL,
    DEINSTALL;

    public boolean isPackagingMode()
    {
        return isComponentPackagingMode() || isShiphomePackagingMode();
    }

    public boolean isComponentPackagingMode()
    {
        return this == PACKAGE_COMPONENT;
    }

    public boolean isShiphomePackagingMode()
    {
        return this == PACKAGE_SHIPHOME;
    }

    public boolean isInstallMode()
    {
        return this == INSTALL;
    }

    public boolean isDeInstallMode()
    {
        return this == DEINSTALL;
    }
}
