package com.oracle.cie.gdr.dao.cpi;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * Wrapper for component-info files: the platforms and locales a component's file maps target.
 */
public class ComponentInfo extends AbstractDataHandlerWrapper
{
  public ComponentInfo(IDataHandler dataHandler)
  {
    super(dataHandler);
  }

  public String getName()
  {
    return getStringAttribute("name");
  }

  public String getVersion()
  {
    return getStringAttribute("version");
  }

  /**
   * An absent generic attribute means generic.
   */
  public boolean isGeneric()
  {
    String generic = getStringAttribute("generic");
    return generic == null || Boolean.parseBoolean(generic);
  }

  public List<FileMapTarget> getFileMapTargets()
  {
    return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("file-map-targets"), "file-map-target", FileMapTarget.class);
  }
}
