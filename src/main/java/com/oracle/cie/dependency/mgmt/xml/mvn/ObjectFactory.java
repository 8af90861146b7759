package com.oracle.cie.dependency.mgmt.xml.mvn;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * The JAXB registry of the POM classes; the root element project holds a Model.
 */
@XmlRegistry
public class ObjectFactory {

    public static final String NAMESPACE = "http://maven.apache.org/POM/4.0.0";
    private static final QName _Project_QNAME = new QName(NAMESPACE, "project");

    @XmlElementDecl(namespace = NAMESPACE, name = "project")
    public JAXBElement<Model> createProject(Model value) {
        return new JAXBElement<Model>(_Project_QNAME, Model.class, null, value);
    }
}
