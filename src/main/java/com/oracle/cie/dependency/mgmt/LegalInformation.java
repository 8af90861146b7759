package com.oracle.cie.dependency.mgmt;

import com.oracle.cie.dependency.mgmt.xml.mvn.Model;
import com.oracle.cie.dependency.mgmt.xml.mvn.Organization;

/**
 * The description, licence and organisation data of a module, written into the POM of the module.
 */
public interface LegalInformation
{
    String getDescription();

    void setDescription(String description);

    String getUrl();

    void setUrl(String url);

    String getInceptionYear();

    void setInceptionYear(String inceptionYear);

    Organization getOrganization();

    void setOrganization(Organization organization);

    Model.Licenses getLicenses();

    void setLicenses(Model.Licenses licenses);
}
