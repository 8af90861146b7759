package com.oracle.cie.rest;

/**
 * The kinds of repository: a remote artifact repository reached by URL, or a local cache directory
 * in Maven layout.
 */
public enum RepositoryType {
    REMOTE,
    CACHE;

    public boolean isCache() {
        return this == CACHE;
    }
}
