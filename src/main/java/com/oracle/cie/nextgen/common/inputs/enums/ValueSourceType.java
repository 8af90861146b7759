package com.oracle.cie.nextgen.common.inputs.enums;

/**
 * Where the value of a variable came from: its declared default, the command line or the API.
 */
public enum ValueSourceType {
	DEFAULT, CMD, API
}
