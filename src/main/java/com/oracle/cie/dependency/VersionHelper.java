/*
 * Tests whether a version lies within any of a list of ranges. Each bound is parsed into a Version
 * and compared; a null bound leaves that side open, and the range's inclusive flags decide what
 * happens at equality.
 */
package com.oracle.cie.dependency;

import com.oracle.cie.common.Version;
import com.oracle.cie.dependency.dao.VersionRange;

import java.util.List;

/**
 * Tests versions against version ranges.
 */
public class VersionHelper
{
    private VersionHelper()
    {
    }

    /**
     * @return true when the version lies within at least one of the ranges.
     */
    public static boolean isVersionWithinRanges(Version version, List<VersionRange> ranges)
    {
        // An empty list of ranges gives false.
        for (VersionRange range : ranges)
        {
            if (isVersionWithinRange(version, range))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean isVersionWithinRange(Version version, VersionRange range)
    {
        if (range.getMin() != null)
        {
            int result = version.compareTo(new Version(range.getMin()));
            // For example, with min "1.0" not inclusive, version 1.0 compares as 0 and is
            // rejected.
            if (result < 0 || (result == 0 && !range.isMinInclusive()))
            {
                return false;
            }
        }
        if (range.getMax() != null)
        {
            int result = version.compareTo(new Version(range.getMax()));
            if (result > 0 || (result == 0 && !range.isMaxInclusive()))
            {
                return false;
            }
        }
        return true;
    }
}
