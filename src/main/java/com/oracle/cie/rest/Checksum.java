package com.oracle.cie.rest;

/**
 * The parameter type of RestHandler for a checksum to search a repository by; the project calls no member of it.
 */
public class Checksum {
}
