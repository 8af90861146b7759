package com.oracle.cie.common.comdev;

/**
 * Facts about the platform the program runs on.
 */
public class ComdevHelper
{
    /** True when running on Windows. */
    public static final boolean cIsWin32 = System.getProperty("os.name", "").startsWith("Windows");

    private ComdevHelper()
    {
    }

    public static boolean isWindows()
    {
        return cIsWin32;
    }
}
