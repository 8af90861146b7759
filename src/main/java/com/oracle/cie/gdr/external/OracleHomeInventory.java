package com.oracle.cie.gdr.external;

import java.util.Collection;

/**
 * What is installed in a home: distributions, feature sets, components and patches.
 */
public interface OracleHomeInventory {
  Collection<Distribution> getInstalledDistributions() throws InventoryException;

  boolean isFeatureSetinstalled(String name, String version) throws InventoryException;

  boolean isComponentInstalled(String name, String version) throws InventoryException;

  Collection<Patch> getInstalledPatches(Component component) throws InventoryException;

  boolean isPatchInstalled(String patchId) throws InventoryException;
}
