package com.oracle.cie.rest;

/**
 * The kinds of REST handler a repository is served by.
 */
public enum RestHandlerType {
    Artifactory
}
