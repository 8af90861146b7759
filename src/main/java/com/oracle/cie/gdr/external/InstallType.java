package com.oracle.cie.gdr.external;

/**
 * An install type of a distribution, as an installer session offers it.
 */
public interface InstallType {
}
