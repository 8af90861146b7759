/*
 * Reads a distribution-info document through a data handler, exposing its name and version
 * attributes and wrapping the child elements under oraparam, shiphomeproperties, patches and
 * response-files as typed lists. validate walks the platform groups, then the sections, then the
 * shiphome properties, and hands each one to its own validate, so the first OraparamException ends
 * the walk. The file location is held apart from the parsed data and stays null until a caller
 * sets it.
 */
package com.oracle.cie.gdr.dao.di;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.utils.OraparamException;

import java.io.File;
import java.util.List;

/**
 * Wrapper for distribution-info.xml files.
 */
public class DistributionInfo extends AbstractDataHandlerWrapper
{
  /**
   * Set only through setDistributionInfoFileLocation; the constructor leaves it null.
   */
  private File _distributionInfoFileLocation;

  public DistributionInfo(IDataHandler dataHandler)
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
   * Both platforms and sections are read from under the single oraparam element, not from the
   * document root.
   */
  public List<Platforms> getPlatforms()
  {
    return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("oraparam"), "platforms", Platforms.class);
  }

  public List<Sections> getSections()
  {
    return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("oraparam"), "sections", Sections.class);
  }

  public List<Property> getProperties()
  {
    return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("shiphomeproperties"), "property", Property.class);
  }

  public List<Patch> getPatches()
  {
    return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("patches"), "patch", Patch.class);
  }

  public List<ResponseFile> getResponseFiles()
  {
    return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("response-files"), "response-file", ResponseFile.class);
  }

  public File getDistributionInfoFileLocation()
  {
    return _distributionInfoFileLocation;
  }

  public void setDistributionInfoFileLocation(File distributionInfoFileLocation)
  {
    _distributionInfoFileLocation = distributionInfoFileLocation;
  }

  public void validate() throws OraparamException
  {
    for (Platforms platform : getPlatforms())
      platform.validate();
    for (Sections section : getSections())
      section.validate();
    for (Property property : getProperties())
      property.validate();
  }
}
