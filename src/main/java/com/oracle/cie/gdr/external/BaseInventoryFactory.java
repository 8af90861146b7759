package com.oracle.cie.gdr.external;

import java.io.File;

/**
 * Creates the inventory of a home.
 */
public interface BaseInventoryFactory {
  OracleHomeInventory createInventory(File homeDir) throws InventoryException;
}
