/*
 * Locates and reads a home's deinstall info. A single shared helper, set up for DeInstallInfo,
 * supplies the namespace, the root element and the inventory directory path that the inherited
 * reading code needs.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;

import java.io.File;
import java.io.IOException;

/**
 * Helper for the deinstall info a home keeps in its inventory directory (deinstall-info.xml).
 */
public class DeInstallInfoHelper extends DaoHelper<DeInstallInfo>
{
  public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/dei";
  public static final String DEINSTALL_INFO = "deinstall-info";
  /**
   * The file name is the root element name with ".xml" appended.
   */
  public static final String DEINSTALL_INFO_FILE = DEINSTALL_INFO + ".xml";
  public static final String INVENTORY_DIR = "inventory";

  private static final DeInstallInfoHelper _instance = new DeInstallInfoHelper();

  public static DeInstallInfoHelper getInstance()
  {
    return _instance;
  }

  private DeInstallInfoHelper()
  {
    super(DeInstallInfo.class);
  }

  public String getNamespace()
  {
    return NAMESPACE;
  }

  public String getRootElement()
  {
    return DEINSTALL_INFO;
  }

  public String getPath()
  {
    return INVENTORY_DIR;
  }

  public File getDeInstallInfoFile(File inventoryDir)
  {
    // Only builds the path; whether the file exists is not checked.
    return new File(inventoryDir, DEINSTALL_INFO_FILE);
  }

  public DeInstallInfo getDeInstallInfo(File file) throws IOException, DataHandlerException
  {
    // Parsing is left to the inherited getRootWrapper, and read failures surface as the declared
    // exceptions.
    return getRootWrapper(file);
  }
}
