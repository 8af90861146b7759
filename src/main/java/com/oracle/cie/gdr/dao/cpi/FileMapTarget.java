/*
 * Exposes the platform and locale names listed under a file map target, each read as a set that
 * keeps document order.
 */
package com.oracle.cie.gdr.dao.cpi;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.LinkedHashSet;
import java.util.Set;

public class FileMapTarget extends AbstractDataHandlerWrapper
{
  public FileMapTarget(IDataHandler dataHandler)
  {
    super(dataHandler);
  }

  public Set<String> getPlatforms()
  {
    return getNames("platform");
  }

  public Set<String> getLocales()
  {
    return getNames("locale");
  }

  /**
   * A LinkedHashSet keeps first-seen order and drops repeated names, and String.valueOf turns a
   * null name into the text "null".
   */
  private Set<String> getNames(String element)
  {
    Set<String> names = new LinkedHashSet<String>();
    for(IDataHandler value : getDataHandler().getComplexValue(element))
      names.add(String.valueOf(value.getAttributeValue("name")));
    return names;
  }
}
