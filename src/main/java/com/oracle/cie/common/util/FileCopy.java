package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies single files. Missing parent directories of the target are created.
 */
public class FileCopy
{
    private FileCopy()
    {
    }

    /**
     * Copies a file, replacing the target if it exists.
     */
    public static void copy(File source, File dest) throws IOException
    {
        copy(source, dest, true);
    }

    /**
     * Copies a file.
     * @param overwrite false to fail with an IOException when the target exists.
     */
    public static void copy(File source, File dest, boolean overwrite) throws IOException
    {
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
        {
            throw new IOException("Unable to create directory " + parent);
        }
        if (overwrite)
        {
            Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        else
        {
            Files.copy(source.toPath(), dest.toPath());
        }
    }
}
