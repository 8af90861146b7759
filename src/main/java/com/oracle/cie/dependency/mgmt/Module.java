package com.oracle.cie.dependency.mgmt;

import java.util.List;
import java.util.Properties;

/**
 * The model of one dependency file: the coordinates of the module, the artifacts it publishes and
 * the dependencies it declares. Two modules are equal when their coordinates, artifacts and
 * dependencies are.
 */
public interface Module extends GroupNameVersion
{
    void setName(String name);

    String getType();

    void setModuleType(String moduleType);

    /**
     * @return a new artifact with the coordinates and type of this module
     */
    Artifact getArtifact();

    List<Artifact> getArtifacts();

    void setArtifacts(List<Artifact> artifacts);

    List<Dependency> getDependencies();

    void setDependencies(List<Dependency> dependencies);

    Properties getProperties();

    void setProperties(Properties properties);

    LegalInformation getLegalInformation();

    void setLegalInformation(LegalInformation legalInformation);
}
