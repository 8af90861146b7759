/*
 * Wraps a platforms group that holds a generate-default-oraparam flag and nested platform
 * elements; validate runs Platform.validate on each one in document order, so the first bad name
 * stops the check.
 */
package com.oracle.cie.gdr.dao.di;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.utils.OraparamException;

import java.util.List;

public class Platforms extends AbstractDataHandlerWrapper
{
  public Platforms(IDataHandler dataHandler)
  {
    super(dataHandler);
  }

  public boolean getGenerateDefaultOraparam()
  {
    return getBooleanAttribute("generate-default-oraparam");
  }

  public List<Platform> getPlatforms()
  {
    return getComplexValueWrappedList("platform", Platform.class);
  }
  
  public void validate() throws OraparamException
  {
    List<Platform> platforms = getPlatforms();
    // A missing list counts as no platforms rather than as an error.
    if(platforms != null)
    {
      for(Platform platform : platforms)
      {
        platform.validate();
      }
    }
  }
}
