package com.oracle.cie.common.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies a directory tree.
 */
public class DirectoryCopy
{
    private DirectoryCopy()
    {
    }

    /**
     * Copies the contents of {@code src} into {@code dest}, creating it as needed. Files and
     * directories the filter refuses are left out, with everything below them.
     *
     * @param filter The filter, or null to copy everything.
     */
    public static void copy(File src, File dest, FileFilter filter) throws IOException
    {
        if (!dest.isDirectory() && !dest.mkdirs())
        {
            throw new IOException("Unable to create directory " + dest);
        }
        File[] children = src.listFiles(filter);
        if (children == null)
        {
            throw new IOException("Unable to list directory " + src);
        }
        for (File child : children)
        {
            File target = new File(dest, child.getName());
            if (child.isDirectory())
            {
                copy(child, target, filter);
            }
            else
            {
                Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                           StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }
}
