package com.oracle.cie.gdr.dao.lci;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * One locale: its id, its name (language[_country]), whether it is supported, by the installer too,
 * and for an old locale the id of the locale that replaces it.
 */
public class LocaleInfoLocale extends AbstractDataHandlerWrapper
{
  public LocaleInfoLocale(IDataHandler dataHandler)
  {
    super(dataHandler);
  }

  public int getId()
  {
    return getNumberAttribute("id", Integer.class);
  }

  public String getName()
  {
    return getStringAttribute("name");
  }

  public boolean isSupported()
  {
    return getBooleanAttribute("supported");
  }

  public boolean isOuiSupported()
  {
    return getBooleanAttribute("oui-supported");
  }

  public boolean isOld()
  {
    return getBooleanAttribute("old");
  }

  public int getReplacedBy()
  {
    return getNumberAttribute("replaced-by", Integer.class, -1);
  }

  public String getLegacyName()
  {
    return getStringAttribute("legacy-name");
  }
}
