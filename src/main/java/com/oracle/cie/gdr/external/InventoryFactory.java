/*
 * Hands out home inventories through one factory instance created when the class loads; each call
 * asks that factory for the inventory of the given home directory and lets any InventoryException
 * through.
 */
package com.oracle.cie.gdr.external;

import com.oracle.cie.gdr.external.impl.OracleHomeInventoryFactory;

import java.io.File;

/**
 * Entry point to the inventory of a home.
 */
public class InventoryFactory {
  private static final BaseInventoryFactory _factory = new OracleHomeInventoryFactory();

  private InventoryFactory() {
  }

  public static OracleHomeInventory getOracleHomeInventory(File homeDir) throws InventoryException {
    return _factory.createInventory(homeDir);
  }
}
