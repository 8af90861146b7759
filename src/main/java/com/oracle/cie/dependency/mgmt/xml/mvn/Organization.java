package com.oracle.cie.dependency.mgmt.xml.mvn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The organization element of a POM, carried from the legal information file into generated POMs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Organization", propOrder = {"name", "url"})
public class Organization {

    protected String name;
    protected String url;
}
