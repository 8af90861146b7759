package com.oracle.cie.gdr;

/**
 * The operation a metadata home is read for: installing, deinstalling, or packaging components or
 * a ship home.
 */
public enum Mode
{
    INSTALL,
    DEINSTALL,
    PACKAGE_COMPONENT,
    PACKAGE_SHIPHOME;

    public boolean isInstallMode()              { return this == INSTALL; }
    public boolean isDeInstallMode()            { return this == DEINSTALL; }
    public boolean isComponentPackagingMode()   { return this == PACKAGE_COMPONENT; }
    public boolean isShiphomePackagingMode()    { return this == PACKAGE_SHIPHOME; }
    public boolean isPackagingMode()            { return isComponentPackagingMode() || isShiphomePackagingMode(); }
}
