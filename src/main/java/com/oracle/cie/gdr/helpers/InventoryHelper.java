/*
 * Binds the inventory document type to its OracleHomeReference wrapper and supplies the namespace,
 * root element and directory name that the inherited helper methods use.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.gdr.dao.inv.OracleHomeReference;

/**
 * Helper for the inventory dump of a home: its installed distributions, feature sets, components
 * and patches.
 */
public class InventoryHelper extends DaoHelper<OracleHomeReference>
{
  public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/inv";
  public static final String ORACLE_HOME = "oracle-home";
  public static final String INVENTORY_DIR = "inventory";

  /**
   * Created once when the class loads; the private constructor keeps every caller on this one
   * shared instance.
   */
  private static final InventoryHelper _instance = new InventoryHelper();

  public static InventoryHelper getInstance()
  {
    return _instance;
  }

  private InventoryHelper()
  {
    super(OracleHomeReference.class);
  }

  public String getNamespace()
  {
    return NAMESPACE;
  }

  public String getRootElement()
  {
    return ORACLE_HOME;
  }

  public String getPath()
  {
    return INVENTORY_DIR;
  }
}
