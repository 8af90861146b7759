package com.oracle.glcm.patch.auto.db.framework.core.oplan;

import com.oracle.glcm.patch.auto.OPatchAutoException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.logging.Logger;

public class IOUtils {

  private static final Logger _logger = Logger.getLogger(IOUtils.class.getName());

  /**
   * Gives the owner and group all rights on the file, others read and execute.
   * 
   * @param log the log of the step; null logs here.
   */
  public static void chmodTo775(File file, Logger log) throws OPatchAutoException {
    try {
      Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rwxrwxr-x"));
      (log != null ? log : _logger).fine("Changed the permissions of " + file + " to 775");
    } catch (IOException | UnsupportedOperationException e) {
      throw new OPatchAutoException("Unable to change the permissions of " + file + " : " + e.getMessage(), new Object[0]);
    }
  }
}
