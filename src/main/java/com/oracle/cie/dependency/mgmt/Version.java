package com.oracle.cie.dependency.mgmt;

/**
 * A version made of a base version and zero or more qualifiers, written base-q1-q2 (for example
 * 12.2.1-1-2). A version with neither is empty. Versions are ordered by their dot-separated base
 * version, then by their qualifiers, numbers compared as numbers.
 */
public interface Version extends Comparable<Version>
{
    /**
     * @return the full version string or null for an empty version
     */
    String getVersion();

    String getBaseVersion();

    boolean isEmptyVersion();

    boolean hasQualifier();

    /**
     * @param index the position of the qualifier, starting at 1
     * @return the qualifier or null if there is none at that position
     */
    String getQualifier(int index);
}
