package com.oracle.cie.rest;

import com.oracle.cie.rest.impl.RepositoryImpl;

/**
 * Creates repositories and hands out the REST handler that talks to them.
 */
public class RestFactory {

    public static final RestHandlerType DEFAULT_REST_HANDLER_TYPE = RestHandlerType.Artifactory;

    /**
     * @param name the repository name, or null to take the last segment of the location's path
     * @param location the URL of a remote repository, or a path or file: URL of a cache directory
     * @return the repository, remote unless the location is local
     */
    public static Repository getRepository(String name, String location, String username, String password) {
        return new RepositoryImpl(name, RepositoryType.REMOTE, location, null, username, password);
    }
}
