/*
 * Holds a module's description, project URL, inception year, organization and licenses as a
 * mutable bean with no checks. When the POM handler writes a module that has legal information, it
 * copies each value into the POM model. The organization and licenses are therefore kept in their
 * POM-model types and passed through unchanged.
 */
package com.oracle.cie.dependency.mgmt.impl;

import com.oracle.cie.dependency.mgmt.LegalInformation;
import com.oracle.cie.dependency.mgmt.xml.mvn.Model;
import com.oracle.cie.dependency.mgmt.xml.mvn.Organization;

/**
 * The legal data of a module.
 */
public class LegalInformationImpl implements LegalInformation {

    private String _description;
    private String _url;
    /**
     * Held as text, so any value is kept as given and written back into the POM verbatim.
     */
    private String _inceptionYear;
    private Organization _organization;
    /**
     * The whole licenses element, shared by reference with whatever model it was taken from or is
     * given to.
     */
    private Model.Licenses _licenses;

    public String getDescription() {
        return _description;
    }

    public void setDescription(final String description) {
        _description = description;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(final String url) {
        _url = url;
    }

    public String getInceptionYear() {
        return _inceptionYear;
    }

    public void setInceptionYear(final String inceptionYear) {
        _inceptionYear = inceptionYear;
    }

    public Organization getOrganization() {
        return _organization;
    }

    public void setOrganization(final Organization organization) {
        _organization = organization;
    }

    public Model.Licenses getLicenses() {
        return _licenses;
    }

    public void setLicenses(final Model.Licenses licenses) {
        _licenses = licenses;
    }
}
