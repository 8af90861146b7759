/*
 * Wraps a named section that holds plain property elements and platform-specific elements.
 * validate checks every plain property first, each needing a non-empty name and a value taken from
 * value children or the valueAttribute, then each platform-specific entry; the first
 * OraparamException ends the walk.
 */
package com.oracle.cie.gdr.dao.di;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.utils.OraparamException;

import java.util.List;

public class Section extends AbstractDataHandlerWrapper
{
  public Section(IDataHandler dataHandler)
  {
    super(dataHandler);
  }

  public String getName()
  {
    return getStringAttribute("name");
  }

  public List<Property> getProperties()
  {
    return getComplexValueWrappedList("property", Property.class);
  }

  public List<PlatformSpecific> getPlatformSpecificProperties()
  {
    return getComplexValueWrappedList("platform-specific", PlatformSpecific.class);
  }
  public void validate() throws OraparamException
  {
    List<Property> globalProperties = getProperties();
    List<PlatformSpecific> platformSpecificProperties = getPlatformSpecificProperties();
    // Null lists are skipped, so a section with no entries passes.
    if(globalProperties != null)
    {
      for(Property global : globalProperties)
        global.validate();
    }
    if(platformSpecificProperties != null)
    {
      for(PlatformSpecific platformSpecific : platformSpecificProperties)
        platformSpecific.validate();
    }
  }
}
