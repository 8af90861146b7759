package com.oracle.cie.gdr.services;

/**
 * A file or directory of a component that comes from an artifact repository, by its Maven-style
 * coordinates.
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
