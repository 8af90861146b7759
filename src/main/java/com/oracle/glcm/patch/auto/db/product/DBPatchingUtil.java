/*
 * Creates folders and files and copies files, then, when an owner name is given, gives the new
 * path to that user through the file system's principal lookup. A null owner leaves the owner the
 * process gave it. Each failure becomes an OPatchAutoException carrying the path and the I/O
 * message. Logging goes to the step's logger when given, else to the class logger.
 */
package com.oracle.glcm.patch.auto.db.product;

import com.oracle.cie.common.util.FileCopy;
import com.oracle.glcm.patch.auto.OPatchAutoException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

/**
 * File steps of the database plug-in that leave the files to a given owner, as a process run as
 * root must.
 */
public class DBPatchingUtil {

  private static final Logger _logger = Logger.getLogger(DBPatchingUtil.class.getName());

  /**
   * @param log the log of the step; null logs here.
   * @return false when the folder could not be made.
   */
  public static boolean mkdirs(String dir, String owner, Logger log) throws OPatchAutoException {
    File folder = new File(dir);
    // An existing folder counts as success and still gets the owner. Only the deepest folder is
    // given the owner; parents that mkdirs creates keep the process's owner.
    if (!folder.isDirectory() && !folder.mkdirs()) {
      return false;
    }
    setOwner(folder.toPath(), owner, log);
    return true;
  }

  public static void createNewFile(String path, String owner, Logger log) throws OPatchAutoException {
    try {
      // The boolean result is ignored, so an existing file is kept as it is and still gets the
      // owner.
      new File(path).createNewFile();
    } catch (IOException e) {
      throw new OPatchAutoException("Unable to create the file : " + path + " : " + e.getMessage(), new Object[0]);
    }
    setOwner(new File(path).toPath(), owner, log);
  }

  public static void copyFileToDestLoc(File file, String destDir, String owner, Logger log, boolean overwrite)
      throws OPatchAutoException {
    // The copy keeps the source file's name inside destDir.
    File dest = new File(destDir, file.getName());
    try {
      FileCopy.copy(file, dest, overwrite);
    } catch (IOException e) {
      throw new OPatchAutoException("Unable to copy " + file + " to " + destDir + " : " + e.getMessage(), new Object[0]);
    }
    setOwner(dest.toPath(), owner, log);
  }

  private static void setOwner(Path path, String owner, Logger log) throws OPatchAutoException {
    if (owner != null) {
      try {
        Files.setOwner(path, path.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(owner));
        (log != null ? log : _logger).fine("Set the owner of " + path + " to " + owner);
      } catch (IOException e) {
        throw new OPatchAutoException("Unable to set the owner of " + path + " to " + owner + " : " + e.getMessage(),
            new Object[0]);
      }
    }
  }
}
