/*
 * Checks one platform-specific block: its platform name must be set, and then each of its property
 * children is validated in turn.
 */
package com.oracle.cie.gdr.dao.di;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.utils.OraparamException;

/**
 * The properties of a section that apply to one platform only.
 */
public class PlatformSpecific extends AbstractDataHandlerWrapper
{
  public PlatformSpecific(IDataHandler dataHandler)
  {
    super(dataHandler);
  }

  public String getPlatform()
  {
    return getStringAttribute("platform");
  }

  public void validate() throws OraparamException
  {
    // Checked before the properties, so a null or empty platform fails without validating any
    // property; the message appends this object's toString.
    if(StringUtil.isNullOrEmpty(getPlatform()))
      throw new OraparamException("Platform of platform specific properties must not be empty. " + this);
    // Stops at the first property whose validate throws, and later properties are not checked.
    for(Property property : getComplexValueWrappedList("property", Property.class))
      property.validate();
  }
}
