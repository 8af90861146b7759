/*
 * Maps the POM project element with only the fields the handlers use; other elements of a read POM
 * have no field and are dropped. propOrder fixes the order in which the children are written, from
 * modelVersion to dependencies, with dependencyManagement before the plain dependencies.
 * modelVersion, description, url and inceptionYear have setters but no getters here. The model has
 * no root annotation, so it is written through ObjectFactory.createProject and read by declared
 * type.
 */
package com.oracle.cie.dependency.mgmt.xml.mvn;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The project element of a POM: coordinates, legal data and dependencies.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Model", propOrder = {"modelVersion", "groupId", "artifactId", "version", "packaging",
        "description", "url", "inceptionYear", "organization", "licenses", "dependencyManagement", "dependencies"})
public class Model {

    // Set to the constant model version on writing.
    protected String modelVersion;
    protected String groupId;
    protected String artifactId;
    protected String version;
    protected String packaging;
    protected String description;
    protected String url;
    protected String inceptionYear;
    // Passed by reference between the legal information and the POM, with no copy made.
    protected Organization organization;
    protected Model.Licenses licenses;
    // Null unless the POM has a dependencyManagement element; the writer creates it only for
    // managed dependencies.
    protected DependencyManagement dependencyManagement;
    // Null when the POM has no dependencies element; the handlers check for null before using it.
    protected Model.Dependencies dependencies;

    public void setModelVersion(String value) {
        this.modelVersion = value;
    }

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

    public String getPackaging() {
        return packaging;
    }

    public void setPackaging(String value) {
        this.packaging = value;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public void setUrl(String value) {
        this.url = value;
    }

    public void setInceptionYear(String value) {
        this.inceptionYear = value;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization value) {
        this.organization = value;
    }

    public Model.Licenses getLicenses() {
        return licenses;
    }

    public void setLicenses(Model.Licenses value) {
        this.licenses = value;
    }

    public DependencyManagement getDependencyManagement() {
        return dependencyManagement;
    }

    public void setDependencyManagement(DependencyManagement value) {
        this.dependencyManagement = value;
    }

    public Model.Dependencies getDependencies() {
        return dependencies;
    }

    public void setDependencies(Model.Dependencies value) {
        this.dependencies = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Dependencies {

        /**
         * One entry for each dependency element, in document order.
         */
        protected List<Dependency> dependency;

        public List<Dependency> getDependency() {
            // Created on first access, so the getter never returns null.
            if (dependency == null) {
                dependency = new ArrayList<Dependency>();
            }
            return this.dependency;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Licenses {

        /**
         * There is no accessor; JAXB alone fills and reads this list through field access, and the
         * licenses pass between model and legal information as a whole.
         */
        protected List<License> license;
    }
}
