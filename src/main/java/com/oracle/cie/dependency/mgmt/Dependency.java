package com.oracle.cie.dependency.mgmt;

/**
 * An artifact that a module depends on, with its scope and whether it is a managed dependency
 * (the dependencyManagement section of a POM).
 */
public interface Dependency extends Artifact
{
    String getScope();

    void setScope(String scope);

    boolean isDependencyManagement();

    void setDependencyManagement(boolean dependencyManagement);
}
