package com.oracle.cie.rest;

/**
 * The result type of RestHandler for the versions of an artifact found by a versions search; the project calls no member of it.
 */
public class ArtifactVersionsResult {
}
