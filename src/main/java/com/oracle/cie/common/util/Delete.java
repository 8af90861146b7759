package com.oracle.cie.common.util;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Logger;

/**
 * Deletes files and directory trees. A symbolic link is removed itself, never followed.
 */
public class Delete
{
    private static final Logger _logger = Logger.getLogger(Delete.class.getName());

    private Delete()
    {
    }

    /**
     * Deletes a file, or a directory with everything below it.
     * @return true if nothing is left at the path.
     */
    public static boolean delete(File file)
    {
        return delete(file, false);
    }

    /**
     * Deletes a file, or a directory with everything below it.
     * @param deleteOnExit true to leave what cannot be deleted now for removal at JVM exit.
     * @return true if nothing is left at the path.
     */
    public static boolean delete(File file, boolean deleteOnExit)
    {
        if (file == null)
        {
            return true;
        }
        boolean deleted = true;
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath()))
        {
            if (deleteOnExit)
            {
                file.deleteOnExit();
            }
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    deleted &= delete(child, deleteOnExit);
                }
            }
        }
        if (file.delete() || !Files.exists(file.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS))
        {
            return deleted;
        }
        _logger.fine("Unable to delete " + file);
        if (deleteOnExit)
        {
            file.deleteOnExit();
        }
        return false;
    }
}
