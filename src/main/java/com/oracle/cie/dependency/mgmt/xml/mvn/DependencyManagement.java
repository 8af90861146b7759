/*
 * Wraps the dependencies list of a POM's dependencyManagement element. Reusing Model.Dependencies
 * binds managed entries exactly like ordinary ones. The writer creates this element only when a
 * module has a managed dependency.
 */
package com.oracle.cie.dependency.mgmt.xml.mvn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The dependencyManagement element of a POM.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DependencyManagement")
public class DependencyManagement {

    /**
     * Null when the section has no dependencies element; the reader checks for that before use.
     */
    protected Model.Dependencies dependencies;

    public Model.Dependencies getDependencies() {
        return dependencies;
    }

    public void setDependencies(Model.Dependencies value) {
        this.dependencies = value;
    }
}
