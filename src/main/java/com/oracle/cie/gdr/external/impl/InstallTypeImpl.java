package com.oracle.cie.gdr.external.impl;

import com.oracle.cie.gdr.external.InstallType;

/**
 * An install type of a distribution, as an installer session offers it.
 */
public class InstallTypeImpl implements InstallType {
  private final com.oracle.cie.gdr.dao.dbd.InstallType _installType;

  public InstallTypeImpl(com.oracle.cie.gdr.dao.dbd.InstallType installType) {
    _installType = installType;
  }

  public com.oracle.cie.gdr.dao.dbd.InstallType getInstallType() {
    return _installType;
  }

  @Override
  public String toString() {
    return _installType.getName();
  }
}
