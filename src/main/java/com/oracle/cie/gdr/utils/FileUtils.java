package com.oracle.cie.gdr.utils;

import java.io.File;

/**
 * Path and file helpers.
 */
public class FileUtils
{
    private FileUtils()
    {
    }

    /**
     * @return The path with the platform separator.
     */
    public static String formatPath(String path)
    {
        return formatPath(path, File.separator);
    }

    /**
     * @return The path with every run of '/' or '\' replaced by the separator, and no trailing
     *         separator.
     */
    public static String formatPath(String path, String separator)
    {
        String formatted = path.replaceAll("[\\\\/]+", java.util.regex.Matcher.quoteReplacement(separator));
        if (formatted.length() > separator.length() && formatted.endsWith(separator))
        {
            formatted = formatted.substring(0, formatted.length() - separator.length());
        }
        return formatted;
    }

    public static boolean isDirectoryEmpty(File dir)
    {
        String[] children = dir.list();
        return children != null && children.length == 0;
    }

    /**
     * @return The file name without its last extension: "a.b.jar" gives "a.b".
     */
    public static String removeExtension(File file)
    {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        return index > 0 ? name.substring(0, index) : name;
    }
}
