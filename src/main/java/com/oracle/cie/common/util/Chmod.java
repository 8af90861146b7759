package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * Sets unix permissions given as an octal mode such as "0640".
 */
public class Chmod
{
    private static final PosixFilePermission[] BITS = {
        PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
        PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
        PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ };

    private Chmod()
    {
    }

    /**
     * @param path the file or directory.
     * @param mode the octal mode, e.g. "0640" or "755".
     * @param recursive true to apply the mode to everything below a directory as well.
     * @throws IOException if the file system refuses the change.
     */
    public static void chmod(String path, String mode, boolean recursive) throws IOException
    {
        int bits = Integer.parseInt(mode, 8);
        Set<PosixFilePermission> perms = EnumSet.noneOf(PosixFilePermission.class);
        for (int i = 0; i < BITS.length; i++)
        {
            if ((bits & (1 << i)) != 0)
            {
                perms.add(BITS[i]);
            }
        }
        apply(new File(path), perms, recursive);
    }

    private static void apply(File file, Set<PosixFilePermission> perms, boolean recursive) throws IOException
    {
        // Children first, so that a mode without search permission does not lock them out.
        File[] children = recursive ? file.listFiles() : null;
        if (children != null)
        {
            for (File child : children)
            {
                apply(child, perms, true);
            }
        }
        Files.setPosixFilePermissions(file.toPath(), perms);
    }
}
