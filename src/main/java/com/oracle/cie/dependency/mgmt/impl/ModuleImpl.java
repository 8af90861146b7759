/*
 * Describes one module by its group, name, version and type, together with its published
 * artifacts, dependencies, properties and legal information. The constructors all end in the
 * four-argument one, and those without a type pass ArtifactImpl.DEFAULT_TYPE. On each call,
 * getArtifact builds an ArtifactImpl from the coordinates, and equality, hashing and toString all
 * rest on that artifact. The lists are held by reference: the setters store the list they are
 * given, and the getters return the live list, so a caller's changes reach the module directly.
 */
package com.oracle.cie.dependency.mgmt.impl;

import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.Dependency;
import com.oracle.cie.dependency.mgmt.LegalInformation;
import com.oracle.cie.dependency.mgmt.Module;
import com.oracle.cie.dependency.mgmt.Version;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * A module: its coordinates and type (jar when not given), the type of file it was read from, its
 * published artifacts and its dependencies (both empty lists until set).
 */
public class ModuleImpl implements Module {

    private String _group;
    private String _name;
    private Version _version;
    private String _type;
    /**
     * Set to "pom" by the POM reader; only toString reads it, so it plays no part in equality.
     */
    private String _moduleType;
    /**
     * Start empty so a module built without the setters reports no artifacts or dependencies
     * instead of null; the setters can still replace either with null.
     */
    private List<Artifact> _artifacts = new ArrayList<>();
    private List<Dependency> _dependencies = new ArrayList<>();
    private Properties _properties;
    private LegalInformation _legalInformation;

    public ModuleImpl(final String group, final String name) {
        this(group, name, new VersionImpl());
    }

    public ModuleImpl(final String group, final String name, final String version) {
        this(group, name, new VersionImpl(version));
    }

    public ModuleImpl(final String group, final String name, final String version,
            final String type) {
        this(group, name, new VersionImpl(version), type);
    }

    public ModuleImpl(final String group, final String name, final String baseVersion,
            final String type, final String... qualifiers) {
        this(group, name, new VersionImpl(baseVersion, qualifiers), type);
    }

    /**
     * The legal information is assigned after delegating because the delegated constructor has no
     * parameter for it.
     */
    public ModuleImpl(final String group, final String name, final String baseVersion,
            final String type, final LegalInformation legalInformation,
            final String... qualifiers) {
        this(group, name, new VersionImpl(baseVersion, qualifiers), type);
        _legalInformation = legalInformation;
    }

    public ModuleImpl(final String group, final String name, final Version version) {
        this(group, name, version, ArtifactImpl.DEFAULT_TYPE);
    }

    public ModuleImpl(final String group, final String name, final Version version,
            final String type) {
        _group = group;
        _name = name;
        // A null version becomes an empty VersionImpl, so getVersionString never dereferences
        // null; with an empty VersionImpl it returns null instead of a string.
        _version = version != null ? version : new VersionImpl();
        _type = type;
    }

    public String getGroup() {
        return _group;
    }

    public String getName() {
        return _name;
    }

    public void setName(final String name) {
        _name = name;
    }

    /**
     * For a VersionImpl such as base 12.2.1 with qualifiers 1 and 2, this gives "12.2.1-1-2".
     */
    public String getVersionString() {
        return _version.getVersion();
    }

    public String getType() {
        return _type;
    }

    public void setModuleType(final String moduleType) {
        _moduleType = moduleType;
    }

    /**
     * A new object on each call, so changing it does not change the module.
     */
    public Artifact getArtifact() {
        return new ArtifactImpl(_group, _name, _version, _type);
    }

    public List<Artifact> getArtifacts() {
        return _artifacts;
    }

    public void setArtifacts(final List<Artifact> artifacts) {
        _artifacts = artifacts;
    }

    public List<Dependency> getDependencies() {
        return _dependencies;
    }

    public void setDependencies(final List<Dependency> dependencies) {
        _dependencies = dependencies;
    }

    public Properties getProperties() {
        return _properties;
    }

    public void setProperties(final Properties properties) {
        _properties = properties;
    }

    public LegalInformation getLegalInformation() {
        return _legalInformation;
    }

    public void setLegalInformation(final LegalInformation legalInformation) {
        _legalInformation = legalInformation;
    }

    @Override
    public boolean equals(final Object o) {
        // The instanceof test also makes null and other Module implementations unequal.
        if (!(o instanceof ModuleImpl)) {
            return false;
        }
        ModuleImpl that = (ModuleImpl) o;
        // Two modules are equal only when their artifacts match and both lists hold equal elements
        // in the same order; properties, legal information and module type are ignored. hashCode
        // uses the artifact alone, which stays consistent because equal modules always have equal
        // artifacts.
        return getArtifact().equals(that.getArtifact())
                && Objects.equals(_artifacts, that._artifacts)
                && Objects.equals(_dependencies, that._dependencies);
    }

    @Override
    public int hashCode() {
        return getArtifact().hashCode();
    }

    @Override
    public String toString() {
        // With a module type of "pom" this prints the artifact followed by " (pom)"; without one,
        // only the artifact is printed.
        return _moduleType != null ? getArtifact() + " (" + _moduleType + ")" : getArtifact().toString();
    }
}
