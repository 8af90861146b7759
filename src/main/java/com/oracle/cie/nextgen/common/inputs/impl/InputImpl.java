/*
 * Base class for one named input that stores its value converted to its DataType, tracks whether
 * the value was set explicitly, and records a validation error message. Subclasses implement
 * validate and can use the validateFile helpers, which fill in the error message when they fail.
 * Equality and hashing depend only on the name, so two inputs with the same name collide in sets
 * and maps.
 */
package com.oracle.cie.nextgen.common.inputs.impl;

import com.oracle.cie.nextgen.common.NLS;
import com.oracle.cie.nextgen.common.inputs.apis.Input;
import com.oracle.cie.nextgen.common.inputs.enums.DataType;
import com.oracle.cie.nextgen.common.inputs.helpers.InputsUtil;
import com.oracle.cie.nextgen.common.utils.Util;

import java.util.HashSet;
import java.util.Set;

public abstract class InputImpl implements Input {
	private String name;
	private Object value;
	private boolean mandatory;
	/**
	 * Becomes true once setValue runs; setDefaultValue leaves it untouched, so isValueSet
	 * separates explicit values from defaults.
	 */
	private boolean isDirty;
	private String help;
	private String errMsg;
	private boolean deprecated;
	private DataType dataType;

	protected InputImpl(String name, DataType dataType) {
		super();
		this.name = name;
		this.dataType = dataType;
	}
	
	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Object getValue() {
		return this.value;
	}
	
	/**
	 * Strings are converted through InputsUtil.getValueObject unless the type is STRING, so the
	 * string "true" given to a BOOLEAN input is stored as the converted object. Non-string values
	 * are stored as given. The input is marked dirty in every case, including null.
	 */
	public void setValue(Object value) {
		if(value != null && value instanceof String && this.dataType != DataType.STRING){
			this.value = InputsUtil.getValueObject((String)value, this.dataType);
		}
		else{
			this.value = value;
		}
		
		this.isDirty = true;
	}
	
	public void setDefaultValue(String value) {
		this.value = InputsUtil.getValueObject(value, this.dataType);
	}

	public boolean isValueSet() {
		return this.isDirty;
	}
	
	public boolean isMandatory() {
		return mandatory;
	}
	
	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}
	
	public void setDirty(boolean isDirty) {
		this.isDirty = isDirty;
	}
	
	public String getHelp() {
		return help;
	}
	
	public void setHelp(String help) {
		this.help = help;
	}
	
	public String getErrorMessage() {
		return errMsg;
	}

	public void setErrorMessage(String errMsg) {
		this.errMsg = errMsg;
	}

	@Override
	public boolean isDeprecated() {
		return this.deprecated;
	}

	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	@Override
	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}
	
	@Override
	public String getStringValue() {
		// A null BOOLEAN reads as "false" and any other null gives null. STRING_ARRAY values are
		// joined by Util.getInputString, and all other values use toString.
		String retVal = null;
		if(value == null){
			if(DataType.BOOLEAN.equals(dataType)){
				 retVal = Boolean.FALSE.toString();
			}
		}
		else {
			if(DataType.STRING_ARRAY.equals(dataType)){
				String[] strs = (String[])value;
				retVal = Util.getInputString(strs);
			}
			else{
				retVal = value.toString();
			}
		}
		
		return retVal;
	}
	
	public abstract boolean validate();
	
	protected boolean validateFile(String file) {
		
		if (!Util.isFileExists(file)) {
			setErrorMessage(NLS.getMsg("invalid.path", file));
			return false;
		}
		return true;
	}
	
	/**
	 * Null or empty arrays pass. Every missing path is collected, not just the first. The key
	 * switches from invalid.path to invalid.paths only when more than one distinct path is
	 * missing, because the set drops a path that is listed twice.
	 */
	protected boolean validateFile(String[] files) {
		
		if(Util.isEmpty(files)) return true;
		
		Set<String> paths = new HashSet<String>(files.length);
		
		for(String file : files) {
			if(!Util.isFileExists(file)) {
				paths.add(file);
			}
		}
		
		if(!Util.isEmpty(paths)) {
			String msgKey = (paths.size() == 1 ? "invalid.path" : "invalid.paths");
			String args = Util.getString(paths); 
			setErrorMessage(NLS.getMsg(msgKey, args));
			return false;
		}
		
		return true;
	}
	
	public boolean equals(Object obj) {
		return 	obj != null && 
				obj instanceof Input &&
				Util.equals(getName(), ((Input)obj).getName());
	}
	
	public int hashCode() {
		String n = getName();
		return n == null ? 0 : n.hashCode();
	}
}
