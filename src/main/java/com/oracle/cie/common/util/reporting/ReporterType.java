package com.oracle.cie.common.util.reporting;

/**
 * The output format of a {@linkplain Reporter}.
 */
public interface ReporterType {
}
