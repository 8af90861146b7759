package com.oracle.cie.nextgen.common.inputs.helpers;

import com.oracle.cie.nextgen.common.inputs.enums.DataType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

/**
 * Value conversion and name helpers shared by the options and variables handlers.
 */
public class InputsUtil {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private InputsUtil() {
	}

	/**
	 * Converts command-line text to the data type: "{a,b}" or "a,b" to a String[], "true"/"false"
	 * (any case) to a Boolean, a number to an Integer, a DATE_FORMAT text to a Date. Null stays
	 * null; text that does not fit the type throws IllegalArgumentException.
	 */
	public static Object getValueObject(String value, DataType type) {
		if (value == null || type == null) return value;
		switch (type) {
			case STRING_ARRAY:
				String list = value.trim();
				if (list.startsWith("{") && list.endsWith("}")) list = list.substring(1, list.length() - 1);
				return list.trim().length() == 0 ? new String[0] : list.trim().split("\\s*,\\s*");
			case BOOLEAN:
				if (!"true".equalsIgnoreCase(value.trim()) && !"false".equalsIgnoreCase(value.trim()))
					throw new IllegalArgumentException("Not a boolean: " + value);
				return Boolean.valueOf(value.trim());
			case INTEGER:
				return Integer.valueOf(value.trim());
			case DATE:
				try {
					return new SimpleDateFormat(DATE_FORMAT).parse(value.trim());
				} catch (ParseException e) {
					throw new IllegalArgumentException("Not a date (" + DATE_FORMAT + "): " + value);
				}
			default:
				return value;
		}
	}

	public static Set<String> getInterSection(Set<String> set1, Set<String> set2) {
		Set<String> result = new HashSet<String>(set1);
		result.retainAll(set2);
		return result;
	}

	public static Set<String> getSubtraction(Set<String> set1, Set<String> set2) {
		Set<String> result = new HashSet<String>(set1);
		result.removeAll(set2);
		return result;
	}

	/**
	 * Component variables are named "component:NAME" and are not set by name from the command line.
	 */
	public static boolean isComponentVariable(String name) {
		return name != null && name.indexOf(':') != -1;
	}

	/**
	 * The option name without its property prefix: "oracle.installer.oracleHome" gives "oracleHome".
	 */
	public static String getOptionKey(String option) {
		return option.substring(option.lastIndexOf('.') + 1);
	}

	/**
	 * The property prefix of an option name, up to its last '.': "oracle.installer.oracleHome" gives
	 * "oracle.installer.", and "oracleHome" gives "".
	 */
	public static String getOptionPrefix(String option) {
		return option.substring(0, option.lastIndexOf('.') + 1);
	}
}
