package com.oracle.cie.rest;

/**
 * A build known to an artifact repository: its name and number, and the URI of the build run.
 */
public interface Build {

    String getName();

    String getNumber();

    String getUri();
}
