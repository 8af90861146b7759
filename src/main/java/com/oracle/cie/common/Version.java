/*
 * Parses a dotted version string into parts and orders versions by comparing those parts one at a
 * time; equality and the hash both follow that ordering, so equal versions hash alike.
 */
package com.oracle.cie.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A dotted version value such as "12.2.1.4.0". Versions compare part by part, numerically where
 * both parts are numbers; missing trailing parts count as 0, so "1.0" equals "1.0.0".
 */
public class Version implements Comparable<Version>
{
    private final String _version;
    private final List<String> _parts = new ArrayList<String>();

    public Version(String version)
    {
        _version = version.trim();
        // Dots, hyphens and underscores all split parts, so "1.2-3_4" gives 1, 2, 3, 4.
        for (String part : _version.split("[.\\-_]"))
        {
            _parts.add(part);
        }
        // Trailing zero parts do not change the value.
        while (_parts.size() > 1 && isZero(_parts.get(_parts.size() - 1)))
        {
            _parts.remove(_parts.size() - 1);
        }
    }

    private static boolean isZero(String part)
    {
        return part.matches("0+");
    }

    public int compareTo(Version other)
    {
        int count = Math.max(_parts.size(), other._parts.size());
        for (int i = 0; i < count; i++)
        {
            // A missing part reads as "0", so "1.2" against "1.2.5" compares 0 with 5 and returns
            // -1.
            String a = i < _parts.size() ? _parts.get(i) : "0";
            String b = i < other._parts.size() ? other._parts.get(i) : "0";
            int result;
            // Digit-only parts compare as BigInteger, so "10" beats "9" at any length; other pairs
            // use String order.
            if (a.matches("\\d+") && b.matches("\\d+"))
            {
                result = new java.math.BigInteger(a).compareTo(new java.math.BigInteger(b));
            }
            else
            {
                result = a.compareTo(b);
            }
            if (result != 0)
            {
                return result < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode()
    {
        int hash = 0;
        for (String part : _parts)
        {
            // Digit parts hash by numeric value, so "01" and "1", which compare equal, hash alike;
            // the trimmed trailing zeros keep "1.0" and "1" consistent too.
            hash = 31 * hash + (part.matches("\\d+") ? new java.math.BigInteger(part).hashCode() : part.hashCode());
        }
        return hash;
    }

    @Override
    public String toString()
    {
        return _version;
    }
}
