/*
 * Static entry point that hands out the process-wide Inputs instance held by InputsImpl and lets
 * callers discard its state.
 */
package com.oracle.cie.nextgen.common.inputs.helpers;

import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.impl.InputsImpl;

public class InputHandler {
	public static final String PRODUCT_VARIABLES_LOCATION = "variables.xml.location";
	public static final String CUSTOM_OPTIONS_LOCATION = "options.xml.location";
	
	public static Inputs getInputHandler() {
		return InputsImpl.getInstance();
	}
	
	public static Inputs getInputs() {
		return InputsImpl.getInstance();
	}

	/**
	 * Swaps in a fresh shared instance; any reference obtained earlier still points at the old
	 * object and its state.
	 */
	public static void reset() {
		InputsImpl.getInstance().reset();
	}
}
