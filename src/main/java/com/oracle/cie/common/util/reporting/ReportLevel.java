package com.oracle.cie.common.util.reporting;

/**
 * The levels of reporting, lowest first. A reporter writes the items whose
 * level is at or above its own.
 */
public enum ReportLevel {
    DEBUG(100),
    INFO(200),
    WARNING(300),
    ERROR(400);

    private final int _intLevel;

    ReportLevel(int intLevel) {
        _intLevel = intLevel;
    }

    public int getIntLevel() {
        return _intLevel;
    }
}
