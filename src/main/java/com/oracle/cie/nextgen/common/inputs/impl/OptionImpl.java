package com.oracle.cie.nextgen.common.inputs.impl;

import com.oracle.cie.nextgen.common.NLS;
import com.oracle.cie.nextgen.common.inputs.apis.Option;
import com.oracle.cie.nextgen.common.inputs.enums.DataType;

import java.util.Date;

/**
 * An option declared in an options descriptor, published as the system property prefix + name.
 */
public class OptionImpl extends InputImpl implements Option {
	private String prefix;

	public OptionImpl(String name, DataType dataType, String prefix) {
		super(name, dataType);
		this.prefix = prefix;
	}

	@Override
	public String getJavaSystemPropertyName() {
		return prefix + getName();
	}

	/**
	 * A value set through the API must be of the option's data type; null always passes.
	 */
	@Override
	public boolean validate() {
		Object value = getValue();
		Class<?> type;
		switch (getDataType()) {
			case STRING_ARRAY: type = String[].class; break;
			case BOOLEAN: type = Boolean.class; break;
			case INTEGER: type = Integer.class; break;
			case DATE: type = Date.class; break;
			default: type = String.class;
		}
		if (value == null || type.isInstance(value)) return true;
		setErrorMessage(NLS.getMsg("options.invalid.value", getName()));
		return false;
	}
}
