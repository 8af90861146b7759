package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;

/**
 * Creates temporary folders, named prefix + a unique number + suffix.
 */
public class TempFileHandler
{
    private TempFileHandler()
    {
    }

    /**
     * Creates a new folder in java.io.tmpdir.
     * @param deleteOnExit true to remove the folder and its content at JVM exit.
     */
    public static File getTempFolder(String prefix, String suffix, boolean deleteOnExit) throws IOException
    {
        return getTempFolder(prefix, suffix, deleteOnExit, null);
    }

    /**
     * Creates a new folder in the parent folder (created if missing), or in java.io.tmpdir when
     * parent is null.
     * @param deleteOnExit true to remove the folder and its content at JVM exit.
     */
    public static File getTempFolder(String prefix, String suffix, boolean deleteOnExit, File parent) throws IOException
    {
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
        {
            throw new IOException("Unable to create directory " + parent);
        }
        File folder = File.createTempFile(prefix, suffix, parent);
        if (!folder.delete() || !folder.mkdir())
        {
            throw new IOException("Unable to create temporary folder " + folder);
        }
        if (deleteOnExit)
        {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> Delete.delete(folder)));
        }
        return folder;
    }
}
