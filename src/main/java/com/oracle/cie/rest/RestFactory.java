package com.oracle.cie.rest;

import com.oracle.cie.rest.impl.RepositoryImpl;
import com.oracle.cie.rest.impl.RestHandlerImpl;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Creates repositories and hands out the REST handler that talks to them, with its shared settings.
 */
public class RestFactory {

    public static final RestHandlerType DEFAULT_REST_HANDLER_TYPE = RestHandlerType.Artifactory;

    private static final RestHandlerConfig _config = new RestHandlerConfig();
    private static final RestHandler _restHandler = new RestHandlerImpl(_config);

    public static RestHandler getRestHandler() {
        return _restHandler;
    }

    public static RestHandlerConfig getRestHandlerConfig() {
        return _config;
    }

    public static RestHelper getRestHelper(RestHandler restHandler) {
        return new RestHelper(restHandler);
    }

    /**
     * @param name the repository name, or null to take the last segment of the location's path
     * @param location the URL of a remote repository, or a path or file: URL of a cache directory
     * @return the repository, remote unless the location is local
     */
    public static Repository getRepository(String name, String location, String username, String password) {
        RepositoryType type = RepositoryType.REMOTE;
        try {
            new URL(location);
        } catch (MalformedURLException e) {
            type = RepositoryType.CACHE;
        }
        return new RepositoryImpl(name, type, location, null, username, password);
    }
}
