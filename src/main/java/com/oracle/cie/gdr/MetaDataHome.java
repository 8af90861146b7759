/*
 * MetaDataHome holds the validated locations a GDR run reads its meta-data from: the gdr meta-data
 * home and the component meta-data home, which are directories, or files when archive is true. It
 * also holds the source home, install and stage directories, and shiphome and archive flags. Every
 * constructor fills its missing arguments and ends in the seven-argument one, which calls init.
 * init checks and stores the two homes, then derives each location not supplied from one already
 * set: source home from the gdr home, install directory from the component home, stage directory
 * from the install directory. Equality and hashing use only the two homes and the source home.
 */
package com.oracle.cie.gdr;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Container for GdrMetaData and ComponentMetaData directories.
 * 
 */
public class MetaDataHome
{
  private static final Logger _log = Logger.getLogger(MetaDataHome.class.getName());

  /**
   * Read from the system properties on each init, so it must be set before the MetaDataHome is
   * built to take effect.
   */
  public static final String SRCHOME_OVERRIDE_PROPERTY = "MetaDataHome.srchome.override";

  protected File _gdrMetaDataHome;

  protected File _componentMetaDataHome;

  protected File _srchome;

  protected File _installDir;

  protected File _stageDir;

  /**
   * Starts true, but init always overwrites it with the constructor argument.
   */
  private boolean _shiphome = true;

  private boolean _archive = false;

  /**
   * Stays null until setClassLoader is called, since no constructor sets it, and it is not part of
   * equals or hashCode.
   */
  private ClassLoader _classLoader;

  public MetaDataHome(File metaDataHome) throws GdrException
  {
    this(metaDataHome, metaDataHome, null);
  }

  public MetaDataHome(File metaDataHome, boolean shiphome) throws GdrException
  {
    this(metaDataHome, metaDataHome, null, shiphome);
  }

  public MetaDataHome(File metaDataHome, boolean shiphome, boolean archive) throws GdrException
  {
    this(metaDataHome, metaDataHome, null, null, null, shiphome, archive);
  }

  public MetaDataHome(File gdrMetaDataHome, File componentMetaDataHome) throws GdrException
  {
    this(gdrMetaDataHome, componentMetaDataHome, null);
  }

  public MetaDataHome(File gdrMetaDataHome, File componentMetaDataHome, boolean shiphome)
    throws GdrException
  {
    this(gdrMetaDataHome, componentMetaDataHome, null, shiphome);
  }

  public MetaDataHome(File gdrMetaDataHome, File componentMetaDataHome, File srchome)
    throws GdrException
  {
    this(gdrMetaDataHome, componentMetaDataHome, srchome, true);
  }

  public MetaDataHome(File gdrMetaDataHome, File componentMetaDataHome, File srchome,
                      boolean shiphome)
    throws GdrException
  {
    this(gdrMetaDataHome, componentMetaDataHome, srchome, null, null, shiphome);
  }

  public MetaDataHome(File gdrMetaDataHome, File componentMetaDataHome,
                      File srchome, File installDir, File stageDir,
                      boolean shiphome)
    throws GdrException
  {
    this(gdrMetaDataHome, componentMetaDataHome, srchome, installDir, stageDir, shiphome, false);
  }

  public MetaDataHome(File gdrMetaDataHome, File componentMetaDataHome,
                      File srchome, File installDir, File stageDir,
                      boolean shiphome, boolean archive)
    throws GdrException
  {
    init(gdrMetaDataHome, componentMetaDataHome, srchome, installDir, stageDir, shiphome, archive);
  }

