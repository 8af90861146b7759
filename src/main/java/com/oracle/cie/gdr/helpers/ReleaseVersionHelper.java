/*
 * A single shared helper binds release version definition documents to their wrapper class and
 * gives the namespace, root element and directory name that the inherited helper methods use;
 * getReleaseVersion reads one such file.
 */
package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.rvd.ReleaseVersionDefinition;

import java.io.File;
import java.io.IOException;

/**
 * Helper for the release version definitions (release-version-def), which give the values of the
 * version tokens of a release.
 */
public class ReleaseVersionHelper extends DaoHelper<ReleaseVersionDefinition>
{
  public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/rvd";
  public static final String RELEASE_VERSION_DEF = "release-version-def";
  public static final String RELEASE_VERSIONS_DIR = "versions";

  /**
   * Built eagerly when the class loads, so getInstance needs no lazy check and every caller shares
   * it.
   */
  private static final ReleaseVersionHelper _instance = new ReleaseVersionHelper();

  public static ReleaseVersionHelper getInstance()
  {
    return _instance;
  }

  private ReleaseVersionHelper()
  {
    super(ReleaseVersionDefinition.class);
  }

  public String getNamespace()
  {
    return NAMESPACE;
  }

  public String getRootElement()
  {
    return RELEASE_VERSION_DEF;
  }

  public String getPath()
  {
    return RELEASE_VERSIONS_DIR;
  }

  /**
   * Reads the given file as a release version definition; IO and data handler failures pass to the
   * caller.
   */
  public ReleaseVersionDefinition getReleaseVersion(File file) throws IOException, DataHandlerException
  {
    return getRootWrapper(file);
  }
}
