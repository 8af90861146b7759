/*
 * Implements DependencyManagementFactory by passing each overload's arguments straight to the
 * matching ModuleImpl, ArtifactImpl, DependencyImpl, VersionImpl or BuildImpl constructor, so each
 * module, artifact, dependency, version and build call returns a new object. File handlers work
 * differently: one Ivy and one POM handler are kept in static fields shared by all factory
 * instances, created on the first request for that type and returned again afterwards. The Ivy
 * handler calls back into this factory through DependencyManagementFactory.getInstance() to build
 * what it reads.
 */
package com.oracle.cie.dependency.mgmt.impl;

import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.Dependency;
import com.oracle.cie.dependency.mgmt.DependencyFileHandler;
import com.oracle.cie.dependency.mgmt.DependencyFileType;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.dependency.mgmt.LegalInformation;
import com.oracle.cie.dependency.mgmt.Module;
import com.oracle.cie.dependency.mgmt.Version;
import com.oracle.cie.rest.Build;
import com.oracle.cie.rest.impl.BuildImpl;

public class DependencyManagementFactoryImpl extends DependencyManagementFactory
{
    /**
     * Created by the first ivy request and reused for every later one; being static, it is shared
     * by all factory instances.
     */
    private static DependencyFileHandler _ivyFileHandler;
    /**
     * Same lifecycle as the Ivy handler, for pom requests.
     */
    private static DependencyFileHandler _pomFileHandler;
    
    public DependencyFileHandler getDependencyFileHandler(
            final DependencyFileType dependencyFileType)
            throws DependencyManagementException {
        // Types are compared by identity, so a null type matches neither branch and reaches the
        // exception with "null" in its message. If the Ivy constructor throws while building its
        // JAXB contexts, the field stays null and the next request tries again.
        if (DependencyFileType.ivy == dependencyFileType) {
            if (_ivyFileHandler == null) {
                _ivyFileHandler = new IvyDependencyFileHandlerImpl();
            }
            return _ivyFileHandler;
        } else if (DependencyFileType.pom == dependencyFileType) {
            if (_pomFileHandler == null) {
                _pomFileHandler = new PomDependencyFileHandlerImpl();
            }
            return _pomFileHandler;
        } else {
            throw new DependencyManagementException(
                    "Encountered unknown dependency file type " + dependencyFileType);
        }
    }

    public Module getModule(final String group, final String name) {
        return new ModuleImpl(group, name);
    }

    public Module getModule(final String group, final String name,
            final String version) {
        return new ModuleImpl(group, name, version);
    }

    public Module getModule(final String group, final String name,
    		final String version, final String type) {
        // The Ivy reader uses this four-string form for the module it parses, with "xml" as the
        // type.
        return new ModuleImpl(group, name, version, type);
    }
    
    /**
     * The qualifiers may be left out entirely, giving an empty array, so this also covers a base
     * version with only a type.
     */
    public Module getModule(final String group, final String name,
            final String baseVersion, final String type,
            final String... qualifiers) {
        return new ModuleImpl(group, name, baseVersion, type, qualifiers);
    }

    public Module getModule(final String group, final String name,
            final String baseVersion, final String type,
            final LegalInformation legalInformation, final String... qualifiers) {
        // Same as the qualifier form above, but also hands the legal information to the module.
        return new ModuleImpl(group, name, baseVersion, type, legalInformation, qualifiers);
    }

    public Module getModule(
            final String group, final String name, final Version version) {
        // Takes an already built Version instead of a version string.
        return new ModuleImpl(group, name, version);
    }

    public Module getModule(final String group, final String name,
            final Version version, final String type) {
        return new ModuleImpl(group, name, version, type);
    }

    public Artifact getArtifact(final String group, final String name,
            final String version) {
        return new ArtifactImpl(group, name, version);
    }

    public Artifact getArtifact(final String group, final String name,
            final String version, final String type) {
        // The Ivy reader uses this form for each published artifact, passing the parsed extension
        // as the type.
        return new ArtifactImpl(group, name, version, type);
    }
    
    public Artifact getArtifact(final String group, final String name,
            final String baseVersion, final String type,
            final String... qualifiers) {
        return new ArtifactImpl(group, name, baseVersion, type, qualifiers);
    }
    
    public Artifact getArtifact(
            final String group, final String name, final Version version) {
        return new ArtifactImpl(group, name, version);
    }

    public Artifact getArtifact(final String group, final String name,
            final Version version, final String type) {
        return new ArtifactImpl(group, name, version, type);
    }

    public Dependency getDependency(final String group, final String name,
            final String version) {
        // The Ivy reader uses this form for an Ivy dependency that has no nested artifacts, so no
        // type is passed.
        return new DependencyImpl(group, name, version);
    }

    public Dependency getDependency(final String group, final String name,
            final String version, final String type) {
        // The Ivy reader uses this form once per nested artifact, passing its extension (or type)
        // as the type.
        return new DependencyImpl(group, name, version, type);
    }
    
    public Dependency getDependency(final String group, final String name,
            final String baseVersion, final String type,
            final String... qualifiers) {
        return new DependencyImpl(group, name, baseVersion, type, qualifiers);
    }
    
    public Dependency getDependency(
            final String group, final String name, final Version version) {
        return new DependencyImpl(group, name, version);
    }
    
    public Dependency getDependency(
            final String group, final String name,
            final Version version, final String type) {
        return new DependencyImpl(group, name, version, type);
    }
    
    public Dependency getDependency(final Artifact artifact) {
        // Builds a dependency from an existing artifact; which fields carry over is decided by
        // DependencyImpl.
        return new DependencyImpl(artifact);
    }
    
    /**
     * Gets an empty Version.
     */
    public Version getVersion() {
        return new VersionImpl();
    }
    
    public Version getVersion(final String baseVersion) {
        return new VersionImpl(baseVersion);
    }

    public Version getVersion(final String baseVersion,
            final String... qualifiers) {
        // For a bare base version Java picks the single-argument overload over this varargs one,
        // since non-varargs matches win.
        return new VersionImpl(baseVersion, qualifiers);
    }

    public Build getBuild(final String buildName, final String buildNumber) {
        // A null uri makes both build overloads go through the same three-argument BuildImpl
        // constructor.
        return getBuild(buildName, buildNumber, null);
    }
    
    public Build getBuild(
            final String buildName, final String buildNumber, final String uri) {
        return new BuildImpl(buildName, buildNumber, uri);
    }
}