  protected void init(File gdrMetaDataHome, File componentMetaDataHome,
                      File srchome, File installDir, File stageDir,
                      boolean shiphome, boolean archive)
    throws GdrException
  {
    // Rejects null, a non-directory when archive is false, and a non-file when archive is true, so
    // a directory passed with archive=true fails here too.
    if ((gdrMetaDataHome == null ||
         (!(archive || gdrMetaDataHome.isDirectory())) ||
         (archive && !gdrMetaDataHome.isFile())))
    {
      GdrException ex = new GdrException("The gdr meta-data directory " + gdrMetaDataHome +
                                         " is invalid or does not exist.");
      _log.throwing(MetaDataHome.class.getName(), "init", ex);
      throw ex;
    }
    // Stored as an absolute path so the later getParentFile has a parent: for a relative "meta",
    // new File("meta").getParentFile() is null, but the absolute form yields the working
    // directory.
    _gdrMetaDataHome = gdrMetaDataHome.getAbsoluteFile();
    if ((componentMetaDataHome == null ||
         (!(archive || componentMetaDataHome.isDirectory())) ||
         (archive && !componentMetaDataHome.isFile())))
    {
      GdrException ex = new GdrException("The component meta-data directory " +
                                         componentMetaDataHome + " is invalid or does not exist.");
      _log.throwing(MetaDataHome.class.getName(), "init", ex);
      throw ex;
    }
    _componentMetaDataHome = componentMetaDataHome.getAbsoluteFile();
    // With no srchome given, the default is the parent of the gdr home, e.g. /a/b/gdr gives /a/b.
    // setSrchome may then replace either value with the system-property override.
    setSrchome(srchome == null ? _gdrMetaDataHome.getParentFile() : srchome);
    setShiphome(shiphome);
    setArchive(archive);
    // The stage directory is derived from _installDir, so the install directory must be resolved
    // first.
    _installDir = installDir != null ? installDir :
                  ComponentHelper.getInstallDir(_componentMetaDataHome);
    _stageDir = stageDir != null ? stageDir :
                ComponentHelper.getStageDir(_installDir);
    
    // The level check skips building the toString text when FINER logging is off.
    if(_log.isLoggable(Level.FINER))
      _log.finer("Using meta-data home: " + toString());
  }

  public File getGdrMetaDataHome()
  {
    return _gdrMetaDataHome;
  }

  public File getComponentMetaDataHome()
  {
    return _componentMetaDataHome;
  }

  /**
   * Allow the MetaDataHome.srchome.override system property to override the derived
   * srchome for specialized cases.
   * @param srchome
   */
  private void setSrchome(File srchome)
  {
    // Allow the MetaDataHome.srchome.override system property to override the derived
    // srchome for specialized cases.
    String srchomeOverride = System.getProperty(SRCHOME_OVERRIDE_PROPERTY);
    // A non-empty override replaces the srchome argument outright and is not made absolute, so a
    // relative value stays relative to the working directory.
    if (!StringUtil.isNullOrEmpty(srchomeOverride, true))
      _srchome = new File(srchomeOverride);
    else
      _srchome = srchome;
  }

  public File getSrchome()
  {
    return _srchome;
  }

  public File getInstallDir()
  {
    return _installDir;
  }

  public File getStageDir()
  {
    return _stageDir;
  }

  public void setShiphome(boolean shiphome)
  {
    _shiphome = shiphome;
  }

  public boolean isShiphome()
  {
    return _shiphome;
  }

  public boolean isArchive()
  {
    return _archive;
  }

  public void setArchive(boolean archive)
  {
    _archive = archive;
  }

  public ClassLoader getClassLoader()
  {
    return _classLoader;
  }

  public void setClassLoader(ClassLoader classLoader)
  {
    this._classLoader = classLoader;
  }

  @Override
  public String toString()
  {
    // Leaves out the install and stage directories and the archive flag.
    return getGdrMetaDataHome() + ":" + getComponentMetaDataHome() + ":" + getSrchome() + ":shiphome=" + isShiphome();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    // Comparing getClass means a subclass instance is never equal to a plain MetaDataHome, even
    // with the same paths.
    if (o == null || getClass() != o.getClass()) return false;

    MetaDataHome that = (MetaDataHome)o;

    if (_componentMetaDataHome != null ? !_componentMetaDataHome.equals(that._componentMetaDataHome) : that._componentMetaDataHome !=
                                                                                                       null) return false;
    if (_gdrMetaDataHome != null ? !_gdrMetaDataHome.equals(that._gdrMetaDataHome) : that._gdrMetaDataHome != null) return false;
    if (_srchome != null ? !_srchome.equals(that._srchome) : that._srchome != null) return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // Uses the same three fields as equals, each null counting as 0, so objects that are equal get
    // the same hash.
    int result = _gdrMetaDataHome != null ? _gdrMetaDataHome.hashCode() : 0;
    result = 31 * result + (_componentMetaDataHome != null ? _componentMetaDataHome.hashCode() : 0);
    result = 31 * result + (_srchome != null ? _srchome.hashCode() : 0);
    return result;
  }
}
