package com.oracle.cie.dependency.mgmt.xml.mvn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A license element of a POM, carried from the legal information file into generated POMs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "License", propOrder = {"name", "url", "distribution", "comments"})
public class License {

    protected String name;
    protected String url;
    protected String distribution;
    protected String comments;
}
