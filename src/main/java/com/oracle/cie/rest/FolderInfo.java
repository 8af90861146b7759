package com.oracle.cie.rest;

/**
 * The result type of RestHandler for the information a repository holds on a folder; the project calls no member of it.
 */
public class FolderInfo {
}
