package com.oracle.cie.common.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * File reading and listing helpers.
 */
public class IOUtil
{
    private IOUtil()
    {
    }

    /**
     * @return the whole content of a file.
     */
    public static byte[] getFile(File file) throws IOException
    {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Lists a directory tree: the files and directories below dir that the filter accepts, sorted
     * by path. A directory the filter refuses is not descended into.
     */
    public static Set<File> getFiles(File dir, FileFilter filter)
    {
        return getFiles(dir, false, filter);
    }

    /**
     * Lists a directory tree like {@link #getFiles(File, FileFilter)}.
     * @param filesOnly true to leave the directories out of the result (they are still descended
     * into when the filter accepts them).
     */
    public static Set<File> getFiles(File dir, boolean filesOnly, FileFilter filter)
    {
        Set<File> files = new TreeSet<File>();
        collect(dir, filesOnly, filter, files);
        return files;
    }

    private static void collect(File dir, boolean filesOnly, FileFilter filter, Set<File> files)
    {
        File[] children = dir.listFiles(filter);
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            if (child.isDirectory())
            {
                if (!filesOnly)
                {
                    files.add(child);
                }
                collect(child, filesOnly, filter, files);
            }
            else
            {
                files.add(child);
            }
        }
    }

    /**
     * Adds the files and directories of dir to the list.
     * @param recursive true to add the content of the subdirectories as well.
     */
    public static void getFileList(File dir, List<File> files, boolean recursive)
    {
        File[] children = dir.listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            files.add(child);
            if (recursive && child.isDirectory())
            {
                getFileList(child, files, true);
            }
        }
    }
}
