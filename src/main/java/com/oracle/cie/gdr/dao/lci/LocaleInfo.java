/*
 * Reads every locale child of the locale list as a wrapped entry in document order, with no
 * filtering by the supported or old flags.
 */
package com.oracle.cie.gdr.dao.lci;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * Wrapper for locale-info.xml: the locales the installer knows.
 */
public class LocaleInfo extends AbstractDataHandlerWrapper
{
  public LocaleInfo(IDataHandler dataHandler)
  {
    super(dataHandler);
  }

  public List<LocaleInfoLocale> getLocales()
  {
    return getComplexValueWrappedList("locale", LocaleInfoLocale.class);
  }
}
