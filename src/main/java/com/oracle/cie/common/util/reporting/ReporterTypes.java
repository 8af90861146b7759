package com.oracle.cie.common.util.reporting;

/**
 * The reporter formats: plain text, JSON and XML.
 */
public enum ReporterTypes implements ReporterType {
    console,
    jackson,
    jaxb
}
