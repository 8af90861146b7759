package com.oracle.glcm.patch.auto.db.product.driver.crs;

import com.oracle.glcm.patch.auto.OPatchAutoHelper;

import dbmodel.SystemInstance;

/**
 * Reads the system model of the cluster node this process runs on.
 */
public class CrsProductDriver {

  /**
   * @return the driver for a process that runs as root.
   */
  public static CrsProductDriver getCrsProductDriverForRootAccess() {
    return new CrsProductDriver();
  }

  public SystemInstance buildSystemInstance() {
    return new SystemInstance(OPatchAutoHelper.getOPatchAutoHost());
  }
}
