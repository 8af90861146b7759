package com.oracle.cie.dependency.mgmt;

/**
 * The coordinates shared by modules and artifacts: group, name and version.
 */
public interface GroupNameVersion
{
    String getGroup();

    String getName();

    /**
     * @return the full version, base version and qualifiers joined by '-', or null for an empty version
     */
    String getVersionString();
}
