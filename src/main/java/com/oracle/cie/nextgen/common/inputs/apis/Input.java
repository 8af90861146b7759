package com.oracle.cie.nextgen.common.inputs.apis;

import com.oracle.cie.nextgen.common.inputs.enums.DataType;

/**
 * One installer input, an option or a variable, with its value.
 */
public interface Input
{
  public String getName();

  public Object getValue();

  public void setValue(Object value);

  /**
   * @return true when a value was given on the command line or through the API
   */
  public boolean isValueSet();

  /**
   * @return the value as text, a list as "{a,b}"
   */
  public String getStringValue();

  public DataType getDataType();

  public boolean isDeprecated();

  public boolean validate();

  public String getErrorMessage();

  public String getHelp();
}
