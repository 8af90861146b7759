package com.oracle.cie.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the differences found while comparing archives, one line per entry.
 */
public class DiffReport
{
    private final List<String> _diffs = new ArrayList<String>();

    /**
     * Records a difference.
     *
     * @param entryName The entry that differs.
     * @param description What differs.
     * @param details Further details, or null.
     */
    public void addDiff(String entryName, String description, String details)
    {
        _diffs.add(entryName + ": " + description + (details != null ? " (" + details + ")" : ""));
    }

    @Override
    public String toString()
    {
        return String.join(System.lineSeparator(), _diffs);
    }
}
