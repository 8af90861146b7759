package com.oracle.cie.nextgen.common.inputs.impl;

import com.oracle.cie.nextgen.common.inputs.apis.Variable;
import com.oracle.cie.nextgen.common.inputs.enums.DataType;
import com.oracle.cie.nextgen.common.inputs.enums.ValueSourceType;
import com.oracle.xmlns.oui.variables.VariableInputType;

/**
 * This is the object model for the variable, which holds all the information of a variable such as data type, help,
 * source of the value, whether the variable is secure, calculated, or computed.
 */
public class VariableImpl extends InputImpl implements Variable {

	/**
	 * Set once at construction; it drives both the data type and validate().
	 */
	private VariableInputType	type;
	// Holds the information about where the value came from
	private ValueSourceType		valueSource	= ValueSourceType.DEFAULT;
	/**
	 * Read by OUIVariables to mask the value in its log output.
	 */
	private boolean				secure;
	// To identify the variable needs to be calculated or not (true or false)
	private boolean				calculate				= false;
	// To identify the variable needs to be computed at clone stage or not (true or false)
	private boolean				computeAtClone			= false;
	// To identify the variable needs to be validated or not (true or false)
	private boolean				validate				= false;
	// To identify the variable needs to be generated or not (true or false)
	private boolean				generate				= false;
	// To identify the variable advised or not (true or false)
	private boolean				advise					= false;
	private boolean				isPublish				= false;
	// To determine the variable class
	private String				varClass				= null;
	// To determine the base class type of a variable
	private String				baseClass				= null;
	// To determine whether this variable can handle the errors or not
	private boolean				handleErrors			= false;
	// To determine if the variable needs to be suppressed itself or not for the silent installation
	private boolean				suppressedOnSilent		= true;
	// A default response value for the variable
	private String defaultResponseValue=null;


	/**
	 * constructs an object
	 * 
	 * @param name
	 *            the variable name
	 * @param type
	 *            the variable input type
	 */
	public VariableImpl(String name, VariableInputType type) {
		// The data type must be known when the superclass is built, so a static method derives it
		// before this.type is set. A null type throws NullPointerException there.
		super(name, computeDataType(type));
		this.type = type;
	}

	@Override
	public boolean validate() {
		// Only the four *_EXISTS types check the file system; every other type passes. The casts
		// rely on computeDataType: the single-value kinds map to STRING and the list kinds to
		// STRING_ARRAY.
		switch (type) {
			case PATH_EXISTS:
			case FILE_EXISTS:
				return validateFile((String) getValue());
			case PATH_LIST_EXISTS:
			case FILE_LIST_EXISTS:
				return validateFile((String[]) getValue());
			default:
				return true;
		}
	}

	// Mapping between VariableInputType to DataType
	private static DataType computeDataType(VariableInputType type) {
		// Types not listed, including PATH_EXISTS and FILE_EXISTS, default to STRING. A new list
		// type belongs in the first group, otherwise its value will not be a String[].
		switch (type) {
			case PATH_LIST_EXISTS:
			case FILE_LIST_EXISTS:
			case STRING_LIST:
			case FILE_LIST:
			case PATH_LIST:
				return DataType.STRING_ARRAY;
			case DATETIME:
				return DataType.DATE;
			case BOOLEAN:
				return DataType.BOOLEAN;
			case NUMBER:
				return DataType.INTEGER;
			default:
				return DataType.STRING;
		}
	}

	public String getDefaultResponseValue() {
		return defaultResponseValue;
	}

	public void setDefaultResponseValue(String defaultResponseValue) {
		this.defaultResponseValue = defaultResponseValue;
	}

	public String getVarClass() {
		return varClass;
	}

	public void setVarClass(String varClass) {
		this.varClass = varClass;
	}
	
	@Override
	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	public String getBaseClass() {
		return baseClass;
	}

	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}

	public boolean isHandleErrors() {
		return handleErrors;
	}

	public void setHandleErrors(boolean handleErrors) {
		this.handleErrors = handleErrors;
	}

	public boolean isSuppressedOnSilent() {
		return suppressedOnSilent;
	}

	public void setSuppressedOnSilent(boolean suppressedOnSilent) {
		this.suppressedOnSilent = suppressedOnSilent;
	}

	public ValueSourceType getValueSource() {
		return valueSource;
	}

	public void setValueSource(ValueSourceType valueSource) {
		this.valueSource = valueSource;
	}

	public boolean isCalculate() {
		return calculate;
	}

	public void setCalculate(boolean calculate) {
		this.calculate = calculate;
	}

	public boolean isComputeAtClone() {
		return computeAtClone;
	}

	public void setComputeAtClone(boolean computeAtClone) {
		this.computeAtClone = computeAtClone;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public boolean isGenerate() {
		return generate;
	}

	public void setGenerate(boolean generate) {
		this.generate = generate;
	}

	public boolean isAdvise() {
		return advise;
	}

	public void setAdvise(boolean advise) {
		this.advise = advise;
	}

	public void setPublish(boolean isPublish) {
		this.isPublish = isPublish;
	}

	@Override
	public boolean isPublish() {
		return isPublish;
	}
}
