package com.oracle.cie.dependency;

import com.oracle.cie.dependency.dao.Dependency;

/**
 * Something that declares dependencies, such as a feature set.
 */
public interface DependencyHolder
{
    /**
     * @return The dependencies, or null when none are declared.
     */
    Dependency getDependency();
}
