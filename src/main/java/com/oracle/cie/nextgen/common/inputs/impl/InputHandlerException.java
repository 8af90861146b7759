package com.oracle.cie.nextgen.common.inputs.impl;

/**
 * Checked exception for failures while reading the input descriptors or processing inputs.
 */
public class InputHandlerException extends Exception {
	public InputHandlerException(String message) {
		super(message);
	}

	public InputHandlerException(Throwable cause) {
		super(cause);
	}
}
