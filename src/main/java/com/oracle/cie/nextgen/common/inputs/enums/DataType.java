package com.oracle.cie.nextgen.common.inputs.enums;

/**
 * Java form of an input value: STRING is a String, STRING_ARRAY a String[], BOOLEAN a Boolean,
 * DATE a Date and INTEGER an Integer.
 */
public enum DataType {
	STRING, STRING_ARRAY, BOOLEAN, DATE, INTEGER
}
