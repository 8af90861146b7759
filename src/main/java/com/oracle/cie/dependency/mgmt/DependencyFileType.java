package com.oracle.cie.dependency.mgmt;

/**
 * The kinds of dependency file; a file name ending in "." plus the constant name is of that kind.
 */
public enum DependencyFileType
{
    ivy,
    pom
}
