package com.oracle.cie.rest;

import java.io.File;
import java.net.URL;

/**
 * Interface representing a repository.
 */
public interface Repository {

    /**
     * Gets the name of this repository
     *
     * @return The name.
     */
    String getName();

    /**
     * Gets the type of this repository.
     *
     * @return The type.
     */
    RepositoryType getType();

    /**
     * Sets the type of this repository.
     *
     * @param type
     *            The type to set
     */
    void setType(RepositoryType type);

    /**
     * Gets the type of Rest handler associated with this repository
     *
     * @return The RestHandlerType
     */
    RestHandlerType getRestHandlerType();

    /**
     * Gets the description of this repository.
     *
     * @return The description.
     */
    String getDescription();

    /**
     * Gets the username used to access this repository. Returns null if no username is set.
     *
     * @return The username.
     */
    String getUsername();

    /**
     * Set the repository username
     *
     * @param username
     */
    void setUsername(String username);

    /**
     * Gets the repository password
     *
     * @return The password.
     */
    String getPassword();

    /**
     * Sets the repository password
     *
     * @param password
     */
    void setPassword(String password);

    /**
     * Gets the URL of this repository. For a repository of type CACHE this is the file URL of the cache location.
     *
     * @return The location as a URL.
     */
    URL getURL();

    /**
     * Sets the URL of this repository.
     *
     * @param url
     */
    void setURL(URL url);

    /**
     * Gets the base URL associated to this repository, made of the protocol, host and port of its URL.
     *
     * @return The base URL.
     */
    String getBaseURL();

    /**
     * Gets the local cache location associated to this repository. This must be set if the repository is of type @{link
     * RepositoryType.CACHE} to be valid. Returns null if the repository does not support caching (i.e. Maven remote
     * repositories).
     *
     * @return The cache location as a file.
     */
    File getCacheLocation();

    /**
     * Sets the local cache location associated to this repository. This must be set if the repository is of type
     * @{link RepositoryType.CACHE} to be valid.
     *
     * @param cacheLocation
     */
    void setCacheLocation(File cacheLocation);

    /**
     * Gets whether this is a local repository. This attribute indicates whether this is a local cache acting as a
     * repository. Default is false.
     *
     * @return True if this is a local repository, otherwise false.
     */
    boolean isLocalRepository();

    /**
     * Sets whether this is a local repository. This attribute indicates whether this is a local cache acting as a
     * repository. Default is false. Note: This attribute may only be set on a repository of type @{link
     * RepositoryType.CACHE}.
     *
     * @param localRepository
     */
    void setLocalRepository(boolean localRepository);

}
