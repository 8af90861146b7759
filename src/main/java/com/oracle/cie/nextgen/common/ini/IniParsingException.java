package com.oracle.cie.nextgen.common.ini;

/**
 * Checked exception for an entry that cannot be held in an ini file.
 */
public class IniParsingException extends Exception {
    public IniParsingException(String message) {
        super(message);
    }
}
