package com.oracle.cie.gdr.utils;

import java.io.File;

/**
 * Path and file name helpers.
 */
public class FileUtils
{
    private FileUtils()
    {
    }

    /**
     * @return the path with each '/' or '\' replaced by the platform separator.
     */
    public static String formatPath(String path)
    {
        return formatPath(path, File.separator);
    }

    /**
     * @return the path with each '/' or '\' replaced by the separator given.
     */
    public static String formatPath(String path, String separator)
    {
        return path == null ? null : path.replaceAll("[/\\\\]", java.util.regex.Matcher.quoteReplacement(separator));
    }

    /**
     * @return the name of the file without its last extension, e.g. "a.b" for "a.b.jar".
     */
    public static String removeExtension(File file)
    {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        return index > 0 ? name.substring(0, index) : name;
    }

    /**
     * @return true if the directory holds no file or directory.
     */
    public static boolean isDirectoryEmpty(File dir)
    {
        String[] names = dir.list();
        return names != null && names.length == 0;
    }
}
