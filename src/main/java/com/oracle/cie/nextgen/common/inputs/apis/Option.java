package com.oracle.cie.nextgen.common.inputs.apis;

/**
 * An installer option: a "-name [value]" argument, published as a Java system property.
 */
public interface Option extends Input
{
  /**
   * @return the system property the option value is published as, its prefix followed by its name
   */
  public String getJavaSystemPropertyName();
}
