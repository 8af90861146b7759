package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.external.BaseInventoryFactory;
import com.oracle.cie.gdr.external.InventoryException;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.nextgen.common.inputs.enums.OperationModeType;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * InventoryFactory class that instantiates an OracleHomeInventory with a simple cache.  The
 * cache ensures that only one instance of the OracleHomeInventory is instantiated for a given
 * home directory.  To fully exercise the code paths in OracleHomeInventoryImpl
 * which will likely execute in production environments, tests should clear the cache using the
 * <code>clearCache</code> static method prior to instantiating the inventory.
 */
public class OracleHomeInventoryFactory implements BaseInventoryFactory {
  /**
   * Keys use File equality, which compares path strings. A relative path and an absolute path to
   * the same home therefore get separate instances.
   */
  private static Map<File, OracleHomeInventory> _cache = new HashMap<File, OracleHomeInventory>();


  @Override
  public OracleHomeInventory createInventory(File homeDir) throws InventoryException {
    
    OracleHomeInventory oracleHomeInventory = _cache.get(homeDir);
    if (null == oracleHomeInventory) {
      // The operation mode is checked only when an instance is first created. A later mode change
      // has no effect for that home until clearCache is called.
      OperationModeType mode = InputHandler.getInputs().getOperationModeType();
      // A null mode falls through to the full implementation.
      if (mode != null && mode.isInstallerUpdate()) {
        oracleHomeInventory = new DummyOracleHomeInventoryImpl(homeDir);
      } else {
        oracleHomeInventory = new OracleHomeInventoryImpl(homeDir);
      }
      _cache.put(homeDir, oracleHomeInventory);
    }
    return oracleHomeInventory;
  }

  /**
   * Clears this factory's cache so all subsequent calls to createInventory will
   * instantiate a new inventory.
   */
  public static void clearCache() {
    _cache.clear();
  }
}
