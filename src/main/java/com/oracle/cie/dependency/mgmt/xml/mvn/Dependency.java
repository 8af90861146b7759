/*
 * Maps one POM dependency element, whose six child elements are written in the order propOrder
 * gives. On writing, the POM handler fills one for each module dependency; on reading, it turns
 * each one back into a Dependency, treating a blank type as the default. Fields are bound
 * directly, so the accessors serve only Java callers.
 */
package com.oracle.cie.dependency.mgmt.xml.mvn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A dependency element of a POM.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Dependency", propOrder = {"groupId", "artifactId", "version", "type", "classifier", "scope"})
public class Dependency {

    protected String groupId;
    protected String artifactId;
    protected String version;
    // Null when the element is absent; the writer leaves it null for the default type, so no type
    // element is written.
    protected String type;
    protected String classifier;
    // Passed through as text; no value is checked against a set of known scopes.
    protected String scope;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String value) {
        this.groupId = value;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String value) {
        this.artifactId = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getClassifier() {
        return classifier;
    }

    public void setClassifier(String value) {
        this.classifier = value;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String value) {
        this.scope = value;
    }
}
