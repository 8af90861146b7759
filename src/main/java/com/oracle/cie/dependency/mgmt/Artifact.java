package com.oracle.cie.dependency.mgmt;

import java.io.File;

/**
 * A Maven-style artifact coordinate: group, name, version (base version plus qualifiers), type and
 * an optional classifier. Two artifacts are equal when all of these are.
 */
public interface Artifact extends GroupNameVersion
{
    void setGroup(String group);

    String getType();

    void setType(String type);

    String getClassifier();

    /**
     * @param classifier the classifier, null or empty for none
     */
    void setClassifier(String classifier);

    Version getVersion();

    void setVersion(Version version);

    String getBaseVersion();

    /**
     * @param index the position of the qualifier, starting at 1
     * @return the qualifier or null if the version has none at that position
     */
    String getQualifier(int index);

    /**
     * @return the file name in a repository, name-version[-classifier].type
     */
    String getFileName();

    /**
     * @return the path in a Maven-layout repository, group/as/dirs/name/version/fileName, without a leading '/'
     */
    String getRepoPath();

    /**
     * @param cacheDir the base directory of a Maven-layout cache repository
     * @return the location of this artifact in that cache
     */
    File getLocalLocation(File cacheDir);
}
