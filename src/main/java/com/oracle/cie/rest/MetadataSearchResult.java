package com.oracle.cie.rest;

/**
 * The result type of RestHandler for the artifacts found by a property search; the project calls no member of it.
 */
public class MetadataSearchResult {
}
