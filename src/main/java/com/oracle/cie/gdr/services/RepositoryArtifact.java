package com.oracle.cie.gdr.services;

/**
 * The repository coordinates of a file or directory that a component takes from an artifact
 * repository.
 */
public interface RepositoryArtifact
{
    String getGroup();

    void setGroup(String group);

    String getArtifact();

    void setArtifact(String artifact);

    String getVersion();

    void setVersion(String version);

    String getBaseVersion();

    void setBaseVersion(String version);

    String getClassifier();

    void setClassifier(String classifier);

    String getType();

    void setType(String type);
}
