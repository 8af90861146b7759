package com.oracle.cie.common.util;

/**
 * String helpers.
 */
public class StringUtil
{
    private StringUtil()
    {
    }

    /**
     * @return true if the string is null or has no characters.
     */
    public static boolean isNullOrEmpty(String s)
    {
        return isNullOrEmpty(s, false);
    }

    /**
     * @param trim true to count a string of white space only as empty.
     * @return true if the string is null or empty (after trimming when asked).
     */
    public static boolean isNullOrEmpty(String s, boolean trim)
    {
        return s == null || (trim ? s.trim().isEmpty() : s.isEmpty());
    }
}
