package com.oracle.cie.nextgen.common.utils;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.nextgen.common.NLS;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * <p>A utility class for bootstrap processes.</p>
 *
 */
public class Bootstrap {
  private static final Logger _LOG = Logger.getLogger(Bootstrap.class.getName());
  private static String _tempDir = null;
  public static final String DEFAULT_SCRATCH_PATH_PREFIX = "OraInstall";
  /**
   * <p>Initializes <code>scratchPath</code> system property to a scratch
   * directory used by installer related processes to generate and store
   * temporary files.</p>
   * <p>This method does the following:
   * <ol>
   * <li>The scratch location is chosen.
   *     <ol>
   *     <li>If a non-null file parameter is given, this parameter value is
   *         used as the scratch path.</li>
   *     <li>Otherwise system property <code>oracle.installer.scratchPath</code>
   *         is used if it has a value.</li>
   *     <li>Otherwise a directory named with prefix DEFAULT_SCRATCH_PATH_PREFIX
   *       and time stamp suffix in the system temp area is used.
   *       See {@link #getTempDir}. If that directory already exists, a
   *       numeric suffix is appended to make the name unique.</li>
   *     </ol></li>
   * <li>Ensure that the final location is writeable or can be created and is
   *     writable.
   *      <ol>
   *      <li>Check if specified or discovered location is writeable, or</li>
   *      <li>Attempt to create this directory, and check if it is writeable.</li>
   *      <li>Otherwise error out and let the user know exactly which location
   *          was used.</li>
   *      </ol></li>
   * <li>Path is valid. It does not contain any illegal characters</li>
   * </ol></p>
   * @see System#setProperty(String, String)
   * @throws IOException if creation fails
   * @return scratch path
   */
  public static String initScratchLoc()
    throws IOException {
    return initScratchLoc(DEFAULT_SCRATCH_PATH_PREFIX, null);
  }

  /**
   * Identical to scratch path initialization but allows for specifying
   * a name to use for the scratch path prefix directory name
   * @param scratchPathPfx directory name used as prefix
   * @return scratch path
   * @throws IOException
   */
  public static String initScratchLoc(String scratchPathPfx)
    throws IOException {
    return initScratchLoc(scratchPathPfx, null);
  }

  /**
   * Initialize scratch path using a user-supplied location.<br/>
   * The location should be writable, otherwise an exception is thrown
   * @param rscratch location for scratch path
   * @return scratch path
   * @throws IOException
   */
  public static String initScratchLoc(File rscratch)
    throws IOException {
    return initScratchLoc(DEFAULT_SCRATCH_PATH_PREFIX, rscratch);
  }
  /**
   * Initialize scratch path using external settings
   * @param scratchPathPfx - prefix for a new scratch path
   * @param rscratch - location of scratch path. If not specified, the
   *                  scratchPath system property is used, or else a new
   *                  directory in the system temp area
   * @return scratch path
   * @throws IOException
   */
  public static String initScratchLoc(String scratchPathPfx,
                                      File rscratch)
    throws IOException {
    String scratchPath;

    // The property is read up front, but an explicit rscratch still takes precedence over it when
    // both are present.
    String scratchLoc = System.getProperty("oracle.installer.scratchPath");
    if (rscratch != null) {
      scratchPath = rscratch.getPath();
    } else {
      if (!StringUtil.isNullOrEmpty(scratchLoc)) {
        scratchPath = scratchLoc;
      } else {
        String rtemp;
        try {
          rtemp = getTempDir();
        } catch (IOException ioe) {
          String msg = NLS.getMsg("S_NO_TEMP", ioe.getMessage());
          throw new IOException(msg);
        }
        if (StringUtil.isNullOrEmpty(scratchPathPfx)) {
          scratchPathPfx = DEFAULT_SCRATCH_PATH_PREFIX;
        }
        scratchPath =
            rtemp + File.separator + scratchPathPfx +
              UtilityOps.getSessionTimeStamp();
        //verify that this directory name is unique, appending a numeric
        // suffix if needed
        File f = new File(scratchPath);
        // The base name is tried first, then suffixes _1 through _1024. If all of those exist too,
        // the loop throws rather than reusing a directory.
        int incCnt = 1;
        while (f.exists()) {
          if (incCnt > 1024) {
            String msg = NLS.getMsg("S_SCRATCH_DUPS", f.getPath());
            throw new IOException(msg);
          }
          f = new File(scratchPath + "_" + incCnt);
          ++incCnt;
        }
        scratchPath = f.getPath();
      }
    }
    // The character check sees the canonical path, so resolved components are checked rather
    // than the raw input, and a rejected path is never created on disk.
    String canonicalScratch = getCanonicalPath(scratchPath);
    //verify that the path is good
    if (!checkForInvalidCharactersInPath(canonicalScratch)) {
      String msg = NLS.getMsg("S_INVALID_CHARS_IN_PATH", canonicalScratch);
      throw new IOException(msg);
    }
    scratchPath = createAndValidateDirectory(scratchPath);
    // The property is set only after every check has passed. A later call without rscratch then
    // returns this same location instead of creating a new timestamped one.
    System.setProperty("oracle.installer.scratchPath", scratchPath);
    _LOG.finer("Using scratchPath: " + scratchPath);
    return scratchPath;
  }
  /**
   * Returns the temp dir to use
   * @return String
   * @throws IOException
   */
  public static synchronized String getTempDir() throws IOException {
    // The first successful result is kept for the life of the JVM. If createTempDir throws,
    // _tempDir stays null and the next call tries again.
    if (_tempDir == null) {
      _tempDir = createTempDir();
    }
    return _tempDir;
  }

