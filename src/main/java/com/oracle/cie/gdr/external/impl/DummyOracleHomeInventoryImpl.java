package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.DummyHome;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.external.InventoryException;

import java.io.File;

/**
 * The inventory of a home while the installer updates itself: what is installed is read from the
 * registry DummyHome keeps for the home (one set for the simulated home, else the home's own).
 */
public class DummyOracleHomeInventoryImpl extends OracleHomeInventoryImpl {

  public DummyOracleHomeInventoryImpl(File homeDir) throws InventoryException {
    super(homeDir);
  }

  @Override
  protected Registry getRegistry() {
    return DummyHome.getInstance().getRegistry(getHomeDir());
  }
}
