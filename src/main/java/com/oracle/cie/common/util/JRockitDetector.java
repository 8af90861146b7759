package com.oracle.cie.common.util;

import java.io.File;

/**
 * Tells whether a Java home holds a JRockit VM: its VM library lives in a "jrockit" folder, under
 * [jre/]bin on Windows and under [jre/]lib/&lt;arch&gt; on unix.
 */
public class JRockitDetector
{
    private JRockitDetector()
    {
    }

    public static boolean isJrockit(String javaHomePath)
    {
        if (StringUtil.isNullOrEmpty(javaHomePath))
        {
            return false;
        }
        File base = new File(javaHomePath);
        if (new File(base, "jre").isDirectory())
        {
            base = new File(base, "jre");
        }
        if (new File(base, "bin/jrockit").isDirectory())
        {
            return true;
        }
        File[] archDirs = new File(base, "lib").listFiles(File::isDirectory);
        if (archDirs != null)
        {
            for (File arch : archDirs)
            {
                if (new File(arch, "jrockit").isDirectory())
                {
                    return true;
                }
            }
        }
        return false;
    }
}