  private static String createTempDir() throws IOException {
    // The lookup order is java.io.tmpdir, then the platform variable (TEMP or TMPDIR), then a
    // fixed per-platform default.
    String temp = System.getProperty("java.io.tmpdir");

    //On windows, try the %TEMP% environment variable
    if ( StringUtil.isNullOrEmpty(temp) && ComdevHelper.isWindows()) {
      temp = System.getenv("TEMP");
    }
    //on unix, try $TMPDIR
    if ( StringUtil.isNullOrEmpty(temp) && !ComdevHelper.isWindows()) {
      temp = System.getenv("TMPDIR");
    }
    //Oh well, we tried to do it nicely
    if ( StringUtil.isNullOrEmpty(temp)) {
      if ( ComdevHelper.isWindows()) {
        temp = "c:\\temp";
      } else {
        temp = "/tmp";
      }
    }
    //do the permission dance
    temp = createAndValidateDirectory(temp);
    return temp;
  }

  /**
   * Create and Validate a directory
   *
   * Creates the path if it does not exist
   * Verifies that the path is a directory
   * Verifies that the path has read, write, and execute permission
   *
   * @param path directory location
   * @return the canonical path of the directory
   * @throws IOException
   */
  public static String createAndValidateDirectory(String path)
    throws IOException {
    String result = getCanonicalPath(path);
    File f = new File(result);
    // mkdirs is only attempted when the path is missing, because it returns false for a directory
    // that already exists.
    if (!f.exists() && !f.mkdirs()) {
      String msg = NLS.getMsg("S_CANT_CREATE", result);
      _LOG.warning(msg);
      throw new IOException(msg);
    }
    if (!f.isDirectory()) {
      String msg = NLS.getMsg("S_NOT_DIR", result);
      _LOG.warning(msg);
      throw new IOException(msg);
    }
    // Execute permission is required as well, since without it entries inside the directory cannot
    // be reached.
    if (!(f.canRead() && f.canWrite() && f.canExecute())) {
      String msg = NLS.getMsg("S_PERM", result);
      _LOG.warning(msg);
      throw new IOException(msg);
    }
    return result;
  }
  /**
   * Determines if a string path is valid for the installation
   *  - no characters that are not allowed in a path, and no backslash
   *    on UNIX
   * @param path path to check
   * @return boolean
   */
  public static boolean checkForInvalidCharactersInPath(String path) {
    // A null or empty path is reported as valid here.
    if (StringUtil.isNullOrEmpty(path)) {
      return true;
    }
    boolean result = true;
    boolean isWin = ComdevHelper.isWindows();
    char invalidChars[] =
      { '*', '?', '<', '>', ':', '|', ';', '"' };
    char[] arr = path.toCharArray();
    //if we are windows, start at third char because it should have a colon
    // in it
    int i = (isWin && arr.length > 1 && arr[1] == ':') ? 2 : 0;
    for (; i < arr.length; i++) {
      char c = arr[i];
      for (char invalid : invalidChars) {
        if (c == invalid) {
          _LOG.warning("Invalid character " + c + " in path: " + path);
          // There is no early exit, so every offending character gets logged before false is
          // returned.
          result = false;
        }
      }
      // On Windows the backslash is the separator and is allowed.
      if (!isWin) {
        if (c == '\\') {
          _LOG.warning("Backslash is not allowed in UNIX path: " + path);
          result = false;
        }
      }
    }
    return result;
  }

  private static String getCanonicalPath(String path) {
    File f = new File(path);
    String result;
    try {
      result = f.getCanonicalPath();
    } catch (IOException e) {
      // If canonicalization throws, the absolute path is used, without symlinks or ".." being
      // resolved.
      result = f.getAbsolutePath();
    }
    return result;
  }
}
