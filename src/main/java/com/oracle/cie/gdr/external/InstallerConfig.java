package com.oracle.cie.gdr.external;

import com.oracle.cie.gdr.dao.cmn.Reference;

/**
 * Configuration values an installer passes to the installation API.
 */
public class InstallerConfig {
  private InstallerConfig() {
  }

  /**
   * @return A reference to the distribution or feature set of that name and version.
   */
  public static Reference createReference(String name, String version) {
    return new Reference(name, version);
  }
}
