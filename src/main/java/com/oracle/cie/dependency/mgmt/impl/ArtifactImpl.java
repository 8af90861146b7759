/*
 * Holds an artifact's coordinates and derives its repository file name, path and local cache
 * location from them. String versions are wrapped in VersionImpl, and setVersion turns a null
 * version into an empty one, so the derived methods always have a version object. Equality and the
 * hash use group, name, version string, type and classifier.
 */
package com.oracle.cie.dependency.mgmt.impl;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.Version;

import java.io.File;
import java.util.Objects;

/**
 * An artifact coordinate. The type defaults to jar when it is not given.
 */
public class ArtifactImpl implements Artifact {

    /**
     * Applied only by the constructors that take no type; those that do take one store it as
     * given, even null.
     */
    public static final String DEFAULT_TYPE = "jar";

    private String _group;
    private String _name;
    private Version _version;
    private String _type;
    private String _classifier;

    public ArtifactImpl(final String group, final String name, final String version) {
        this(group, name, new VersionImpl(version));
    }

    public ArtifactImpl(final String group, final String name, final String version,
            final String type) {
        this(group, name, new VersionImpl(version), type);
    }

    public ArtifactImpl(final String group, final String name, final String baseVersion,
            final String type, final String... qualifiers) {
        this(group, name, new VersionImpl(baseVersion, qualifiers), type);
    }

    public ArtifactImpl(final String group, final String name, final Version version) {
        this(group, name, version, DEFAULT_TYPE);
    }

    public ArtifactImpl(final String group, final String name, final Version version,
            final String type) {
        _group = group;
        _name = name;
        // Goes through setVersion so that a null version becomes an empty VersionImpl; the version
        // getters and path methods rely on _version being non-null.
        setVersion(version);
        _type = type;
    }

    public String getGroup() {
        return _group;
    }

    public void setGroup(final String group) {
        _group = group;
    }

    public String getName() {
        return _name;
    }

    public String getType() {
        return _type;
    }

    public void setType(final String type) {
        _type = type;
    }

    public String getClassifier() {
        return _classifier;
    }

    public void setClassifier(final String classifier) {
        // A classifier that StringUtil.isNullOrEmpty treats as empty is stored as null, and any
        // other is trimmed; getFileName and toString add a classifier part only when it is
        // non-null.
        _classifier = StringUtil.isNullOrEmpty(classifier, true) ? null : classifier.trim();
    }

    public Version getVersion() {
        return _version;
    }

    public void setVersion(final Version version) {
        _version = version != null ? version : new VersionImpl();
    }

    public String getVersionString() {
        return _version.getVersion();
    }

    public String getBaseVersion() {
        return _version.getBaseVersion();
    }

    public String getQualifier(final int index) {
        return _version.getQualifier(index);
    }

    public String getFileName() {
        // For example, name foo, version 1.0, classifier src and type jar give foo-1.0-src.jar;
        // with an empty version this becomes foo-src.jar.
        StringBuilder buf = new StringBuilder(_name);
        if (!_version.isEmptyVersion()) {
            buf.append("-").append(getVersionString());
        }
        if (_classifier != null) {
            buf.append("-").append(_classifier);
        }
        return buf.append(".").append(_type).toString();
    }

    public String getRepoPath() {
        // For example, group com.x, name foo and version 1.0 give com/x/foo/1.0/foo-1.0.jar. A
        // null group drops the group directories, and an empty version drops the version
        // directory.
        String groupPath = _group != null ? _group.replace('.', '/') + "/" : "";
        String versionPath = _version.isEmptyVersion() ? "" : getVersionString() + "/";
        return groupPath + _name + "/" + versionPath + getFileName();
    }

    public File getLocalLocation(final File cacheDir) {
        return new File(cacheDir, getRepoPath());
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof Artifact)) {
            return false;
        }
        Artifact that = (Artifact) o;
        // Version strings are compared rather than Version objects, and any Artifact
        // implementation can be equal to this one.
        return Objects.equals(_group, that.getGroup()) && Objects.equals(_name, that.getName())
                && Objects.equals(getVersionString(), that.getVersionString())
                && Objects.equals(_type, that.getType())
                && Objects.equals(_classifier, that.getClassifier());
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal artifacts get equal hashes.
        return Objects.hash(_group, _name, getVersionString(), _type, _classifier);
    }

    /**
     * @return group:name:version:type[:classifier], the GAV form DependencyManagementFactory.getArtifact parses
     */
    @Override
    public String toString() {
        // The version part comes from _version's toString, and a null group prints as "null".
        return _group + ":" + _name + ":" + _version + ":" + _type
                + (_classifier != null ? ":" + _classifier : "");
    }
}
