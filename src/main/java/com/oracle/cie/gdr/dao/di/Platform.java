/*
 * Wraps one platform element, whose only field is its name attribute, and rejects a name that is
 * empty or equals the reserved ALL_PLATFORMS value.
 */
package com.oracle.cie.gdr.dao.di;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.utils.OraparamException;

public class Platform extends AbstractDataHandlerWrapper 
{
  public Platform(IDataHandler dataHandler)
  {
    super(dataHandler);
  }

  public String getName()
  {
    return getStringAttribute("name");
  }
  
  public void validate() throws OraparamException
  {
    if(StringUtil.isNullOrEmpty(getName()))
      throw new OraparamException("Platform name must not be empty. " + this);
    
    // The empty check above has already thrown for a null name, so equals here is not called on
    // null.
    if(getName().equals("ALL_PLATFORMS"))
      throw new OraparamException("Platform name ALL_PLATFORMS is invalid in this context.");

  }
}
