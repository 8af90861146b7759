package com.oracle.cie.gdr.dao.di;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A patch to apply with the distribution: its id, release and platform ids.
 */
public class Patch extends AbstractDataHandlerWrapper
{
  public Patch(IDataHandler dataHandler)
  {
    super(dataHandler);
  }

  public String getId()
  {
    return getStringAttribute("id");
  }

  public String getRelease()
  {
    return getStringAttribute("release");
  }

  public String getAruPlatform()
  {
    return getStringAttribute("aru-platform");
  }

  /**
   * The installer platform id; 2000 (the default) means all platforms.
   */
  public int getOuiPlatform()
  {
    return getNumberAttribute("oui-platform", Integer.class, 2000);
  }

  public boolean isAutoUpdate()
  {
    return getBooleanAttribute("auto-update");
  }
}
