package com.oracle.cie.rest;

/**
 * Works with repositories through the REST handler it is given.
 */
public class RestHelper {

    private final RestHandler _restHandler;

    RestHelper(RestHandler restHandler) {
        _restHandler = restHandler;
    }
}
