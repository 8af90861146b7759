/*
 * Extends the artifact with a scope and a flag that marks the dependency as coming from a
 * dependency-management section. Every constructor passes the coordinates up to ArtifactImpl, and
 * the scope and flag stay null and false until their setters run. The POM handler sets both on
 * each dependency it reads and reads them back when it writes, to choose the section each
 * dependency goes into.
 */
package com.oracle.cie.dependency.mgmt.impl;

import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.Dependency;
import com.oracle.cie.dependency.mgmt.Version;

/**
 * A dependency on an artifact. Equality is that of the artifact coordinates; scope and the managed
 * flag do not count.
 */
public class DependencyImpl extends ArtifactImpl implements Dependency {

    private String _scope;
    /**
     * True when the dependency sits in a POM's dependencyManagement section rather than in its
     * plain dependencies list.
     */
    private boolean _dependencyManagement;

    public DependencyImpl(final String group, final String name, final String version) {
        super(group, name, version);
    }

    public DependencyImpl(final String group, final String name, final String version,
            final String type) {
        super(group, name, version, type);
    }

    public DependencyImpl(final String group, final String name, final String baseVersion,
            final String type, final String... qualifiers) {
        super(group, name, baseVersion, type, qualifiers);
    }

    public DependencyImpl(final String group, final String name, final Version version) {
        super(group, name, version);
    }

    public DependencyImpl(final String group, final String name, final Version version,
            final String type) {
        super(group, name, version, type);
    }

    public DependencyImpl(final Artifact artifact) {
        super(artifact.getGroup(), artifact.getName(), artifact.getVersion(), artifact.getType());
        // The classifier is not among the super constructor's arguments, so it is copied in a
        // separate step; the scope and the managed flag of the source are not copied.
        setClassifier(artifact.getClassifier());
    }

    public String getScope() {
        return _scope;
    }

    public void setScope(final String scope) {
        _scope = scope;
    }

    public boolean isDependencyManagement() {
        return _dependencyManagement;
    }

    public void setDependencyManagement(final boolean dependencyManagement) {
        _dependencyManagement = dependencyManagement;
    }
}
