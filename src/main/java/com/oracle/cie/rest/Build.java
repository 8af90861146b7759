package com.oracle.cie.rest;

/**
 * A build known to an artifact repository: its name and number, and the URI of the build run; the project calls no member of it.
 */
public interface Build {
}
